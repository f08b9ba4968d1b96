/*
 * Maps each comma-separated part of a value to display text through a JSON object passed as parse
 * parameters, and joins the matched texts with commas. Parts without a key in the object are
 * dropped and null input gives an empty string. A parsing failure is logged, and whatever was
 * built so far is returned.
 */
package com.valsalin.framework.bizlog.spi.parser.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.bizlog.spi.annotation.BizLogFieldValueParser;
import com.valsalin.framework.bizlog.spi.parser.IBizLogFieldValueParser;
import com.valsalin.framework.bizlog.spi.parser.ParserDefinitionNames;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@BizLogFieldValueParser(name = ParserDefinitionNames.SELECTOR_PARSER_NAME)
public class SelectorLogFieldValueParser implements IBizLogFieldValueParser {

    private static final Logger log = LoggerFactory.getLogger(SelectorLogFieldValueParser.class);

    @Override
    public String parse(Object obj, String parseParams) {
        if (null == obj) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        try {
            JSONObject json = JSON.parseObject(parseParams);
            // Value 1,2 with parameters {"1":"Open","2":"Closed"} gives Open,Closed, while value
            // 1,3 gives Open.
            List<String> parsedValueList = Arrays.asList(obj.toString().split(","));

            for (String item : parsedValueList) {
                if (json.containsKey(item)) {
                    // A separator goes in only once non-blank text exists, so the result never
                    // starts with a comma.
                    if (StringUtils.isNotBlank(sb)) {
                        sb.append(",");
                    }
                    sb.append(json.getString(item));
                }
            }

        } catch (Exception ex) {
            log.error("SelectorLogValueParser.parse.Error", ex);
        }
        return sb.toString();
    }
}
