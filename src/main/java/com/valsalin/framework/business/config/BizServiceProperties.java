/*
 * Binds configuration under the yifei.biz.service prefix into a Spring bean whose accessors
 * Lombok's @Data generates.
 */
package com.valsalin.framework.business.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * When the property is not set, operatorSelectorBeanName keeps the literal default Default.
 */
@Configuration
@ConfigurationProperties("yifei.biz.service")
@Data
public class BizServiceProperties {

    /**
     * 默认使用
     */
    private String operatorSelectorBeanName = "Default";
}
