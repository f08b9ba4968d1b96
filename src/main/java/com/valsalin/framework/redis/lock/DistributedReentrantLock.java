/*
 * Contract for a reentrant distributed lock: a timed, interruptible tryLock paired with unlock.
 */
package com.valsalin.framework.redis.lock;

import java.util.concurrent.TimeUnit;

/**
 * 可重入分布式锁
 */
public interface DistributedReentrantLock {


    boolean tryLock(long waitTime, TimeUnit unit) throws InterruptedException;

    void unlock();
}
