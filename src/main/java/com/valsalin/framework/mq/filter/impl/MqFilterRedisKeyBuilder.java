/*
 * Joins topic, message id and message keys with colons after a fixed prefix; a null part becomes
 * the text "null".
 */
package com.valsalin.framework.mq.filter.impl;

/**
 * @Title: MqFilterRedisKeyBuilder.java MQ消息RedisKey 拼装类
 */
public class MqFilterRedisKeyBuilder {

    public static String buildMqFilterRedisKey(String messageId, String messageKey, String messageTopic) {

        return "valsalin:mq:consume:filter:" + messageTopic + ":" + messageId + ":" + messageKey;
    }
}
