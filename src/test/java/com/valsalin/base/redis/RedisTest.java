/*
 * Tests of the Redis helpers on the shared context: named templates, the reentrant lock across
 * threads, and the batch lock. Templates are fetched from RedisHelper by name, and calling without
 * a name gives the master. Lock and batch keys carry System.nanoTime(), so reruns do not meet
 * locks left from earlier runs.
 */
package com.valsalin.base.redis;

import com.valsalin.BaseTest;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.redis.exception.RedisConfigException;
import com.valsalin.framework.redis.lock.RedisBatchLock;
import com.valsalin.framework.redis.lock.RedisReentrantLock;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import java.time.Duration;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class RedisTest extends BaseTest {

    /** 020-a: master and slave templates; the slave "a" is database 1 of the local server. */
    @Test
    void job020aMasterAndSlaveTemplates(@Autowired JedisConnectionFactory redisConnectionFactory) {
        assertEquals(Duration.ofSeconds(5), redisConnectionFactory.getClientConfiguration().getReadTimeout(),
                "spring.data.redis settings reach the factory");
        String key = "base-test:redis:who";
        RedisHelper.getRedisTemplate().opsForValue().set(key, "master");
        // One key holds different values on the master and on "a", which proves the two templates
        // reach separate databases.
        RedisHelper.getRedisTemplate("a").opsForValue().set(key, "slave");
        assertEquals("master", RedisHelper.getRedisTemplate().opsForValue().get(key));
        assertEquals("slave", RedisHelper.getRedisTemplate("a").opsForValue().get(key));

        // A List of Longs round-trips through the serializing template of "a", and the check below
        // shows it never reached the master.
        RedisHelper.getSpringSerializeRedisTemplate("a").opsForValue().set(key + ":obj", List.of(1L, 2L));
        assertEquals(List.of(1L, 2L), RedisHelper.getSpringSerializeRedisTemplate("a").opsForValue().get(key + ":obj"));
        assertNull(RedisHelper.getSpringSerializeRedisTemplate().opsForValue().get(key + ":obj"));

        // An unknown template name must throw RedisConfigException; no null and no fallback to the
        // master is accepted.
        assertThrows(RedisConfigException.class, () -> RedisHelper.getRedisTemplate("missing"));
        assertThrows(RedisConfigException.class, () -> RedisHelper.getSpringSerializeRedisTemplate("missing"));
    }

    /** 020-b: a reentrant lock excludes other threads until fully released. */
    @Test
    void job020bReentrantLock() throws Exception {
        String key = "base-test:lock:" + System.nanoTime();
        RedisReentrantLock lock = new RedisReentrantLock(key);
        // The same thread takes the lock twice, so two unlocks are needed before another thread
        // can take it.
        assertTrue(lock.tryLock(1, TimeUnit.SECONDS));
        assertTrue(lock.tryLock(1, TimeUnit.SECONDS), "reentrant in the same thread");
        assertFalse(otherThreadLocks(key));
        lock.unlock();
        assertFalse(otherThreadLocks(key), "still held once");
        lock.unlock();
        assertTrue(otherThreadLocks(key));
    }

    /**
     * Tries the same key from a common-pool thread with a 300 ms wait and blocks on get() for the
     * answer. If it wins, it unlocks at once so the caller's later steps are not blocked.
     */
    private boolean otherThreadLocks(String key) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            RedisReentrantLock other = new RedisReentrantLock(key);
            try {
                boolean locked = other.tryLock(300, TimeUnit.MILLISECONDS);
                if (locked) {
                    other.unlock();
                }
                return locked;
            } catch (InterruptedException e) {
                // The supplier lambda cannot throw a checked exception, so the interrupt is
                // rethrown unchecked and get() reports it.
                throw new IllegalStateException(e);
            }
        }).get();
    }

    /** 020-b: the batch lock is all-or-nothing and refuses bad arguments. */
    @Test
    void batchLock() {
        String prefix = "base-test:batch:" + System.nanoTime();
        List<String> keys = List.of(prefix + ":1", prefix + ":2");
        assertTrue(RedisBatchLock.batchLock(keys, 5000L));
        // This set overlaps the held :2, so the whole batch must fail.
        assertFalse(RedisBatchLock.batchLock(List.of(prefix + ":3", prefix + ":2"), 5000L));
        // Checks that :3 was not left locked after the failure; the stored lock key is
        // valsalin:lock: plus the given key.
        assertNull(RedisHelper.getRedisTemplate().opsForValue().get("valsalin:lock:" + prefix + ":3"), "nothing locked on failure");
        assertTrue(RedisBatchLock.batchUnLock(keys));
        // After the unlock, the same overlapping set succeeds.
        assertTrue(RedisBatchLock.batchLock(List.of(prefix + ":2", prefix + ":3"), 5000L));
        RedisBatchLock.batchUnLock(List.of(prefix + ":2", prefix + ":3"));

        // Empty key lists, a 999 ms expiry and 101 keys must all return false instead of throwing;
        // the cases here only bracket the limits (5000 ms and 2 keys pass).
        assertFalse(RedisBatchLock.batchLock(Collections.emptyList(), 5000L));
        assertFalse(RedisBatchLock.batchLock(keys, 999L));
        assertFalse(RedisBatchLock.batchLock(Collections.nCopies(101, prefix), 5000L));
    }
}
