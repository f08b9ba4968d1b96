/*
 * Locks or unlocks a list of keys on the master Redis string template. batchLock prefixes each
 * key, builds one LockInfo JSON per key plus an expiry in seconds, and runs one Lua script. The
 * script sets every key or, at the first key already taken, deletes the ones it set and fails.
 * batchUnLock deletes the prefixed keys in one pipeline.
 */
package com.valsalin.framework.redis.lock;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.redis.RedisHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * redis批量加锁/解锁
 * 批量加锁基于lua脚本实现，具备原子性
 */
public class RedisBatchLock {

    /**
     * Upper limit on keys per batchLock call; larger lists return false without touching Redis.
     */
    static final Integer MAX_SIZE = 100;


    /**
     * 加锁脚本
     * <p>
     * 这种加锁方式，加锁失败，已加锁的key会删除
     */
    static final String getScriptLua() {
        // KEYS[k] pairs with ARGV[k], and the last ARGV is the expiry in seconds. SETNX then
        // EXPIRE runs per key inside one script, so no other command runs in between.
        StringBuffer str = new StringBuffer();
        str.append(" local seccess = {}; ");
        str.append(" for k, v in pairs(KEYS) do ");
        str.append(" local value = ARGV[k] ; ");
        str.append(" local ok = redis.call('setnx', v, value); ");
        str.append("   if ok == 1 then ");
        str.append("   redis.call('expire', v, ARGV[#ARGV]); ");
        str.append("   seccess[k]=v; ");
        str.append("   else ");
        // Keys set earlier in this call are deleted before failing, so a partial batch is not left
        // behind. A key listed twice always ends here, because its second SETNX finds the first.
        str.append("       if #seccess>0 then ");
        str.append("           for x, y in pairs(seccess) do ");
        str.append("           redis.call('del', y); ");
        str.append("           end ");
        str.append("       end ");
        str.append("   return false; ");
        str.append("   end ");
        str.append(" end ");
        str.append(" return true; ");
        return str.toString();
    }


    /**
     * 批量加锁
     * 所有的key都加锁成功，即成功获取锁
     */
    public static Boolean batchLock(List<String> keys, Long timeOut) {
        // Null or empty lists fail without touching Redis.
        if (CollectionUtil.isEmpty(keys)) {
            return false;
        }
        // Anything under one second would become 0 seconds after the integer division that builds
        // the expiry.
        if (timeOut < 1000L) {
            return false;
        }
        if (keys.size() > MAX_SIZE) {
            return false;
        }

        List<String> values = new ArrayList<>();
        List<String> finalKeys = new ArrayList<>();
        for (String key : keys) {
            // The LockInfo keeps the caller's unprefixed key, because it is built before key is
            // reassigned.
            LockInfo lockInfo = new LockInfo(key, Thread.currentThread().getName(), Thread.currentThread().getId());
            lockInfo.setStatus(1);
            // Only the Redis key gets the valsalin:lock: prefix.
            key = RedisLockKeyGenerator.generateRedisLockKey(key);
            finalKeys.add(key);
            values.add(JSON.toJSONString(lockInfo));
        }

        // 毫秒转换为秒
        values.add(timeOut / 1000 + "");

        // Batch locks always use the master string template; there is no slaver variant here.
        RedisTemplate<String, String> redisMasterTemplate = RedisHelper.getRedisTemplate();
        // The appended expiry uses integer division, so 2500 ms gives 2 seconds.
        RedisScript<Boolean> redisScript = new DefaultRedisScript<>(getScriptLua(), Boolean.class);
        return redisMasterTemplate.execute(redisScript, finalKeys, values.toArray(new String[]{}));
    }


    /**
     * 批量解锁
     */
    public static boolean batchUnLock(List<String> keys) {
        // Null or empty returns false; any other call returns true.
        if (CollectionUtil.isEmpty(keys)) {
            return false;
        }

        RedisTemplate<String, String> redisTemplate = RedisHelper.getRedisTemplate();
        // Deletes run in one pipeline. Each prefixed key is removed whatever value it holds, with
        // no owner check.
        redisTemplate.executePipelined(new SessionCallback<Boolean>() {
            @Override
            public Boolean execute(final RedisOperations operations) throws DataAccessException {

                for (String key : keys) {
                    key = RedisLockKeyGenerator.generateRedisLockKey(key);
                    operations.delete(key);
                }
                // executePipelined requires the callback to return null; the pipeline's results
                // take its place.
                return null;

            }
        });
        return true;

    }


}
