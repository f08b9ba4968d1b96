/*
 * Describes one lock holder: the lock key, local IP, thread id and name, creation time, and an
 * acquired status of 0 or 1. Its fastjson form is the value stored in Redis for a lock.
 * BasicRedisLockImpl and RedisBatchLock build one for the current thread. Release compares the
 * stored string with the JSON of the LockInfo kept from acquisition.
 */
package com.valsalin.framework.redis.lock;

import com.valsalin.framework.util.LocalNetworkUtil;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * redis分布式锁 当前锁信息
 */
public class LockInfo implements Serializable {

    private static final long serialVersionUID = -6734301660899278423L;

    /**
     * 锁标识
     */
    private String lockKey;

    /**
     * 当前机器Ip地址
     */
    private String ip;
    /**
     * 锁执行线程ID
     */
    private Long threadId;


    /**
     * 锁执行线程名称
     */
    private String threadName;

    /**
     * 创建时间
     */
    private String creationDate;


    /**
     * 加锁状态，0=未获锁，1=已获取锁
     */
    private int status = 0;


    /**
     * Fills ip from LocalNetworkUtil and stamps the current time to the second; status stays 0
     * until a caller sets it.
     */
    public LockInfo(String lockKey, String threadName, Long threadId) {
        this.lockKey = lockKey;
        this.threadName = threadName;
        this.threadId = threadId;
        this.ip = LocalNetworkUtil.getLocalIp();
        this.creationDate = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new Date());
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof LockInfo) {
            LockInfo lockInfo = (LockInfo) obj;
            // Thread name, creation date and status are ignored, so an acquired record (1) and an
            // unacquired record (0) for the same thread and key compare equal.
            return new EqualsBuilder()
                    .append(this.getIp(), lockInfo.getIp())
                    .append(this.getThreadId(), lockInfo.getThreadId())
                    .append(this.getLockKey(), lockInfo.getLockKey())
                    .isEquals();
        }
        return false;
    }


    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return new HashCodeBuilder()
                .append(this.getIp())
                .append(this.getThreadId())
                .append(this.getLockKey())
                .toHashCode();
    }

    /**
     * Copies key, thread name, id and creation date. The constructor re-reads the IP and status
     * resets to 0, which createRedisLockInfo then overwrites.
     */
    public LockInfo cloneLockInfo() {
        LockInfo cloneObj = new LockInfo(this.getLockKey(), this.getThreadName(), this.getThreadId());
        cloneObj.setCreationDate(this.getCreationDate());
        return cloneObj;
    }


    /**
     * fastjson serializes through these getters, so adding or changing a getter changes the stored
     * lock value that unlock compares against.
     */
    public String getLockKey() {
        return lockKey;
    }

    public String getIp() {
        return ip;
    }

    public Long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public int getStatus() {
        return status;
    }

    public void setLockKey(final String lockKey) {
        this.lockKey = lockKey;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setThreadId(final Long threadId) {
        this.threadId = threadId;
    }

    public void setThreadName(final String threadName) {
        this.threadName = threadName;
    }

    public void setCreationDate(final String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Set to 1 only just before a write that may take the key; tryRedisLock loops while it is 0.
     */
    public void setStatus(final int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Includes status and thread name, unlike equals.
        return "LockInfo(lockKey=" + this.getLockKey() + ", ip=" + this.getIp() + ", threadId=" + this.getThreadId() + ", threadName=" + this.getThreadName() + ", creationDate=" + this.getCreationDate() + ", status=" + this.getStatus() + ")";
    }
}
