/*
 * Tracks each message's consumption state in Redis so that repeat deliveries can be detected.
 * checkMqCanConsume reads the state, beforeMqConsume writes "0" while a message is being handled,
 * afterMqConsume replaces it with "1" on success, and failedMqConsume deletes the record. All four
 * build the same key through MqFilterRedisKeyBuilder from topic, message id and message keys. The
 * two expiry times come from the injected NormalMqConsumerConfig.
 */
package com.valsalin.framework.mq.filter.impl;

import com.valsalin.framework.mq.MqProcessResult;
import com.valsalin.framework.mq.config.consumer.NormalMqConsumerConfig;
import com.valsalin.framework.mq.filter.IMqConsumeFilter;
import com.valsalin.framework.redis.RedisHelper;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * @Title: DefaultMqConsumeFilter.java
 * @Description: MQ消费过滤器 默认实现
 */
@Component
public class DefaultMqConsumeFilter implements IMqConsumeFilter {

    private static final Logger log = LoggerFactory.getLogger(DefaultMqConsumeFilter.class);

    /**
     * MQ已消费成功后 Redis存储状态
     */
    private static final String MQ_HAS_CONSUMED = "1";

    private final NormalMqConsumerConfig normalMqConsumerConfig;

    @Autowired
    public DefaultMqConsumeFilter(NormalMqConsumerConfig normalMqConsumerConfig) {
        this.normalMqConsumerConfig = normalMqConsumerConfig;

    }

    /**
     * Empty, because all state lives in Redis and in the config injected through the constructor.
     */
    @Override
    public void initialMqConsumeFilter(ApplicationContext applicationContext) {

    }

    @Override
    public int checkMqCanConsume(MessageExt message) {
        // Result codes: -1 when the key is absent, 1 when the stored value is "1" (case ignored),
        // and 0 for any other value, such as the "0" written by beforeMqConsume.
        String redisKey = MqFilterRedisKeyBuilder.buildMqFilterRedisKey(message.getMsgId(), message.getKeys(),
                message.getTopic());

        Boolean hasKey = RedisHelper.getRedisTemplate().hasKey(redisKey);
        // A null answer from hasKey is treated the same as a missing key.
        if (hasKey == null || hasKey == false) {
            return -1;
        }

        // The key can expire between hasKey and get, which leaves keyValue null; that case falls
        // through to 0.
        String keyValue = RedisHelper.getRedisTemplate().opsForValue().get(redisKey);

        if (log.isDebugEnabled()) {
            log.debug("DefaultMqConsumeFilter.checkMqCanConsume##Key={},Value={}", redisKey, keyValue);
        }

        if (StringUtils.equalsIgnoreCase(keyValue, MQ_HAS_CONSUMED)) {
            return 1;
        }

        return 0;
    }

    @Override
    public void beforeMqConsume(MessageExt message) {
        String redisKey = MqFilterRedisKeyBuilder.buildMqFilterRedisKey(message.getMsgId(), message.getKeys(),
                message.getTopic());

        long redisTimeout = normalMqConsumerConfig.getConsumingRedisTimeout();
        // The in-progress mark expires after the consuming timeout in milliseconds, so it clears
        // even if neither afterMqConsume nor failedMqConsume runs.
        RedisHelper.getRedisTemplate().opsForValue().set(redisKey, "0", redisTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void afterMqConsume(MessageExt message, MqProcessResult mqProcessResult) {

        // On a non-success result nothing is written, and the "0" mark stays until its consuming
        // timeout ends.
        if (mqProcessResult.isSuccess()) {
            String redisKey = MqFilterRedisKeyBuilder.buildMqFilterRedisKey(message.getMsgId(), message.getKeys(),
                    message.getTopic());

            // The success mark uses the separate consumed timeout, so a duplicate is detected only
            // while that key lives.
            long redisTimeout = normalMqConsumerConfig.getConsumedRedisTimeout();
            RedisHelper.getRedisTemplate().opsForValue().set(redisKey, MQ_HAS_CONSUMED, redisTimeout,
                    TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void failedMqConsume(MessageExt message) {

        String redisKey = MqFilterRedisKeyBuilder.buildMqFilterRedisKey(message.getMsgId(), message.getKeys(),
                message.getTopic());
        // Deleting the key makes the next check return -1, as for a message never seen before.
        RedisHelper.getRedisTemplate().delete(redisKey);
    }

}
