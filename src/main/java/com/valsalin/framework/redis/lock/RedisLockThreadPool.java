/*
 * Keeps a process-wide registry, keyed by thread id, of threads currently trying to take a Redis
 * lock. RedisReentrantLock adds the caller before trying Redis and removes it afterwards. kill
 * interrupts a registered thread that is not RUNNABLE, such as one parked between attempts, which
 * makes that attempt throw InterruptedException.
 */
package com.valsalin.framework.redis.lock;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 分布式锁抢占线程池
 */
class RedisLockThreadPool {

    /**
     * 正在抢占锁的线程，按线程ID存放
     */
    private final ConcurrentHashMap<Long, Thread> threads = new ConcurrentHashMap<>();

    private static final String RUNNABLE_THREAD_STATE = "RUNNABLE";

    private static volatile RedisLockThreadPool instance = null;


    public Thread getThreadById(Long id) {
        return threads.get(id);
    }


    /**
     * Returns the thread previously registered under the same id, if any.
     */
    public Thread put(Thread thread) {
        return threads.put(thread.getId(), thread);

    }


    public Thread delete(Long id) {
        return threads.remove(id);
    }


    public Boolean kill(Long id) {
        Thread thread = this.getThreadById(id);
        if (thread == null) {
            return false;
        }
        // A running thread is neither interrupted nor removed; the check compares the state's
        // name.
        if (StringUtils.equalsIgnoreCase(RUNNABLE_THREAD_STATE, thread.getState().toString())) {
            return false;
        }
        thread.interrupt();
        this.delete(id);
        return true;
    }


    public Enumeration<Long> getThreads() {
        return threads.keys();
    }


    /**
     * Double-checked creation; the volatile field makes the finished instance visible to other
     * threads.
     */
    public static RedisLockThreadPool getInstance() {
        if (instance == null) {
            synchronized (RedisLockThreadPool.class) {
                if (instance == null) {
                    instance = new RedisLockThreadPool();
                }
            }
        }
        return instance;
    }

}
