package com.valsalin.framework.excel.model;

import lombok.Data;

/**
 * 导出表头
 */
@Data
public class ExcelHeadData {

    /**
     * 表头名称
     */
    private String name;

    /**
     * 数据行中的列名
     */
    private String colname;

    /**
     * 数据类型 STRING/INTEGER/NUMBER
     */
    private String type = "STRING";

    /**
     * 相同值是否纵向合并
     */
    private boolean merge;
}
