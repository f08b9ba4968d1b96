/*
 * Pattern layout that maps the %m, %msg and %message conversion words to LogbackConverter, so
 * patterns using this layout print the trace prefix.
 */
package com.valsalin.framework.web.log;

import ch.qos.logback.classic.PatternLayout;

public class LogbackLayout extends PatternLayout {
    static {
        defaultConverterMap.put("m", LogbackConverter.class.getName());
        defaultConverterMap.put("msg", LogbackConverter.class.getName());
        defaultConverterMap.put("message", LogbackConverter.class.getName());
    }
}
