/*
 * Holds the producer side of one message trace, filled by MqTraceConverter: sending host, publish
 * time, request cost and send status.
 */
package com.valsalin.framework.mq.response;

import java.util.Date;

import lombok.Data;

@Data
public class MqProduceTraceInfo {

    /**
     * 生产消息的HostIp信息
     */
    private String bornHostInfo;

    /**
     * 单次请求耗时
     */
    private long costTime;

    /**
     * 消息生产时间
     */
    private Date produceDateTime;

    /**
     * 消息生产状态
     *
     * @see MqProduceStatus
     */
    private MqProduceStatus produceStatus;
}
