package com.valsalin.framework.web.config;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DateTimeDeSerializer implements ObjectDeserializer {
    /**
     * Shared instance. The class keeps no fields, so one object can serve every caller.
     */
    public static final DateTimeDeSerializer instance = new DateTimeDeSerializer();

    @Override
    public Date deserialze(DefaultJSONParser defaultJSONParser, Type type, Object o) {

        // The lexer's long value is read here only for the log line.
        final long timestamp = defaultJSONParser.getLexer().longValue();
        log.info("DateTimeDeSerializer.type={},Object={},timestamp={}",type,o,timestamp);
        return new Date();
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
