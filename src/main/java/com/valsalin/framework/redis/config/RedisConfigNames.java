/*
 * Holds the property prefix under which slaver Redis settings are configured.
 */
package com.valsalin.framework.redis.config;

/**
 * redis 数据源配置名称
 */
public final class RedisConfigNames {

    /**
     * 从库redis配置项
     */
    public static final String REDIS_SLAVER_CONFIG_PREFIX = "valsalin.redis.slaver";

    private RedisConfigNames() {

    }
}
