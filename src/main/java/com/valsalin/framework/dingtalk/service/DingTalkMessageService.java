/*
 * Pushes a plain-text message to a list of users through a DingTalk smart-bot endpoint and wraps
 * the outcome in a BatchSendMsgResultDTO. The caller supplies the access token and the user id
 * list, which arrives as one string and is passed to the request unchanged.
 */
package com.valsalin.framework.dingtalk.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiSmartbotMsgPushRequest;
import com.dingtalk.api.response.OapiSmartbotMsgPushResponse;
import com.taobao.api.ApiException;
import com.valsalin.framework.dingtalk.DingTalkClientBuilder;
import com.valsalin.framework.dingtalk.model.BatchSendMsgResultDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DingTalkMessageService {

    private static final Logger log = LoggerFactory.getLogger(DingTalkMessageService.class);
    @Autowired
    private DingTalkClientBuilder dingTalkClientBuilder;
    /**
     * 群机器人发消息接口
     */
    private static final String DINGTALK_SMART_BOT_MSG_PUSH_URL = "https://oapi.dingtalk.com/topapi/smartbot/msg/push";

    /**
     * sendSmartBotMessage
     * @param accessToken 钉钉访问TOKEN值
     * @param userIdList  员工ID列表
     * @param content     消息内容
     * @return 发送结果
     */
    public BatchSendMsgResultDTO sendSmartBotMessage(String accessToken, String userIdList, String content) {
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_SMART_BOT_MSG_PUSH_URL);
        OapiSmartbotMsgPushRequest req = new OapiSmartbotMsgPushRequest();

        OapiSmartbotMsgPushRequest.Text text = new OapiSmartbotMsgPushRequest.Text();
        text.setContent(content);

        OapiSmartbotMsgPushRequest.Msg msg = new OapiSmartbotMsgPushRequest.Msg();
        msg.setText(text);
        // The message type is fixed to text, and the content is sent unchanged.
        msg.setMsgtype("text");
        req.setUserIdList(userIdList);
        req.setMsg(msg);
        OapiSmartbotMsgPushResponse rsp = null;
        String errorMsg = "";
        try {
            rsp = dingTalkClient.execute(req, accessToken);
            System.out.println(rsp.getBody());
            // Success is decided by parsing the raw body and reading errcode. Only an errcode that
            // is present and equal to 0 counts as success; anything else falls through to a fail
            // result carrying the response's errmsg.
            JSONObject jsonObject = JSON.parseObject(rsp.getBody());
            Integer errCode = jsonObject.getInteger("errcode");
            if (null != errCode && 0 == errCode){
                return BatchSendMsgResultDTO.success(null);
            }
            errorMsg = rsp.getErrmsg();
        } catch (ApiException e) {
            // An ApiException becomes a fail result carrying its message. Other runtime exceptions
            // are not caught here and reach the caller.
            log.error("DingTalkMessageService.sendMessage.Code={},ErrorMsg={}", e.getErrCode(), e.getErrMsg());
            errorMsg = e.getErrMsg();
        }
        return BatchSendMsgResultDTO.fail(errorMsg);
    }
}
