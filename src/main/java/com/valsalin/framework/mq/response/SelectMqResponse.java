package com.valsalin.framework.mq.response;

import java.util.List;

import lombok.Data;

/**
 * 根据条件（消息Id、消息key、消息时间范围）查询Rocket Mq
 *
 */
@Data
public class SelectMqResponse {

    /**
     * 是否存在记录
     */
    private boolean exist;

    /**
     * 异常信息
     */
    private String message;

    /**
     * MQ消息
     */
    private List<MqMessageInfo> messageInfoList;
}
