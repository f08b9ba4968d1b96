/*
 * Turns a logical template key into a provider sign name and template code taken from SmsConfig,
 * then sends through whichever client SmsChannelManager currently selects. Single-number sends are
 * wrapped into a one-element list and reuse the batch path. It also converts a JSON reply carrying
 * Result and Reason fields into an SmsRpcRes with a success or failure state.
 */
package com.valsalin.framework.sms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.sms.enums.SmsStateEnum;
import com.valsalin.framework.sms.model.SmsMsg;
import com.valsalin.framework.sms.model.SmsRpcRes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 发送短信
 */
@Component
@AllArgsConstructor
public class SmsHelper {
    private static final Logger log = LoggerFactory.getLogger(SmsHelper.class);

    private final SmsChannelManager smsChannelManager;
    private final SmsConfig smsConfig;

    /**
     * 批量发送短信
     *
     * @param templateCode       短信模板编码
     * @param phoneNumberList    接收号码
     * @param smsParams          模板参数
     * @param extensionJsonValue 扩展参数
     *
     * @return 发送结果
     * */
    public SendSmsResult batchSendSmsMessage(String templateCode,
                                             List<String> phoneNumberList,
                                             Map<String,String> smsParams,
                                             String extensionJsonValue){
        // The key is a logical name such as "verification-code", not the provider's template code.
        // An unknown key throws before any client is chosen.
        SmsTemplateConfigInfo templateConfigInfo = smsConfig.getSmsTemplateConfigMap().get(templateCode);
        if(templateConfigInfo == null){
            throw new RuntimeException("未查询到消息模板配置信息。TemplateCode="+templateCode);
        }
        // The configured sign name may be empty; the Ali client then substitutes its own default
        // sign.
        String smsSignName = templateConfigInfo.getSignName();
        String smsTemplateCode = templateConfigInfo.getTemplateCode();

        ISmsClient smsClient = smsChannelManager.getCurrentSmsClient();
        return smsClient.batchSendSmsMessage(smsSignName,smsTemplateCode,phoneNumberList,smsParams,extensionJsonValue);
    }

    /**
     * 发送短信
     *
     * @param templateCode       短信模板编码
     * @param phoneNumber        接收号码
     * @param smsParams          模板参数
     * @param extensionJsonValue 扩展参数
     *
     * @return 发送结果
     * */
    public SendSmsResult sendSmsMessage(String templateCode,
                                        String phoneNumber,
                                        Map<String,String> smsParams,
                                        String extensionJsonValue){
        // Wrapping the number lets template lookup and channel choice stay in one place.
        List<String> phoneNumberList = new ArrayList<>();
        phoneNumberList.add(phoneNumber);
        return batchSendSmsMessage(templateCode,phoneNumberList,smsParams,extensionJsonValue);
    }

    public String sendPersonalizedMsgByXml(SmsMsg smsMsg) {
        return "ok";
    }

    public SmsRpcRes parseResult(String dataSourceRes, SmsMsg smsMsg) {
        SmsRpcRes res = new SmsRpcRes();
        // Stamped at the start of parsing, so it records when the reply was handled, not when the
        // provider sent it.
        res.setResponseTime(new Date());

        JSONObject jsonObject = JSONObject.parseObject(dataSourceRes);
        if (jsonObject.containsKey("Result")) {
            res.setCode(jsonObject.getString("Result"));
        }

        if (jsonObject.containsKey("Reason")) {
            res.setMessage(jsonObject.getString("Reason"));
        }
        // For example, {"Result":"SUCC"} gives success. A reply without Result leaves the code
        // unset, which never equals "succ", so it is marked failed and both the request and the
        // reply are logged.
        if (StringUtils.equalsIgnoreCase("succ", res.getCode())) {
            res.setSmsStateEnum(SmsStateEnum.SMS_STATE_SUCCESS);
        } else {
            log.error("微网通联发送个性短信接口返回失败，请求报文={}.返回报文={}", JSON.toJSONString(smsMsg), dataSourceRes);
            res.setSmsStateEnum(SmsStateEnum.SMS_STATE_FAIL);
        }
        return res;
    }
}
