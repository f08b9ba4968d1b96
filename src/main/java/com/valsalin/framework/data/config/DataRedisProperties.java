/*
 * Binds "valsalin.redis.data" settings into a refreshable Spring bean: whether data caching is on,
 * and cache expiry in seconds (25200 seconds is 7 hours).
 */
package com.valsalin.framework.data.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(value = "valsalin.redis.data")
@RefreshScope
public class DataRedisProperties {

    /**
     * 是否开启
     */
    private boolean enabled = true;

    /**
     * 过期时间，单位秒，默认7小时
     */
    private long expireTime = 25200L;


}
