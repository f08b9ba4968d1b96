/*
 * Dead-letter message record: the shared message fields plus the redelivery message id and the
 * original message id.
 */
package com.valsalin.framework.mq.response;

import lombok.Data;

@Data
public class DeadMqMessage extends MqMessageInfo {
    /**
     * 死信再投递消息
     */
    private String resendMessageId;

    /**
     * 原始消息id
     */
    private String originalMessageId;
}
