package com.valsalin.framework.sms;

import java.util.List;
import java.util.Map;

public interface ISmsClient {

    /**
     * 批量发送短信
     *
     * @param signName 短信签名
     * @param templateCode 短信模板Code
     * @param phoneNumberList 接收号码
     * @param smsParams 模板参数
     * @param extensionJsonValue 扩展参数
     *
     * @return 发送结果
     * */
    SendSmsResult batchSendSmsMessage(
            String signName,
            String templateCode,
            List<String> phoneNumberList,
            Map<String,String> smsParams,
            String extensionJsonValue);
    
    /**
     * 发送短信
     *
     * @param signName 短信签名
     * @param templateCode 短信模板Code
     * @param phoneNumber 接收号码
     * @param smsParams 模板参数
     * @param extensionJsonValue 扩展参数
     *
     * @return 发送结果
     * */
    SendSmsResult sendSmsMessage(
            String signName,
            String templateCode,
            String phoneNumber,
            Map<String,String> smsParams,
            String extensionJsonValue);
    
}
