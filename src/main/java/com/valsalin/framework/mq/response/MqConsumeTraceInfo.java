/*
 * One consumption attempt of a message: its index, client IP, cost time, consume time and
 * resulting status.
 */
package com.valsalin.framework.mq.response;

import lombok.Data;

import java.util.Date;

@Data
public class MqConsumeTraceInfo {
    private int index;
    private String consumeClientIp;
    private long costTime;
    private Date consumeDateTime;

    private MqConsumeStatus consumeStatus;

}
