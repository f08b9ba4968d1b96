/*
 * Stores, reads and deletes JSON strings in Redis through RedisHelper's template, and maps every
 * caller key through DataRedisKeyBuilder. Callers therefore pass only the prefix-plus-id string.
 * It also exposes DataRedisProperties, which supplies the global switch and the base expiry in
 * seconds.
 */
package com.valsalin.framework.data.dao.repository;

import cn.hutool.core.util.RandomUtil;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.data.config.DataRedisProperties;
import com.valsalin.framework.redis.RedisHelper;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 字典缓存数据
 */
@Component
public class DataRedisRepository {
    private static final Logger log = LoggerFactory.getLogger(DataRedisRepository.class);

    /**
     * The field is public because the aspect reads the enabled flag from it directly.
     */
    @Autowired
    public DataRedisProperties dataRedisProperties;
    /**
     * 保存至缓存
     */
    public boolean saveBaseDataRedis(Object resultObj, String keyPrefix) {
        //随机时间防止缓存雪崩
        long randomTime = RandomUtil.randomLong(600L);
        // The same key builder is used in all three methods, so save, select and delete address
        // the same entry.
        final String baseDataRedisKey = DataRedisKeyBuilder.buildDataRedisTableKey(keyPrefix);
        // The value is serialized with fastjson, matching the JSON.parseObject calls that read it
        // back in the aspect.
        final String jsonValue = JSON.toJSONString(resultObj);
        // 过期时间为配置值加 0 到 599 秒；例如配置 25200 时，实际过期时间在 25200 到 25799 秒之间，避免同一批 key 同时失效。
        RedisHelper.getRedisTemplate().opsForValue().set(baseDataRedisKey, jsonValue, dataRedisProperties.getExpireTime() + randomTime, TimeUnit.SECONDS);
        // 写入失败会抛异常，不会返回 false。
        return true;
    }


    /**
     * 缓存查询数据
     */
    public String selectBaseData(String keyPrefix) {
        final String baseDataRedisKey = DataRedisKeyBuilder.buildDataRedisTableKey(keyPrefix);
        // hasKey 与 get 是两次请求，key 可能在两次请求之间过期，因此下面仍需判空。
        boolean hasRedisKey = RedisHelper.getRedisTemplate().hasKey(baseDataRedisKey);
        if (!hasRedisKey) {
            return null;
        }
        // The value is read as a String, so the template must be typed to return String values.
        final String redisValue = RedisHelper.getRedisTemplate().opsForValue().get(baseDataRedisKey);
        // key 不存在或值为空时都返回 null，调用方按未命中处理。
        if (StringUtils.isEmpty(redisValue)) {
            return null;
        }
        return redisValue;
    }

    /**
     * 删除缓存
     */
    public void deleteBaseData(String keyPrefix) {
        // 删除失败只记录日志，调用方仍会继续执行原方法。
        try {
            String redisKey = DataRedisKeyBuilder.buildDataRedisTableKey(keyPrefix);
            // Deleting a key that does not exist is not an error in Redis, so update mode works on
            // ids that were never cached.
            RedisHelper.getRedisTemplate().delete(redisKey);
        } catch (Exception e) {
            log.error("DataRedisRepository.deleteBaseData.ERROR", e);
        }
    }
}
