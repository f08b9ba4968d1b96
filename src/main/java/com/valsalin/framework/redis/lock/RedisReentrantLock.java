/*
 * Reentrant distributed lock on one prefixed key, built on the non-reentrant BasicRedisLockImpl.
 * The first tryLock from a thread asks Redis for the key. On success it records a LockData holding
 * the LockInfo that was written and a count of 1, and later tryLock calls from the same thread
 * only raise the count. unlock lowers the count and releases the Redis key only when the count
 * reaches zero, so calls must be paired per thread.
 */
package com.valsalin.framework.redis.lock;

import lombok.Data;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * redis分布式锁
 * <p>
 * 1、具备重入性
 * 2、具备可中断性
 * 3、基于底层BasicRedisLock实现
 * <p>
 * 封装redis分布式锁的LockData，以实现可重入性
 */
@Data
public class RedisReentrantLock implements DistributedReentrantLock {

    /**
     * 存放不同线程的lockData
     */
    private final ConcurrentMap<Thread, LockData> threadData = new ConcurrentHashMap<>();

    /**
     * 基础redis锁，可非可重入性
     */
    private BasicRedisLock internals;

    /**
     * 锁标识
     */
    private final String lockKey;


    /**
     * Each constructor prefixes the key the same way RedisBatchLock does; defaults come from
     * BasicRedisLockImpl.
     */
    public RedisReentrantLock(String lockKey) {
        this.lockKey = RedisLockKeyGenerator.generateRedisLockKey(lockKey);
        this.internals = new BasicRedisLockImpl();
    }

    public RedisReentrantLock(String lockKey, int retryAwait, int lockTimeout) {
        this.lockKey = RedisLockKeyGenerator.generateRedisLockKey(lockKey);
        this.internals = new BasicRedisLockImpl(retryAwait, lockTimeout);
    }

    public RedisReentrantLock(String lockKey, String slaverName) {
        this.lockKey = RedisLockKeyGenerator.generateRedisLockKey(lockKey);
        this.internals = new BasicRedisLockImpl(slaverName);
    }

    public RedisReentrantLock(String lockKey, String slaverName, int retryAwait, int lockTimeout) {
        this.lockKey = RedisLockKeyGenerator.generateRedisLockKey(lockKey);
        this.internals = new BasicRedisLockImpl(slaverName, retryAwait, lockTimeout);
    }

    /**
     * <p>
     * 可中断式获取锁
     * </P>
     *
     * @throws InterruptedException
     */
    @Override
    public boolean tryLock(long waitTime, TimeUnit unit) throws InterruptedException {
        Thread currentThread = Thread.currentThread();
        LockData lockData = threadData.get(currentThread);

        // Reentry does not call Redis, so the key's expiry is not extended.
        if (lockData != null) {
            // 重入性
            lockData.lockCount.incrementAndGet();
            return true;
        }
        // Registered only while Redis is being tried, so RedisLockThreadPool.kill can interrupt
        // the wait; finally removes it even on interrupt or error.
        RedisLockThreadPool.getInstance().put(currentThread);
        LockInfo lockInfo;
        try {
            lockInfo = internals.tryRedisLock(lockKey, waitTime, unit);
        } finally {
            RedisLockThreadPool.getInstance().delete(currentThread.getId());
        }
        // A LockInfo with status 1 is the exact object whose JSON was stored; keeping it lets
        // unlock's compare-and-delete match.
        if (lockInfo.getStatus() == 1) {
            LockData newLockData = new LockData(currentThread, lockInfo);
            threadData.put(currentThread, newLockData);
            return true;
        }
        return false;
    }


    @Override
    public void unlock() {
        Thread currentThread = Thread.currentThread();
        LockData lockData = threadData.get(currentThread);
        // A thread without the lock, or an extra unlock call, returns quietly.
        if (lockData == null || lockData.lockCount.get() <= 0) {
            return;
        }
        // 重入计数未归零时仍持有锁
        if (lockData.lockCount.decrementAndGet() > 0) {
            return;
        }
        // The entry is removed before the Redis delete, which succeeds only if the key still holds
        // this thread's JSON.
        threadData.remove(currentThread);
        internals.unlockRedisLock(lockKey, lockData.lockInfo);
    }


    /**
     * One thread's hold: the LockInfo used for release and a reentry count that starts at 1.
     */
    private static class LockData {
        final Thread owningThread;
        final LockInfo lockInfo;
        final AtomicInteger lockCount = new AtomicInteger(1);

        private LockData(Thread owningThread, LockInfo lockInfo) {
            this.owningThread = owningThread;
            this.lockInfo = lockInfo;
        }
    }
}
