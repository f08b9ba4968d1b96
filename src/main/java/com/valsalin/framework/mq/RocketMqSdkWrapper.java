/*
 * Front door for message-queue operations: each public method asks ValsaLinRocketMqServiceManager
 * for the current backend and passes its arguments through unchanged, returning that backend's
 * response. The lookup runs on every call rather than once at construction, so the backend follows
 * whatever rocketMqType the configuration holds at call time. No argument is checked here, and any
 * exception from the backend reaches the caller as thrown.
 */
package com.valsalin.framework.mq;

import com.valsalin.framework.mq.response.MqGroupOnlineResponse;
import com.valsalin.framework.mq.response.MqTraceResponse;
import com.valsalin.framework.mq.response.ResendMqResponse;
import com.valsalin.framework.mq.response.SelectDeadMqResponse;
import com.valsalin.framework.mq.response.SelectMqResponse;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Lombok builds the constructor from the single final field, so Spring injects the manager through
 * it.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class RocketMqSdkWrapper {

    private final ValsaLinRocketMqServiceManager rocketMqServiceManager;

    /**
     * 根据消息ID查询消息
     */
    public SelectMqResponse selectRocketMqByMessageId(String mqInstanceId, String topic, String messageId) throws Exception {
        // Lookup by message ID; null or unknown IDs are left to the selected backend to handle.
        return rocketMqServiceManager.getCurrentRocketMqService().selectRocketMqByMessageId(mqInstanceId, topic, messageId);
    }

    /**
     * 根据消息KEY查询消息
     */
    public SelectMqResponse selectRocketMqByMessageKey(String mqInstanceId, String topic, String messageKey) throws Exception {
        return rocketMqServiceManager.getCurrentRocketMqService().selectRocketMqByMessageKey(mqInstanceId, topic, messageKey);
    }

    /**
     * 查询消息轨迹
     *
     * @param traceQueryId 消息查询ID
     */
    public MqTraceResponse selectRocketMqTrace(String traceQueryId) throws Exception {
        // The single-argument trace form queries by an earlier trace query ID, while the overload
        // below queries by message ID within a begin and end time window.
        return rocketMqServiceManager.getCurrentRocketMqService().selectRocketMqTrace(traceQueryId);
    }

    /**
     * 查询消息轨迹
     *
     * @param messageId 消息ID
     */
    public MqTraceResponse selectRocketMqTrace(String mqInstanceId, String topic, String messageId, Date beginTime, Date endTime) throws Exception {
        return rocketMqServiceManager.getCurrentRocketMqService().selectRocketMqTrace(mqInstanceId, topic, messageId, beginTime, endTime);
    }

    /**
     * 死信查询
     *
     * @param topic     主题
     * @param mqGroupId 分组ID
     */
    public SelectDeadMqResponse selectRocketMqDeadMq(String mqInstanceId, String topic, String mqGroupId, Date beginDate, Date endDate) throws Exception {
        // The argument named mqGroupId here fills the backend's groupId slot, and beginDate and
        // endDate keep their order.
        return rocketMqServiceManager.getCurrentRocketMqService().selectRocketMqDeadMq(mqInstanceId, topic, mqGroupId, beginDate, endDate);
    }

    /**
     * 死信消息重发
     *
     * @param topic     主题
     * @param mqGroupId 分组ID
     * @param msgId     消息id
     */
    public ResendMqResponse resendDeadMq(String mqInstanceId, String topic, String mqGroupId, String msgId) throws Exception {
        // Re-sends one dead-letter message, found by msgId within the given topic and consumer
        // group.
        return rocketMqServiceManager.getCurrentRocketMqService().resendDeadMq(mqInstanceId, topic, mqGroupId, msgId);
    }

    /**
     * 获取订阅组的在线情况
     */
    public MqGroupOnlineResponse getMqGroupOnlineInfo(String mqInstanceId, String mqGroupId) throws Exception {
        return rocketMqServiceManager.getCurrentRocketMqService().getMqGroupOnlineInfo(mqInstanceId, mqGroupId);
    }
}
