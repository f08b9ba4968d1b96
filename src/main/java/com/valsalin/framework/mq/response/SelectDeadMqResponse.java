package com.valsalin.framework.mq.response;

import java.util.List;

import lombok.Data;

/**
 * 死信消息查询结果
 */
@Data
public class SelectDeadMqResponse {

    /**
     * 是否查询成功
     */
    private boolean success;

    /**
     * 提示信息
     */
    private String message;

    /**
     * 总页数（腾讯云为总条数）
     */
    private Long totalMqPageNumber;

    /**
     * 死信消息
     */
    private List<DeadMqMessage> deadMqList;
}
