/*
 * Spring configuration bean that holds the master RedisProperties and the SlaverRedisProperties,
 * both injected through the constructor. Lombok @Data adds getters and setters, so other code can
 * read either set of settings from this bean.
 */
package com.valsalin.framework.redis.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class MultiRedisConfiguration {


    /**
     * redis 主要配置
     */
    private RedisProperties masterRedisProperties;

    /**
     * redis 从库配置
     */
    private SlaverRedisProperties slaverRedisProperties;

    @Autowired
    public MultiRedisConfiguration(final RedisProperties masterRedisProperties, final SlaverRedisProperties slaverRedisProperties) {
        this.masterRedisProperties = masterRedisProperties;
        this.slaverRedisProperties = slaverRedisProperties;
    }
}
