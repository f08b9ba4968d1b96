package com.valsalin.framework.sms;

import lombok.Data;

/**
 * 短信发送结果
 */
@Data
public class SendSmsResult {

    /**
     * 是否发送成功
     */
    private boolean success;

    /**
     * 结果信息
     */
    private String message;

    /**
     * 发送回执ID
     */
    private String bizId;
}
