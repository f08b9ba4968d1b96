/*
 * Registers HttpRequestStreamFilter for the URL patterns listed in ParameterCheckConfig, but only
 * when valsalin.web.parameter.check is "true".
 */
package com.valsalin.framework.web.parameter;

import com.valsalin.framework.web.config.ParameterCheckConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ParameterFilterRegistration {

    private static final Logger log = LoggerFactory.getLogger(ParameterFilterRegistration.class);

    @Autowired
    private ParameterCheckConfig parameterCheckConfig;

    @Bean
    @ConditionalOnProperty(name = "valsalin.web.parameter.check", havingValue = "true")
    public FilterRegistrationBean<HttpRequestStreamFilter> httpRequestStreamFilterRegistrationBean() {
        log.info("FilterRegistrationBean init");

        FilterRegistrationBean<HttpRequestStreamFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new HttpRequestStreamFilter());
        registration.setName("httpRequestStreamFilter");
        registration.addUrlPatterns(parameterCheckConfig.getUrls().toArray(new String[0]));
        // Order -999 puts this filter ahead of LogTraceFilter at 1, since lower values run first.
        registration.setOrder(-999);

        return registration;
    }

}
