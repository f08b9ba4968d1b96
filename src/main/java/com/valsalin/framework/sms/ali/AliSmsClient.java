/*
 * Sends SMS through the Aliyun Dysms SDK and reports the outcome as a SendSmsResult instead of
 * throwing. Each send builds a fresh SDK client from AliSmsProperties, fills in a default sign
 * name when none is given, joins the numbers and serializes the template parameters, then maps the
 * response code to success or failure. Single-number sends reuse the batch method.
 */
package com.valsalin.framework.sms.ali;

import com.alibaba.fastjson.JSON;
import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;
import com.valsalin.framework.sms.ISmsClient;
import com.valsalin.framework.sms.SendSmsResult;
import com.valsalin.framework.sms.SmsChannelType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 阿里云短信通道客户端
 */
@Component
@SmsChannelType(code = "ali-cloud",desc = "阿里云短信通道")
@AllArgsConstructor
public class AliSmsClient implements ISmsClient {

    private static final Logger log = LoggerFactory.getLogger(AliSmsClient.class);

    /**
     * Supplies the credentials, the endpoint and the fallback sign name, and is read on every send
     * because no SDK client is cached.
     */
    private final AliSmsProperties smsProperties;

    /**
      使用AK&SK初始化账号Client
      @return Client
     * @throws Exception
     */
    private Client createClient() throws Exception {
        // Called once per send, inside the caller's try block, so a failure here becomes a failed
        // result like any other send error.
        Config config = new Config().setAccessKeyId(smsProperties.getAccessKeyId()).
                setAccessKeySecret(smsProperties.getAccessKeySecret());
        // 访问的域名
        config.endpoint = smsProperties.getEndpoint();

        return new Client(config);
    }

    /**
     * 批量发送短信
     * 
     * @param signName               短信签名
     * @param templateCode           短信模板Code
     * @param phoneNumberList        接收号码
     * @param smsParams              模板参数
     * @param extensionJsonValue     扩展参数
     * 
     * @return 发送结果
     */
    @Override
    public SendSmsResult batchSendSmsMessage(String signName, String templateCode, List<String> phoneNumberList, Map<String, String> smsParams, String extensionJsonValue) {
        // Covers both null and empty strings; an explicit sign name always wins over the
        // configured default.
        if(StringUtils.isEmpty(signName)){
            signName = smsProperties.getDefaultSignName();
        }
        SendSmsResult sendSmsResult = new SendSmsResult();

        try {

            Client client = createClient();

            // For example, a list holding the numbers n1 and n2 becomes the single string "n1,n2"
            // that the request expects.
            String phoneNumbers = StringUtils.join(phoneNumberList.toArray(),",");
            // Template parameters are sent as one JSON object; a map {code=1234} becomes
            // {"code":"1234"}.
            String templateParam = JSON.toJSONString(smsParams);

            SendSmsRequest sendReq = new SendSmsRequest()
                    .setTemplateCode(templateCode)
                    .setSignName(signName)
                    .setPhoneNumbers(phoneNumbers)
                    .setTemplateParam(templateParam);

            SendSmsResponse sendResp = client.sendSms(sendReq);

            String code = sendResp.body.code;
            // Only the exact code "OK" counts as success. Any other code returns early with the
            // provider's message and no bizId.
            if (!Common.equalString(code, "OK")) {
                sendSmsResult.setSuccess(false);
                sendSmsResult.setMessage("错误信息: " + sendResp.body.message);
                return sendSmsResult;
            }

            String bizId = sendResp.body.bizId;
            sendSmsResult.setBizId(bizId);
            sendSmsResult.setMessage("发送成功");
            sendSmsResult.setSuccess(true);

        } catch (Exception ex) {
            // Any exception, from client creation through the call, becomes a failed result
            // carrying its message and is logged with its stack trace.
            sendSmsResult.setSuccess(false);
            sendSmsResult.setMessage(ex.getMessage());
            log.error("AliSendSms.Error",ex);
        }

        return sendSmsResult;
    }

    /**
     * 发送短信
     * 
     * @param signName               短信签名
     * @param templateCode           短信模板Code
     * @param phoneNumber            接收号码
     * @param smsParams              模板参数
     * @param extensionJsonValue     扩展参数
     * 
     * @return 发送结果
     */
    @Override
    public SendSmsResult sendSmsMessage(String signName, String templateCode, String phoneNumber, Map<String, String> smsParams, String extensionJsonValue) {
        List<String> phoneNumberList = new ArrayList<>();
        phoneNumberList.add(phoneNumber);
        return batchSendSmsMessage(signName,templateCode,phoneNumberList,smsParams,extensionJsonValue);
    }
}
