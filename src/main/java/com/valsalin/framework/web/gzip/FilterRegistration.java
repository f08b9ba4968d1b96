/*
 * Registers a GzipHttpResponseFilter with the servlet container and applies it to the URL patterns
 * listed in the injected GzipConfig.
 */
package com.valsalin.framework.web.gzip;

import com.valsalin.framework.web.config.GzipConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the gzip filter only when valsalin.web.filter.zip is "true".
 */
@Configuration
public class FilterRegistration {
    private static final Logger log = LoggerFactory.getLogger(FilterRegistration.class);

    @Autowired
    private GzipConfig gzipConfig;

    /**
     * 添加gzip压缩
     */
    @Bean
    @ConditionalOnProperty(name = "valsalin.web.filter.zip", havingValue = "true")
    public FilterRegistrationBean<GzipHttpResponseFilter> gzipFilterRegistrationBean() {
        log.info("FilterRegistrationBean init");
        FilterRegistrationBean<GzipHttpResponseFilter> registration = new FilterRegistrationBean();
        registration.setFilter(new GzipHttpResponseFilter());
        registration.setName("gzipHttpResponseFilter");
        registration.addUrlPatterns(gzipConfig.getUrls().toArray(new String[]{}));
        //优先级
        registration.setOrder(1);
        return registration;
    }

}
