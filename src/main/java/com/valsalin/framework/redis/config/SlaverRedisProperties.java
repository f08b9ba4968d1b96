/*
 * Binds settings for extra Redis instances under the prefix in
 * RedisConfigNames.REDIS_SLAVER_CONFIG_PREFIX: names lists the instances comma-separated, and each
 * map is keyed by one of those names to give that instance's host, port, password and database
 * index; off unless enabled is set.
 */
package com.valsalin.framework.redis.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import java.util.HashMap;
import java.util.Map;

/**
 * redis 从库配置,各项按从库名称取值
 */
@Data
@Component
@ConfigurationProperties(prefix = RedisConfigNames.REDIS_SLAVER_CONFIG_PREFIX)
public class SlaverRedisProperties {

    private boolean enabled;

    /**
     * 从库名称,逗号分隔
     */
    private String names;

    private Map<String, String> host = new HashMap<>();

    private Map<String, Integer> port = new HashMap<>();

    private Map<String, String> password = new HashMap<>();

    private Map<String, Integer> database = new HashMap<>();
}
