package com.valsalin.framework.mq.response;

import lombok.Data;

/**
 * 死信消息重发结果
 */
@Data
public class ResendMqResponse {

    /**
     * 是否重发成功
     */
    private boolean success;

    /**
     * 提示信息
     */
    private String message;

    /**
     * 重发后的消息ID
     */
    private String resendMsgId;
}
