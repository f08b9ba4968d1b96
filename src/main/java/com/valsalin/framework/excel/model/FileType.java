/*
 * File kinds an import can read: Excel or CSV.
 */
package com.valsalin.framework.excel.model;

/**
 * 导入文件类型
 */
public enum FileType {
    EXCEL,
    CSV
}
