/*
 * Serializable result of an SMS call: return code, message, response time and send state.
 */
package com.valsalin.framework.sms.model;

import com.valsalin.framework.sms.enums.SmsStateEnum;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class SmsRpcRes implements Serializable {

    /**
     * Fixed so serialized copies stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 3216549870123456789L;

    private String code;            //返回编码
    private String message;         //返回信息
    private Date responseTime;      //响应时间
    private SmsStateEnum smsStateEnum;  //发送状态
}
