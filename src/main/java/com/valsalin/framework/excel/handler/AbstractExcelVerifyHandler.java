/*
 * Validates imported Excel rows for easypoi. For each row, verifyHandler creates a new error
 * buffer held by ExcelImportConfigHelper, normalizes Map cell values against the current table
 * config, calls the subclass's verify, and turns the buffer into a pass or fail result in
 * checkResult. The check and append helpers add "【field】: message; " pieces to that shared buffer.
 * The table config is stored in ExcelImportConfigHelper as well: setCurrentTableConfig must run
 * before rows are verified so that column types are known, and clearCurrentTableConfig removes it
 * afterwards.
 */
package com.valsalin.framework.excel.handler;

import cn.afterturn.easypoi.excel.entity.result.ExcelVerifyHandlerResult;
import cn.afterturn.easypoi.handler.inter.IExcelVerifyHandler;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;

import com.valsalin.framework.excel.model.ImportColumnDataType;
import com.valsalin.framework.excel.model.ImportTableConfig;

import jakarta.annotation.PostConstruct;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description excel导入校验抽取父类  T未必是Map 也可能是Object
 *
 */
@Slf4j
public abstract class AbstractExcelVerifyHandler<T> implements IExcelVerifyHandler<T> {
    public static final String NOT_EXIST = "不存在或未启用";
    public static final String NOT_BLANK = "不能为空";
    public static final String NEED_BLANK = "必须为空";
    public static final String ILLEGAL_INPUT = "非法输入";
    public static final String ILLEGAL_PATTERN = "正则格式校验失败";
    public static final String ILLEGAL_TYPE = "单元格类型错误";

    public static final String ILLEGAL_TYPE_INTEGER = "单元格类型错误: 类型非整型";
    public static final String ILLEGAL_TYPE_DECIMAL = "单元格类型错误: 类型非数值类型";
    private static final String ILLEGAL_ENUM = "枚举错误";
    public static final String EXCEL_ROW_NUM = "excelRowNum";
    public static final String EXCEL_ERROR_MSG = "excelErrorMsg";

    public static final String COMMA_CHAR = ",";

    /**
     * 初始化校验配置
     */
    @PostConstruct
    abstract void init();

    /**
     * 校验
     */
    abstract void verify(T data);

    @Override
    public ExcelVerifyHandlerResult verifyHandler(T obj) {
        // A new buffer is created for every row, so messages from the previous row never carry
        // over into this row's result.
        ExcelImportConfigHelper.setErrorMsg(new StringBuilder());
        ImportTableConfig config = getCurrentTableConfig();
        // Only Map rows are normalized; for other row objects verify gets the values unchanged.
        // Each put replaces the value of a key that already exists, so the map keeps the same keys
        // while it is being iterated.
        if (obj instanceof Map) {
            ((Map) obj).forEach((BiConsumer<String, Object>) (columnTitle, columnValue) -> ((Map) obj).put(columnTitle, transferObjectValue(columnTitle, columnValue, config)));
        }
        this.verify(obj);
        return this.checkResult();
    }

    /**
     * 如果读数据是数值即Double, 使用bigDecimal转换: 防止出现10的6次方后，就会转换成科学计数法
     */
    public static Object transferObjectValue(String columnTitle, Object obj, ImportTableConfig config) {
        if (ObjectUtils.isEmpty(obj)) {
            return obj;
        }
        if (obj instanceof Double) {
            // This returns a String, not a number. For example, 1.0E7 becomes "1.0E7", then 1E+7
            // after stripTrailingZeros, then "10000000"; 12.50 becomes "12.5".
            return new BigDecimal(String.valueOf(obj)).stripTrailingZeros().toPlainString();
        } else if (obj instanceof Date) {
            return DateUtil.format((Date) obj, "yyyy-MM-dd HH:mm:ss");
        } else if (obj instanceof String) {
            //去除左右两边空字符串
            obj = String.valueOf(obj).trim();

            ImportTableConfig.ImportColumnConfig importColumnConfig = null;
            if (ObjectUtils.isNotEmpty(config)) {
                // Columns are matched by exact title. If the config is empty, no column is found
                // and no comma stripping happens.
                importColumnConfig = config.getColumns().stream().filter(item -> StringUtils.equals(columnTitle, item.getName())).findAny().orElse(null);
            }
            //若为数值，去除千分位的逗号
            if (null != importColumnConfig && null != importColumnConfig.getDataType() && StringUtils.equals(importColumnConfig.getDataType().getCode(), ImportColumnDataType.DECIMAL.getCode())) {
                // Applies only to DECIMAL columns, e.g. "1,234.5" becomes "1234.5".
                obj = String.valueOf(obj).replace(COMMA_CHAR, "");
            }
        }
        return obj;
    }

    protected ExcelVerifyHandlerResult checkResult() {
        StringBuilder errorMsg = ExcelImportConfigHelper.getErrorMsg();
        if (errorMsg.length() <= 0) {
            return new ExcelVerifyHandlerResult(true, null);
        }
        ExcelImportConfigHelper.removeErrorMsg();
        // The last appended piece ends with "; ", so cutting one character removes only the
        // trailing space. For example, "【name】: 不能为空; " becomes "【name】: 不能为空;\n".
        return new ExcelVerifyHandlerResult(false, errorMsg.substring(0, errorMsg.length() - 1) + "\n");
    }

    /**
     * 检查是否存在
     */
    protected <E> Optional<E> checkExist(Collection<E> list, Predicate<? super E> predicate, String field) {
        return this.checkExist(list, predicate, field, NOT_EXIST);
    }

    protected <T> Optional<T> checkExist(Collection<T> list, Predicate<? super T> predicate, String field, String msg) {
        // The first element that matches the predicate is returned. An empty or non-matching
        // collection records the error and returns an empty Optional.
        Optional<T> optional = list.stream().filter(predicate).findFirst();
        if (!optional.isPresent()) {
            this.appendErrorMsg(field, msg);
        }
        return optional;
    }

    protected void appendErrorMsg(String field, String msg) {
        StringBuilder errorMsg = ExcelImportConfigHelper.getErrorMsg();
        // When the field is blank, the message is added without the 【field】 prefix; checkEquals
        // relies on this by passing null.
        if (CharSequenceUtil.isNotBlank(field)) {
            errorMsg.append("【").append(field).append("】: ");
        }
        errorMsg.append(msg).append("; ");
        ExcelImportConfigHelper.setErrorMsg(errorMsg);
    }

    protected void appendEnumErrorMsg(String field) {
        this.appendErrorMsg(field, ILLEGAL_ENUM);
    }

    protected void checkBlank(String value, String field, boolean needBlank) {
        if (needBlank && CharSequenceUtil.isNotBlank(value)) {
            this.appendErrorMsg(field, NEED_BLANK);
        } else if (!needBlank && CharSequenceUtil.isBlank(value)) {
            this.appendErrorMsg(field, NOT_BLANK);
        }
    }

    protected boolean checkNonNull(Object value, String field) {
        // Null and empty values both fail this check, including an empty string or an empty
        // collection.
        if (ObjectUtil.isEmpty(value)) {
            this.checkNonNull(value, field, NOT_BLANK);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    protected boolean checkNonNull(Object value, String field, String msg) {
        if (ObjectUtil.isEmpty(value)) {
            this.appendErrorMsg(field, msg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    protected boolean checkPattern(String pattern, Object value, String field, String msg) {
        // A blank message falls back to ILLEGAL_PATTERN.
        if (StringUtils.isBlank(msg)) {
            msg = ILLEGAL_PATTERN;
        }
        String valueStr = "";
        if (value instanceof Double) {
            // No trailing zeros are stripped here. For example, 5.0 gives "5.0", so a digits-only
            // pattern fails for it, while 1.0E7 gives "10000000".
            valueStr = BigDecimal.valueOf((Double) value).toPlainString();
        } else if (value instanceof String) {
            valueStr = (String) value;
        } else if (value instanceof Integer) {
            valueStr = String.valueOf(value);
        } else {
            // Any other type, such as BigDecimal, Long or Date, is reported as a wrong cell type
            // and never reaches the pattern. Values in Map rows are usually Strings after
            // verifyHandler has normalized them.
            this.appendErrorMsg(field, ILLEGAL_TYPE);
            return Boolean.FALSE;
        }
        // The pattern has to match the whole string, not just a part of it.
        if (!ReUtil.isMatch(pattern, valueStr)) {
            this.appendErrorMsg(field, msg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    protected void checkEquals(Object value1, Object value2, String msg) {
        // The comparison handles nulls, so two nulls count as equal and no error is added.
        if (ObjectUtil.notEqual(value1, value2)) {
            this.appendErrorMsg(null, msg);
        }
    }

    public void setCurrentTableConfig(ImportTableConfig config) {
        ExcelImportConfigHelper.setCurrentTableConfig(config);
    }

    public ImportTableConfig getCurrentTableConfig() {
        return ExcelImportConfigHelper.getCurrentTableConfig();
    }

    public void clearCurrentTableConfig() {
        ExcelImportConfigHelper.removeTableConfig();
    }
}
