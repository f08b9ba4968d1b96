/*
 * Stand-in for the dynamic-form product's column data types (com.valsalin.dynamicform, not available here);
 * the framework compares them by name().
 */
package com.valsalin.dynamicform.model;

public enum ColumnDataType {
    String,
    SubQuery
}
