/*
 * Describes dictionary lookups for one sheet as a sheet name plus a list of details, each giving
 * an application, table, column names, a source column and a CommonSearchRequest filter.
 */
package com.valsalin.framework.excel.model;

import com.valsalin.framework.model.search.CommonSearchRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-argument constructor keeps detailList as an empty list; the all-arguments constructor
 * replaces it with whatever is passed, null included.
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class RealTimeDictConfig {

    /**
     * sheet名
     */
    private String sheetName;

    /**
     * 字典配置集合
     */
    private List<DictConfigDetail> detailList = new ArrayList<>();


    @Data
    public static class DictConfigDetail {

        /**
         * 应用名称
         */
        private String applicationName;
        /**
         * 表名
         */
        private String tableName;
        /**
         * 字段名
         */
        private String columnNames;
        /**
         * 相关数据表字段名
         */
        private String sourceTableColumn;
        /**
         * sql 查询条件
         */
        private CommonSearchRequest jsonData;
    }

}
