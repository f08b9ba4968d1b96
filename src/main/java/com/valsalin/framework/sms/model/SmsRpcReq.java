/*
 * Serializable request holder for an SMS call with Lombok accessors; WwtlSmsClient fills product,
 * template, parameter map and serial number.
 */
package com.valsalin.framework.sms.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SmsRpcReq implements Serializable {
    /**
     * A fixed version id keeps serialized instances compatible while the field set stays
     * unchanged.
     */
    private static final long serialVersionUID = -4529630685556998457L;

    private String interfaceCode;   //接口编号
    private String phoneNumbers;    //电话号码，多个号码以英文半角逗号相隔(群发时)
    private List<String> tempParams;  //短信模板临时参数(群发时)
    private String templateSms;     //短信模板ID(群发时)
    private Map<String, List<String>> tempParamsMap; //短信临时变量(Map结构，<号码,<参数列表>>, 个性短信时)
    private Integer productId;      //产品ID
    private String collectUUID;        //自定义流水
}
