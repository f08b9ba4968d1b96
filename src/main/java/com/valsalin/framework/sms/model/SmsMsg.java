/*
 * Holds the product, template and per-number parameter lists that WwtlSmsClient turns into one
 * personalised SMS request; Lombok generates the accessors.
 */
package com.valsalin.framework.sms.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SmsMsg {

    /**
     * 产品ID
     */
    private Integer productId;
    /**
     * 短信模板ID, 当发送短信时需要
     */
    private String templateSms;
    /**
     * 个性短信临时参数Map, 当个性短信时需要 <号码,<参数列表>>
     */
    private Map<String, List<String>> tempParamsMap;


}
