package com.valsalin.framework.mq;

import com.valsalin.framework.mq.response.MqGroupOnlineResponse;
import com.valsalin.framework.mq.response.MqTraceResponse;
import com.valsalin.framework.mq.response.ResendMqResponse;
import com.valsalin.framework.mq.response.SelectDeadMqResponse;
import com.valsalin.framework.mq.response.SelectMqResponse;

import java.util.Date;

/**
 * Contract for one message-queue backend. A bean implementing it and annotated with
 * ValsaLinRocketMqType is registered by ValsaLinRocketMqServiceManager under its code, and the
 * configured type chooses which one serves calls. Every method may throw a checked Exception,
 * which callers receive as is.
 */
public interface IValsaLinRocketMqService {

    /**
     * 根据消息ID查询消息
     */
    SelectMqResponse selectRocketMqByMessageId(String mqInstanceId, String topic, String messageId) throws Exception;

    /**
     * 根据消息KEY查询消息
     */
    SelectMqResponse selectRocketMqByMessageKey(String mqInstanceId, String topic, String messageKey) throws Exception;

    /**
     * 查询消息轨迹
     *
     * @param traceQueryId 消息查询ID
     */
    MqTraceResponse selectRocketMqTrace(String traceQueryId) throws Exception;

    /**
     * 查询消息轨迹
     *
     * @param messageId 消息ID
     */
    MqTraceResponse selectRocketMqTrace(String mqInstanceId, String topic, String messageId, Date beginTime, Date endTime) throws Exception;

    /**
     * 死信查询
     *
     * @param topic   主题
     * @param groupId 分组ID
     */
    SelectDeadMqResponse selectRocketMqDeadMq(String mqInstanceId, String topic, String groupId, Date beginTime, Date endTime) throws Exception;


    /**
     * 死信消息重发
     *
     * @param topic   主题
     * @param groupId 分组ID
     * @param msgId   消息id
     */
    ResendMqResponse resendDeadMq(String mqInstanceId, String topic, String groupId, String msgId) throws Exception;

    /**
     * 获取订阅组的在线情况
     */
    MqGroupOnlineResponse getMqGroupOnlineInfo(String mqInstanceId, String mqGroupId) throws Exception;

}
