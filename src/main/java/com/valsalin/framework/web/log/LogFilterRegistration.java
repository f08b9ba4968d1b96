/*
 * Registers LogTraceFilter for every URL and hands it the injected LogHandler, so each request
 * gets its trace and user context set before it runs and cleared after. The bean is created only
 * when the property valsalin.web.filter.log is "true". Without it LogContext is never filled, and
 * LogbackConverter then logs plain messages with no prefix.
 */
package com.valsalin.framework.web.log;

import com.valsalin.framework.web.log.common.LogHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LogFilterRegistration {
    private static final Logger log = LoggerFactory.getLogger(LogFilterRegistration.class);

    @Autowired
    private LogHandler logHandler;

    @Bean
    @ConditionalOnProperty(name = "valsalin.web.filter.log", havingValue = "true")
    public FilterRegistrationBean<LogTraceFilter> logTraceFilterRegistrationBean() {
        log.info("LogTraceFilter.init");

        FilterRegistrationBean<LogTraceFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new LogTraceFilter(logHandler));
        registration.setName("logTraceFilter");
        registration.addUrlPatterns("/*");
        // Lower order values run first, so this filter runs after the parameter body filter, which
        // is registered at -999.
        registration.setOrder(1);

        return registration;
    }
}
