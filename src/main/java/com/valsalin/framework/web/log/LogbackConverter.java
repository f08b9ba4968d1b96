/*
 * Puts the per-request prefix from LogContext, such as "[id-user]", in front of each logged
 * message; when that prefix is blank or unset, the plain formatted message is returned unchanged.
 */
package com.valsalin.framework.web.log;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.valsalin.framework.web.log.common.LogContext;

import org.apache.commons.lang3.StringUtils;

public class LogbackConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent event) {
        String logValue = LogContext.getLogMessage();
        if (StringUtils.isBlank(logValue)) {
            return event.getFormattedMessage();
        }
        return logValue + " " + event.getFormattedMessage();
    }
}
