/*
 * Implements a non-reentrant Redis lock on one string key. tryRedisLock keeps trying set-if-absent
 * with an expiry until it wins, the wait runs out or the thread is interrupted. unlockRedisLock
 * deletes the key only while it still holds the caller's JSON. The value written is the fastjson
 * form of a LockInfo with status 1, so the LockInfo returned on success is exactly the token
 * unlock must be given. An empty slaverName makes RedisHelper use the master string template.
 */
package com.valsalin.framework.redis.lock;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.redis.RedisHelper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * 只提供redis锁的基础功能
 * <p>
 * 1、锁抢占成功，即刻返回抢占结果
 * 2、抢占成功时设置锁超时时间，避免锁永久占用
 * <p>
 * 暂不具备可重入性
 */
class BasicRedisLockImpl implements BasicRedisLock {

    private static final Logger log = LoggerFactory.getLogger(BasicRedisLockImpl.class);

    /**
     * Pause between attempts, in milliseconds; tryRedisLock's exit check also adds it to the wait
     * budget.
     */
    private final int retryAwait;
    /**
     * 锁默认缓存时间为20分钟，避免应用直接宕机无法删除锁
     */
    private final Integer lockTimeout;

    /**
     * Suffix passed to RedisHelper to pick the template; empty means the master string template.
     */
    private final String slaverName;


    /**
     * Defaults are 100 ms between attempts and a key expiry of 20 * 60 * 1000 = 1,200,000 ms (20
     * minutes), on the master template.
     */
    BasicRedisLockImpl() {
        this.retryAwait = 100;
        this.lockTimeout = 20 * 60 * 1000;
        this.slaverName = StringUtils.EMPTY;
    }

    BasicRedisLockImpl(String slaverName) {
        this.retryAwait = 100;
        this.lockTimeout = 20 * 60 * 1000;
        this.slaverName = slaverName;
    }

    /**
     * Custom timings on the master; lockTimeout is in milliseconds and becomes the expiry passed
     * to setIfAbsent.
     */
    BasicRedisLockImpl(int retryAwait, int lockTimeout) {
        this.retryAwait = retryAwait;
        this.lockTimeout = lockTimeout;
        this.slaverName = StringUtils.EMPTY;
    }

    BasicRedisLockImpl(String slaverName, int retryAwait, int lockTimeout) {
        this.retryAwait = retryAwait;
        this.lockTimeout = lockTimeout;
        this.slaverName = slaverName;
    }


    @Override
    public LockInfo tryRedisLock(String lockKey, long waitTime, TimeUnit unit) throws InterruptedException {
        long startMillis = System.currentTimeMillis();
        // A null unit means a zero wait, but the exit check still subtracts retryAwait, so a zero
        // wait usually gives two attempts about retryAwait apart.
        long millisToWait = unit != null ? unit.toMillis(waitTime) : 0;

        // Starts at status 0 so the loop runs at least once; each attempt replaces it with a new
        // clone.
        LockInfo lockInfo = new LockInfo(lockKey, Thread.currentThread().getName(), Thread.currentThread().getId());
        while (lockInfo.getStatus() == 0) {

            // isInterrupted leaves the flag set, and parkNanos returns early on interrupt, so an
            // interrupt sent by RedisLockThreadPool.kill during the pause is thrown here on the
            // next pass.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("RedisLock.Thread.ID:" + Thread.currentThread().getId() + ";Name=" + Thread.currentThread().getName() + ".Interrupted");
            }

            lockInfo = this.createRedisLockInfo(lockKey, lockInfo);

            // Stops once the elapsed time exceeds waitTime plus one retryAwait. With a 1 second
            // wait and a 100 ms retry, attempts continue until more than 1100 ms have passed. On
            // timeout the returned LockInfo has status 0.
            if (lockInfo.getStatus() == 1 || (System.currentTimeMillis() - startMillis - retryAwait) > millisToWait) {
                break;
            }

            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(retryAwait));
        }

        return lockInfo;
    }

    /**
     * 尝试写入锁，写入失败时返回的锁信息状态为0
     */
    private LockInfo createRedisLockInfo(String lockKey, LockInfo originalLockInfo) {
        if (log.isDebugEnabled()) {
            log.debug("RedisLockInternals.TryLock.LockKey={}", lockKey);
        }
        // The clone gets status 1 before it is written, so the stored JSON carries status 1. The
        // clone re-reads the local IP but keeps the first attempt's creation date.
        LockInfo cloneLockInfo = originalLockInfo.cloneLockInfo();
        cloneLockInfo.setStatus(1);
        // setIfAbsent with a timeout sets the key only if it is absent and gives it a
        // lockTimeout-millisecond expiry in one command, so the key of a holder that never unlocks
        // still expires.
        Boolean isSuccess = RedisHelper.getRedisTemplate(slaverName).opsForValue().setIfAbsent(lockKey, JSON.toJSONString(cloneLockInfo), lockTimeout, TimeUnit.MILLISECONDS);
        // Only an explicit false marks failure; a null result leaves status 1.
        if (BooleanUtils.isFalse(isSuccess)) {
            cloneLockInfo.setStatus(0);
        }
        return cloneLockInfo;
    }


    @Override
    public void unlockRedisLock(String lockKey, LockInfo lockInfo) {
        // The Lua script compares and deletes in one atomic step: the key is removed only if its
        // value equals the JSON of the given LockInfo. A lock that expired and was taken by
        // another holder is therefore left alone. The script's 1-or-0 result is ignored.
        DefaultRedisScript<Long> script = new DefaultRedisScript<>(
                "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
                Long.class);
        RedisHelper.getRedisTemplate(slaverName).execute(script, Collections.singletonList(lockKey), JSON.toJSONString(lockInfo));
    }
}
