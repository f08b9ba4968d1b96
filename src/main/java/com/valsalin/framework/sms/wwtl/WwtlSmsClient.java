/*
 * Sends templated SMS as JSON over HTTP to an endpoint set in WwtlSmsProperties. Single sends go
 * through batchSendSmsMessage, which builds a per-number parameter map and calls
 * sendPersonalizedMsgByXml. That method fills a request, getBodyMap turns it into a signed body,
 * and doHttpRequest posts it or, in debug mode, returns a fixed success reply. parseResult maps
 * the reply's Result field onto SmsStateEnum, and the reply's MsgId becomes the business id.
 */
package com.valsalin.framework.sms.wwtl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.sms.ISmsClient;
import com.valsalin.framework.sms.SendSmsResult;
import com.valsalin.framework.sms.SmsChannelType;
import com.valsalin.framework.sms.enums.SmsStateEnum;
import com.valsalin.framework.sms.model.SmsMsg;
import com.valsalin.framework.sms.model.SmsRpcReq;
import com.valsalin.framework.sms.model.SmsRpcRes;
import com.valsalin.framework.sms.wwtl.config.WwtlSmsProperties;
import com.valsalin.framework.sms.wwtl.util.SmsSenderUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 微网通联 短信
 */
@Slf4j
@RequiredArgsConstructor
@Component
@SmsChannelType(code = "wwtl", desc = "微网通联短信通道")
public class WwtlSmsClient implements ISmsClient {

    /**
     * Supplies account id, password, default product id, endpoint URL and the debug switch; it is
     * injected through the constructor Lombok generates.
     */
    private final WwtlSmsProperties smsProperties;


    public String sendPersonalizedMsgByXml(SmsMsg smsMsg) {
        if (log.isDebugEnabled()) {
            log.debug("SmsHelper.sendPersonalizedMsgByXml.smsMsg={}", JSON.toJSONString(smsMsg));
        }
        SmsRpcReq smsRpcReq = new SmsRpcReq();
        // A null product id on the message falls back to the configured default product.
        smsRpcReq.setProductId(ObjectUtil.isNull(smsMsg.getProductId()) ? smsProperties.getProductId() : smsMsg.getProductId());
        smsRpcReq.setTemplateSms(smsMsg.getTemplateSms());
        smsRpcReq.setTempParamsMap(smsMsg.getTempParamsMap());
        // A random UUID with its dashes removed gives a 32-character hexadecimal serial for this
        // request.
        smsRpcReq.setCollectUUID(UUID.randomUUID().toString().replace("-", ""));
        //请求参数
        Map<String, Object> requestMap = getBodyMap(smsRpcReq);
        //获取发送结果
        String sendResult = this.doHttpRequest(requestMap);
        if (log.isDebugEnabled()) {
            log.info("SmsHelper.sendPersonalizedMsgByXml.result={}", sendResult);
        }
        return sendResult;
    }


    /**
     * 调试模式下返回模拟的成功结果，不发送；否则以 application/json 将参数 POST 到 tepSmsReqUrl，返回响应内容
     *
     * @param parMap
     * @return
     */
    private String doHttpRequest(Map<String, Object> parMap) {
        // Outside debug mode the body is posted with a 30000 ms timeout and the raw response text
        // is returned unparsed; network errors reach the catch in batchSendSmsMessage.
        if (!smsProperties.isDebug()) {
            return HttpRequest.post(smsProperties.getTepSmsReqUrl()).body(JSON.toJSONString(parMap), "application/json")
                    .timeout(30000).execute().body();
        }
        // Debug mode skips the network and returns a reply in the success format that parseResult
        // accepts.
        return "{\"Result\":\"succ\",\"Reason\":\"成功\",\"MsgId\":\"0107145846cdc83\"}";
    }

    /**
     * 获取请求json串
     *
     * @param rpcReq 请求参数
     * @return
     */
    private Map<String, Object> getBodyMap(SmsRpcReq rpcReq) {
        // One random value and one timestamp feed both the AccessKey signature and the Random and
        // Timestamp fields, so each is read once per request.
        long random = SmsSenderUtil.getRandom();
        long timestamp = SmsSenderUtil.getCurrentTime();
        // The initial capacity of nine matches the nine keys put below.
        JSONObject jsonObject = new JSONObject(9);
        jsonObject.put("AccountId", smsProperties.getAccountId());
        jsonObject.put("ExtendNo", "");
        jsonObject.put("ProductId", rpcReq.getProductId());
        jsonObject.put("TempParams", SmsSenderUtil.assemblyTempParams(rpcReq.getTempParamsMap()));
        jsonObject.put("TemplateSms", rpcReq.getTemplateSms());
        //计算签名
        jsonObject.put("AccessKey", SmsSenderUtil.calcMutilSmsSign(smsProperties.getAccountId(), smsProperties.getPassword(), random, timestamp));
        jsonObject.put("Random", random);
        jsonObject.put("Timestamp", timestamp);
        jsonObject.put("OutId", "");

        return jsonObject;
    }


    /**
     * 解析响应结果
     *
     * @param dataSourceRes 响应结果
     * @param smsMsg
     * @return
     */
    public SmsRpcRes parseResult(String dataSourceRes, SmsMsg smsMsg) {

        SmsRpcRes res = new SmsRpcRes();
        res.setResponseTime(new Date());
        // Result becomes the code and Reason the message only when present; a missing Result
        // leaves the code null, which fails the case-insensitive succ check and gives
        // SMS_STATE_FAIL.
        JSONObject jsonObject = JSONObject.parseObject(dataSourceRes);
        if (jsonObject.containsKey("Result")) {
            res.setCode(jsonObject.getString("Result"));
        }
        if (jsonObject.containsKey("Reason")) {
            res.setMessage(jsonObject.getString("Reason"));
        }
        if (StringUtils.equalsIgnoreCase("succ", res.getCode())) {
            res.setSmsStateEnum(SmsStateEnum.SMS_STATE_SUCCESS);
        } else {
            // On failure both the outgoing message and the raw reply are logged.
            log.error("微网通联发送个性短信接口返回失败，请求报文={}.返回报文={}", JSON.toJSONString(smsMsg), dataSourceRes);
            res.setSmsStateEnum(SmsStateEnum.SMS_STATE_FAIL);
        }

        return res;
    }

    @Override
    public SendSmsResult batchSendSmsMessage(String signName, String templateCode, List<String> phoneNumberList,
                                             Map<String, String> smsParams, String extensionJsonValue) {
        // One personalised request for the whole batch: every number gets the template parameters
        // in map order. Sign name and extension are not used by this channel.
        SendSmsResult sendSmsResult = new SendSmsResult();
        try {
            // LinkedHashMap keeps the numbers in list order, and a number listed twice collapses
            // into one entry. Each number gets its own copy of the parameter values in smsParams
            // iteration order, or an empty list when smsParams is null.
            Map<String, List<String>> tempParamsMap = new LinkedHashMap<>();
            for (String phoneNumber : phoneNumberList) {
                tempParamsMap.put(phoneNumber, smsParams == null ? new ArrayList<>() : new ArrayList<>(smsParams.values()));
            }
            SmsMsg smsMsg = new SmsMsg();
            smsMsg.setTemplateSms(templateCode);
            smsMsg.setTempParamsMap(tempParamsMap);
            String reply = this.sendPersonalizedMsgByXml(smsMsg);
            SmsRpcRes res = this.parseResult(reply, smsMsg);
            // Success follows the parsed state; the reply is parsed again only to read MsgId,
            // which stays null if absent.
            sendSmsResult.setSuccess(res.getSmsStateEnum() == SmsStateEnum.SMS_STATE_SUCCESS);
            sendSmsResult.setMessage(res.getMessage());
            sendSmsResult.setBizId(JSONObject.parseObject(reply).getString("MsgId"));
        } catch (Exception ex) {
            // Any exception, from the HTTP call or from JSON parsing, becomes a failed result
            // carrying its message instead of propagating.
            sendSmsResult.setSuccess(false);
            sendSmsResult.setMessage(ex.getMessage());
            log.error("WwtlSendSms.Error", ex);
        }
        return sendSmsResult;
    }

    @Override
    public SendSmsResult sendSmsMessage(String signName, String templateCode, String phoneNumber, Map<String, String> smsParams,
                                        String extensionJsonValue) {
        // The single number is wrapped in a one-element list so that single and batch sends share
        // one request and parsing path.
        List<String> phoneNumberList = new ArrayList<>();
        phoneNumberList.add(phoneNumber);

        return this.batchSendSmsMessage(signName, templateCode, phoneNumberList, smsParams, extensionJsonValue);

    }


}
