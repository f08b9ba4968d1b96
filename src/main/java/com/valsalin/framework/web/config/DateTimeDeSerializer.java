/*
 * Fastjson deserializer that reads the next raw value from the parser, logs it along with the
 * requested type and the extra argument, and converts it with TypeUtils.castToDate.
 */
package com.valsalin.framework.web.config;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Type;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DateTimeDeSerializer implements ObjectDeserializer {
    /**
     * Holds no state, so this single instance can be shared wherever the deserializer is
     * registered.
     */
    public static final DateTimeDeSerializer instance = new DateTimeDeSerializer();

    @Override
    public Date deserialze(DefaultJSONParser defaultJSONParser, Type type, Object o) {

        // The raw value (timestamp or string) is read from the parser and converted to a Date.
        final Object value = defaultJSONParser.parse();
        // Logged at info level on every date field parsed.
        log.info("DateTimeDeSerializer.type={},Object={},value={}",type,o,value);
        return TypeUtils.castToDate(value);
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
