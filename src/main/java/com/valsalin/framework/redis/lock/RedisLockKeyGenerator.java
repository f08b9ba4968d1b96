/*
 * Puts every distributed lock key under a fixed namespace prefix so lock keys stay apart from
 * other Redis keys. RedisReentrantLock and RedisBatchLock pass their keys through it before using
 * Redis.
 */
package com.valsalin.framework.redis.lock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * redis分布式锁Key生成器
 * <p>
 * 为了避免用户自行编写lockKey引发与业务key的冲突，统一增加内部lockKey
 */
final class RedisLockKeyGenerator {

    private static final Logger log = LoggerFactory.getLogger(RedisLockKeyGenerator.class);

    private static final String REDIS_LOCK_KEY_PREFIX = "valsalin:lock:";

    private RedisLockKeyGenerator() {
        //淘汰掉类对象创建
    }


    /**
     * An already-prefixed key (any case) is returned unchanged; "order:1" becomes
     * "valsalin:lock:order:1".
     */
    public static String generateRedisLockKey(String lockKey) {
        // startsWithIgnoreCase treats a null key as unprefixed, so null becomes
        // valsalin:lock:null.
        if (!StringUtils.startsWithIgnoreCase(lockKey, REDIS_LOCK_KEY_PREFIX)) {
            lockKey = REDIS_LOCK_KEY_PREFIX + lockKey;
        }
        return lockKey;
    }
}
