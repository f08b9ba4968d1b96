/*
 * One import group: a main table row, with its sheet and row number, and the child table rows
 * linked to it.
 */
package com.valsalin.framework.excel.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 导入数据组：一行主表数据及其子表数据
 */
@Data
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 3813616901030712345L;

    private String tableName;

    private int sheetNo;

    /**
     * Excel行号
     */
    private Object rowNo;

    private JSONObject masterTable;

    /**
     * Child tables, each naming its own table, sheet and foreign key column with its rows.
     */
    private List<ImportChildEntity> slaveTable;

    @Data
    public static class ImportChildEntity implements Serializable {

        private static final long serialVersionUID = 3813616901030712345L;

        private String tableName;

        private String foreignKey;

        private int sheetNo;

        private List<JSONObject> data;
    }
}
