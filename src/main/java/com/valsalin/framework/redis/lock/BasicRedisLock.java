package com.valsalin.framework.redis.lock;

import java.util.concurrent.TimeUnit;

/**
 * redis基础锁
 * <p>
 * 该锁并非可重入锁
 */
interface BasicRedisLock {

    /**
     * 默认重试阻塞100ms
     *
     * @param lockKey  锁标识
     * @param waitTime 超时时间
     * @param unit     时间单位
     */
    LockInfo tryRedisLock(String lockKey, long waitTime, TimeUnit unit) throws InterruptedException;

    /**
     * Expects the LockInfo returned by tryRedisLock for the same key.
     */
    void unlockRedisLock(String lockKey, LockInfo lockInfo);
}
