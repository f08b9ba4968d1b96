/*
 * Stand-in for the dynamic-form product's column model (com.valsalin.dynamicform, not available here):
 * only the members the framework reads.
 */
package com.valsalin.dynamicform.model.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class FormColumn implements Serializable {

    private String columnName;

    private String columnDesc;

    private Boolean isNullable = true;

    /**
     * name of a {@link com.valsalin.dynamicform.model.ColumnDataType}
     */
    private String columnDataType;

    private Integer columnDataLength;

    /**
     * JSON: desensitization / encrypt settings of the column
     */
    private String columnConfig;
}
