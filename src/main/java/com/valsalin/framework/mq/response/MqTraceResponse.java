/*
 * Result of a trace lookup: when success is false, message carries a retry hint; otherwise the
 * producer and consumer trace data are filled. MqTraceConverter does not set traceQueryId, mqTopic
 * or mqBornDateTime.
 */
package com.valsalin.framework.mq.response;

import java.util.List;

import lombok.Data;

@Data
public class MqTraceResponse {

    /**
     *消息轨迹获取结果
     */
    private boolean success;

    /**
     *获取轨迹失败提示信息
     */
    private String message;

    /**
     * 消息轨迹查询Id
     */
    private String traceQueryId;

    /**
     *topic
     */
    private String mqTopic;

    /**
     * 消息产生时间
     */
    private String mqBornDateTime;

    /**
     * 消息生产轨迹
     */
    private MqProduceTraceInfo produceTraceInfo;

    /**
     * 消息消费轨迹信息
     */
    private List<MqConsumeTraceInfo> consumeTraceList;
}
