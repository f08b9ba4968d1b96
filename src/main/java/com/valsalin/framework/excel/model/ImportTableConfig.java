/*
 * Holds the settings for importing one spreadsheet sheet into a database table. They cover which
 * sheet to read (by index or by name), where the header and data rows start, and the column
 * mappings with their validation rules, enum translations and handler names. Each nested column
 * config translates cell values to and from stored values through its enum list. The outer class
 * builds header name arrays from its column list, and Lombok supplies the accessors and toString
 * for every class here.
 */
package com.valsalin.framework.excel.model;

import cn.hutool.core.util.ReUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ImportTableConfig implements Serializable {


    private static final long serialVersionUID = 3813616901030712345L;

    /**
     * 模版名称
     */
    private String templateName;

    /**
     * 数据库表名
     */
    private String tableName;

    /**
     * sheet接受文件序号, 从0开始,tableName 适用于单表不适用于多表
     */
    private int sheetNo = 0;

    /**
     * 是否使用SheetNo读取数据,false则按照SheetName读
     */
    private boolean useSheetNo = true;

    /**
     * sheet的名称
     */
    private String sheetName;

    /**
     * 表头从第几行开始 , 一般情况下首行为表头，从 0 开始
     */
    private int titleRow = 0;

    /**
     * 解析数据从第几行开始 , 一般情况下首行为表头，从 0 开始
     */
    private int startRow = 0;

    /**
     * 关联主表字段名称
     */
    private String foreignKey;

    /**
     * 验证handler 名称
     */
    private String verifyHandler;

    /**
     * 业务handler名称
     */
    private String businessHandler;

    /**
     * 导入文件信息字段配置
     */
    private List<ImportColumnConfig> columns;

    /**
     * 用户信息
     */
    private JSONObject userInfo;

    /**
     * 其他拓展字段
     */
    private String extendConfig;

    /**
     * 文件类型
     */
    private FileType fileType;

    /**
     * 主表名称
     */
    private String mainDataColumnName;

    /**
     * 主表内容
     */
    private String mainDataValue;

    /**
     * 允许导入失败的数据
     */
    private boolean allowPartSuccess = true;


    /**
     * Describes one column: the Excel header name, the table field it fills, and the checks
     * applied to its cells (non-null flag, regex, length bounds, enum list, default value).
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class ImportColumnConfig implements Serializable {

        private static final long serialVersionUID = 3813616901030712345L;

        /**
         * 表字段名称
         */
        private String property;

        /**
         * Excel 中的列表名
         */
        private String name;

        /**
         * 外键字段
         */
        private boolean isForeign = false;

        /**
         * 是否非空
         */
        private Boolean isNotNull = false;

        /**
         * 校验规则
         */
        private PatternInfo pattern;

        /**
         * 数据类型
         */
        private ImportColumnDataType dataType;

        /**
         * 枚举类数据
         */
        private List<ExcelColumnEnum> enumList;

        /**
         * 长度最大值, 字段允许长度
         */
        private Integer maxLength;

        /**
         * 长度最小值
         */
        private Integer minLength;

        /**
         * 默认值
         */
        private Object defaultValue;


        /**
         * Builds a new key-to-value HashMap from enumList on every call, or returns null when the
         * list is null or empty. If two entries share a key, the later one overwrites the earlier,
         * so the map can hold fewer entries than the list.
         */
        public Map<String, Object> getEnumMap() {
            if (CollectionUtils.isEmpty(enumList)) {
                return null;
            }
            Map<String, Object> map = Maps.newHashMap();
            enumList.forEach(excelColumnEnum -> {
                map.put(excelColumnEnum.getKey(), excelColumnEnum.getValue());
            });
            return map;
        }

        /**
         * The name comes first and the property second, which is the reverse of the field order.
         * All other fields keep their initial values, so isForeign and isNotNull stay false.
         */
        public ImportColumnConfig(String name, String property) {
            this.name = name;
            this.property = property;
        }


        /**
         * A null cell becomes the value of the first enum entry flagged as default, or "" when no
         * entry is flagged or no enums exist. A non-null cell is returned unchanged when there are
         * no enums; otherwise it is looked up by key.
         */
        public Object transfer2EnumValue(Object value) {
            // 检查是否配置了默认值
            if (null == value) {
                // 配置了默认值
                if (CollectionUtils.isNotEmpty(this.getEnumList())) {
                    ExcelColumnEnum defaultEnum = this.getEnumList().stream().filter(e -> e.isDefaultValue()).findFirst().orElse(null);
                    if (null != defaultEnum) {
                        return defaultEnum.getValue();
                    }
                }
                return "";
            }
            Map<String, Object> map = this.getEnumMap();
            if (map == null) {
                return value;
            }
            // Enum keys are strings, so an Integer such as 1 is turned into "1" before the lookup.
            // Other number types, such as Long, are not converted.
            if (value instanceof Integer) {
                value = String.valueOf(value);
            }
            // A value with no matching key yields null, not the original value.
            return map.get(value);
        }

        /**
         * Reverse lookup: scans the keys and returns the first one whose enum value equals the
         * input, or returns the input itself when nothing matches. HashMap iteration order is
         * unspecified, so when several keys share one value, which of them comes back is not
         * fixed.
         */
        public Object transfer2EnumKey(Object value) {
            Map<String, Object> map = this.getEnumMap();
            if (map == null) {
                return value;
            }
            for (String key : map.keySet()) {
                if (map.get(key).equals(value)) {
                    return key;
                }
            }
            return value;
        }

    }


    @Data
    @ToString
    public static class PatternInfo implements Serializable {
        private static final long serialVersionUID = 3813616901030712345L;

        private String pattern;

        private String msg;

    }


    /**
     * One allowed value of an enum column, pairing the stored key with the value used during
     * validation.
     */
    @Data
    @ToString
    public static class ExcelColumnEnum implements Serializable {

        private static final long serialVersionUID = 3813616901030712345L;

        /**
         * 数据库字段值
         */
        private String key;

        /**
         * 做数据校验时候的值
         */
        private String value;

        /**
         * 默认值
         */
        private boolean defaultValue;
    }


    /**
     * 获取表头 标题
     */
    public String[] getColumnNames() {
        // Returns null when there are no columns. Otherwise the names are joined with ";" and then
        // split again, so "A","B" gives "A;B;" and then ["A","B"]. A name that itself contains ";"
        // ends up split into several entries.
        if (CollectionUtils.isEmpty(columns)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        columns.forEach(config -> {
            sb.append(config.getName()).append(";");
        });
        return sb.toString().split(";");
    }

    /**
     * 获取非空字段列表
     */
    public String[] getNotNullColumnNames() {
        if (CollectionUtils.isEmpty(columns)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        columns.forEach(config -> {
            if (config.isNotNull) {
                sb.append(config.getName()).append(";");
            }
        });
        // Returns null, not an empty array, when no column is marked non-null.
        if (StringUtils.isBlank(sb)) {
            return null;
        }
        return sb.toString().split(";");
    }


    /**
     * Checks a regex that requires exactly 11 digits starting with 1. "10000000" has 8 digits and
     * prints false, while "10000000000" prints true.
     */
    public static void main(String[] args) {
        String pattern = "^[1][0-9][0-9]{9}$";
        String content = "10000000";
        boolean isMatch = ReUtil.isMatch(pattern, content);
        System.out.println(isMatch);

        content = "10000000000";
        isMatch = ReUtil.isMatch(pattern, content);
        System.out.println(isMatch);
    }

}
