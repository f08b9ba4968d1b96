/*
 * Unchecked exception for Redis setup problems. RedisHelper throws it, with the slaver name, when
 * a template bean cannot be found.
 */
package com.valsalin.framework.redis.exception;

/**
 * redis配置异常
 */
public class RedisConfigException extends RuntimeException {


    public RedisConfigException() {
    }

    public RedisConfigException(final Throwable ex) {
        super(ex);
    }

    public RedisConfigException(final String message) {
        super(message);
    }

    public RedisConfigException(final String message, final Throwable ex) {
        super(message, ex);
    }
}
