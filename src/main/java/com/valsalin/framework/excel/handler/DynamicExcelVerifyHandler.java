/*
 * Checks one imported row, held as a column-name-to-value map, against the column rules of the
 * config returned by getCurrentTableConfig, then lets subclasses add checks through extraVerify.
 * For each configured column it runs the not-null check, then type, length and pattern checks on
 * non-null values, then enum translation and default filling. Translated and default values are
 * written back into the same map. CsvFileImportHandler uses this bean whenever a table names no
 * handler of its own.
 */
package com.valsalin.framework.excel.handler;

import cn.hutool.core.util.ObjectUtil;

import com.valsalin.framework.excel.model.ImportTableConfig;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 动态Excel数据校验处理类
 *
 */
@Slf4j
@Component("dynamicExcelVerifyHandler")
public class DynamicExcelVerifyHandler extends AbstractExcelVerifyHandler<Map<String, Object>> {

    @Override
    protected void init() {
    }

    @Override
    protected void verify(Map<String, Object> obj) {
        // With no current config, column checks are skipped and only extraVerify runs.
        final ImportTableConfig config = getCurrentTableConfig();
        if (null != config) {
            config.getColumns().forEach(columnConfig -> {
                // Read once before any rewrite, so the enum and default steps below both test the
                // original cell value.
                final Object column = obj.get(columnConfig.getName());
                //校验是否非空
                if (null != (columnConfig.getIsNotNull()) && columnConfig.getIsNotNull()) {
                    // 是否为空校验
                    checkNonNull(column, columnConfig.getName());
                }
                // Type, length and pattern checks run only on non-null values, so an absent
                // optional cell passes them.
                if (null != column) {
                    // 校验数据类型
                    checkDataType(columnConfig, column);
                    //校验数据长度
                    checkColumnLength(columnConfig, column);
                    //校验数据正则表达式
                    if (null != columnConfig.getPattern()) {
                        checkPattern(columnConfig.getPattern().getPattern(), column,
                                columnConfig.getName(), columnConfig.getPattern().getMsg());
                    }
                }

                //转换为枚举值
                if (null != columnConfig.getEnumMap()) {
                    // A null result records an enum error, "" keeps the original value, and
                    // anything else replaces it in the map.
                    final Object transferValue = columnConfig.transfer2EnumValue(column);
                    // 转换为空异常
                    if (null == transferValue) {
                        appendEnumErrorMsg(columnConfig.getName());
                    } else if (!"".equals(transferValue)) {
                        // 返回空字符串时保留原值
                        obj.put(columnConfig.getName(), transferValue);
                    }
                }

                // 如果默认值不是空的，校验当前字段属性如果是null或空, replace value
                if (ObjectUtils.isNotEmpty(columnConfig.getDefaultValue()) && ObjectUtils.isEmpty(column) && StringUtils.isBlank(ExcelImportConfigHelper.getErrorMsg())) {
                    // Applied only while ExcelImportConfigHelper.getErrorMsg() is null or blank,
                    // so once a message has been recorded there, later empty columns get no
                    // default; empty here means null or "".
                    obj.put(columnConfig.getName(), columnConfig.getDefaultValue());
                }
            });
        }
        // Runs even when the config is null.
        extraVerify(obj);
    }

    /**
     * 校验数据长度是否合法
     *
     * @param columnConfig
     * @param column
     */
    private void checkColumnLength(ImportTableConfig.ImportColumnConfig columnConfig, Object column) {
        // Non-string values such as Integer skip the length checks; lengths count chars, so with
        // min 2 and max 5, "abcdef" gets the max message and "a" the min message.
        if (!(column instanceof String)) {
            return;
        }
        String value = String.valueOf(column);
        if (ObjectUtil.isNotNull(columnConfig.getMinLength()) && value.length() < columnConfig.getMinLength()) {
            appendErrorMsg(columnConfig.getName(), "文本长度小于最小长度限制: " + columnConfig.getMinLength());
        }
        if (ObjectUtil.isNotNull(columnConfig.getMaxLength()) && value.length() > columnConfig.getMaxLength()) {
            appendErrorMsg(columnConfig.getName(), "文本长度大于最大长度限制: " + columnConfig.getMaxLength());
        }
    }

    /**
     * 校验数据类型是否正确
     *
     * @param column
     * @param columnConfig
     */
    private void checkDataType(ImportTableConfig.ImportColumnConfig columnConfig, Object column) {
        if (null == columnConfig.getDataType()) {
            return;
        }
        switch (columnConfig.getDataType()) {
            // Strings go through Double.parseDouble, which accepts "1e3", "NaN" and surrounding
            // spaces; other values must be Integer, Double or BigDecimal, so a Long fails.
            case DECIMAL:
                // 判断是否为数字类型,处理字符串类型的
                if (column instanceof String) {
                    try {
                        Double.parseDouble(String.valueOf(column));
                    } catch (Exception e) {
                        appendErrorMsg(columnConfig.getName(), "单元格类型错误: 类型非数值类型");
                    }
                } else if (!(column instanceof Integer) && !(column instanceof Double) && !(column instanceof BigDecimal)) {
                    appendErrorMsg(columnConfig.getName(), "单元格类型错误: 类型非数值类型");
                }
                break;
            // Integer.parseInt rejects "1.0", " 7" and "3000000000", which is out of int range; a
            // non-string must be an Integer.
            case INTEGER:
                // 判断是否为数字类型,处理字符串类型的
                if (column instanceof String) {
                    try {
                        Integer.parseInt(String.valueOf(column));
                    } catch (Exception e) {
                        appendErrorMsg(columnConfig.getName(), "单元格类型错误: 类型非整型");
                    }
                } else if (!(column instanceof Integer)) {
                    appendErrorMsg(columnConfig.getName(), "单元格类型错误: 类型非整型");
                }
                break;
            // Any other data type passes unchecked.
            default:
        }
    }

    /**
     * 子类额外判断, 实现
     *
     * @param obj
     */
    protected void extraVerify(Map<String, Object> obj) {

    }

}
