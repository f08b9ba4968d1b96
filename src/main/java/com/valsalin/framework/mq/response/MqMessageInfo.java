/*
 * Common fields of a queried message, and the base class of DeadMqMessage; fastjson writes both
 * date fields as yyyy-MM-dd HH:mm:ss strings.
 */
package com.valsalin.framework.mq.response;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;

@Data
public class MqMessageInfo {

    private String messageId;

    private String messageKey;

    private String bornHostInfo;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date bornDateTime;

    private String topic;

    private String shardingKey;

    private String messageTag;

    /**
     * Stays 0 when the source gives no reconsume count.
     */
    private int reconsumeTimes;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date consumeStartTime;

    private String messageBody;

}
