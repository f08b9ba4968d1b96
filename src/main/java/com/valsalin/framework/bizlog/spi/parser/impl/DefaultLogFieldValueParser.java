/*
 * Turns a field value into log text when no other parser is named for the field. Dates and
 * LocalDateTimes are printed as yyyy-MM-dd HH:mm:ss, BigDecimals are rounded as configured, and
 * other values use toString.
 */
package com.valsalin.framework.bizlog.spi.parser.impl;

import cn.hutool.core.date.LocalDateTimeUtil;

import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.spi.annotation.BizLogFieldValueParser;
import com.valsalin.framework.bizlog.spi.parser.IBizLogFieldValueParser;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 默认字段值解析器，未指定解析器的字段使用
 */
@Component
@BizLogFieldValueParser
public class DefaultLogFieldValueParser implements IBizLogFieldValueParser {

    @Autowired
    private BizLogProperties logProperties;

    @Override
    public String parse(Object obj, String parseParams) {
        // A null value logs as "" rather than "null".
        if (obj == null) {
            return "";
        }
        if (obj instanceof Date) {
            return FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format((Date) obj);
        } else if (obj instanceof LocalDateTime) {
            return LocalDateTimeUtil.format((LocalDateTime) obj, "yyyy-MM-dd HH:mm:ss");
        } else if (obj instanceof BigDecimal) {
            //按配置的小数位数与舍入模式
            return ((BigDecimal) obj).setScale(logProperties.getLogParserBigDecimalScale(), logProperties.getLogParserBigDecimalRoundingMode()).toString();
        }
        return obj.toString();
    }
}
