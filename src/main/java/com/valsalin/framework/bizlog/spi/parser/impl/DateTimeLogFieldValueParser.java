/*
 * Formats a Date or LocalDateTime log value as text, using the pattern passed as parse parameters
 * and falling back to yyyy-MM-dd HH:mm:ss when none is given. Other types are rendered with
 * toString and null becomes an empty string. A formatting failure is logged and also falls back to
 * toString.
 */
package com.valsalin.framework.bizlog.spi.parser.impl;

import cn.hutool.core.date.LocalDateTimeUtil;

import com.valsalin.framework.bizlog.spi.annotation.BizLogFieldValueParser;
import com.valsalin.framework.bizlog.spi.parser.IBizLogFieldValueParser;
import com.valsalin.framework.bizlog.spi.parser.ParserDefinitionNames;

import java.time.LocalDateTime;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@BizLogFieldValueParser(name = ParserDefinitionNames.DATETIME_PARSER_NAME)
public class DateTimeLogFieldValueParser implements IBizLogFieldValueParser {

    private static final Logger log = LoggerFactory.getLogger(DateTimeLogFieldValueParser.class);

    @Override
    public String parse(Object obj, String parseParams) {
        String formatValue = parseParams;
        if (StringUtils.isEmpty(formatValue)) {
            //日期格式未给出，直接使用默认日期时间格式
            formatValue = "yyyy-MM-dd HH:mm:ss";
        }

        if (obj instanceof Date) {
            try {
                // FastDateFormat.getInstance caches formatters per pattern. An invalid pattern
                // throws here and is caught below.
                return FastDateFormat.getInstance(formatValue).format((Date) obj);

            } catch (Exception e) {
                log.error("DateTimeLogValueParser.parse.Date.Error", e);
            }
        } else if (obj instanceof LocalDateTime) {
            try {
                return LocalDateTimeUtil.format((LocalDateTime) obj, formatValue);

            } catch (Exception e) {
                log.error("DateTimeLogValueParser.parse.LocalDateTime.Error", e);
            }
        }
        // Reached for non-date values and after a caught formatting error, so a Long value, for
        // example, comes back as its digits.
        return obj == null ? "" : obj.toString();
    }
}
