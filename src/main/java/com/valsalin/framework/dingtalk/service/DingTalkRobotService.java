/*
 * Sends DingTalk robot messages along two routes: one-to-one batch messages to users through the
 * dingtalkrobot_1_0 Client, and group messages through the legacy OAPI robot send endpoint,
 * addressed by a webhook token. The text and markdown helpers only put their fields into a map and
 * delegate to sendBatchMessage. sendBatchMessage creates a new Client per call, puts the access
 * token in a header and sends the map as a JSON message parameter. Errors from the send calls are
 * reported as a failed BatchSendMsgResultDTO carrying the message text instead of being thrown.
 */
package com.valsalin.framework.dingtalk.service;

import com.alibaba.fastjson.JSON;
import com.aliyun.dingtalkrobot_1_0.Client;
import com.aliyun.dingtalkrobot_1_0.models.BatchSendOTOHeaders;
import com.aliyun.dingtalkrobot_1_0.models.BatchSendOTORequest;
import com.aliyun.dingtalkrobot_1_0.models.BatchSendOTOResponse;
import com.aliyun.tea.TeaException;
import com.aliyun.teautil.models.RuntimeOptions;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiRobotSendRequest;
import com.dingtalk.api.response.OapiRobotSendResponse;
import com.taobao.api.ApiException;
import com.valsalin.framework.dingtalk.DingTalkClientBuilder;
import com.valsalin.framework.dingtalk.model.BatchSendMsgResultDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 钉钉机器人服务类
 */
@Component
public class DingTalkRobotService {
    private static final Logger log = LoggerFactory.getLogger(DingTalkRobotService.class);

    /**
     * Shared by both routes: it supplies the Tea config for the batch Client and builds the legacy
     * clients for group messages.
     */
    private final DingTalkClientBuilder dingTalkClientBuilder;

    @Autowired
    public DingTalkRobotService(DingTalkClientBuilder dingTalkClientBuilder) {
        this.dingTalkClientBuilder = dingTalkClientBuilder;
    }

    /**
     * The config sets only protocol, endpoint and region. Authentication is supplied per request
     * through the headers built in sendBatchMessage.
     */
    public Client createClient() throws Exception {
        return new Client(dingTalkClientBuilder.buildTeaConfig());
    }

    /**
     * 机器人发送文本消息
     *
     * @param accessToken  accessToken
     * @param userIdList   用户Id列表
     * @param content      文本信息
     * @param robotCode     机器人编码
     */
    public BatchSendMsgResultDTO sendBatchRobotTextMessage(String accessToken, String robotCode,
                                                      List<String> userIdList, String content) throws Exception {
        Map<String, String> map = new HashMap<>();
        // The map key must match the parameter name expected by the sampleText message template.
        map.put("content", content);
        return sendBatchMessage(accessToken, robotCode, userIdList, "sampleText", map);
    }

    /**
     * 机器人发送MarkDown消息
     *
     * @param accessToken accessToken
     * @param userIdList  用户Id列表
     * @param title       标题
     * @param content     MarkDown消息
     * @param robotCode    机器人编码
     */
    public BatchSendMsgResultDTO sendBatchRobotMarkDownMessage(String accessToken, String robotCode,
                                                          List<String> userIdList, String title, String content) throws Exception {
        Map<String, String> map = new HashMap<>();
        // The sampleMarkdown template takes the two parameters title and text, so the content
        // argument is stored under "text".
        map.put("title", title);
        map.put("text", content);
        return sendBatchMessage(accessToken, robotCode, userIdList, "sampleMarkdown", map);
    }

    /**
     * 机器人发送消息
     *
     * @param accessToken accessToken
     * @param userIdList  用户Id列表
     * @param messageType 消息类型
     * @param messageMap  消息体数据集合
     * @param robotCode    机器人编码
     */
    public BatchSendMsgResultDTO sendBatchMessage(String accessToken, String robotCode,
                                             List<String> userIdList, String messageType, Map<String, String> messageMap) throws Exception {
        // Client creation sits outside the try block, so a failure there propagates to the caller
        // instead of becoming a failed result.
        Client client = createClient();
        BatchSendOTOHeaders batchSendOTOHeaders = new BatchSendOTOHeaders();
        // The access token travels in the request headers rather than in the Client config.
        batchSendOTOHeaders.xAcsDingtalkAccessToken = accessToken;
        // The message parameters are sent as a JSON string, for example a map with content "hi"
        // becomes {"content":"hi"}.
        BatchSendOTORequest batchSendOTORequest = new BatchSendOTORequest()
                .setRobotCode(robotCode)
                .setUserIds(userIdList)
                .setMsgKey(messageType)
                .setMsgParam(JSON.toJSONString(messageMap));
        String errorMsg = "";
        try {
            BatchSendOTOResponse response = client.batchSendOTOWithOptions(batchSendOTORequest, batchSendOTOHeaders, new RuntimeOptions());
            // Success carries DingTalk's list of invalid staff ids, so a batch where some
            // recipients were rejected still counts as a success.
            return BatchSendMsgResultDTO.success(response.getBody().getInvalidStaffIdList());
        } catch (TeaException err) {
            errorMsg = err.message;
            log.error("DingTalkRobotService.sendMessage.Code={},ErrorMsg={}", err.getCode(), err.getMessage());
        } catch (Exception e) {
            // Any other exception is wrapped in a TeaException so it can be logged and reported in
            // the same way as a service error.
            TeaException err = new TeaException(e.getMessage(), e);
            errorMsg = err.message;
            log.error("DingTalkRobotService.sendMessage.Code={},ErrorMsg={}", err.getCode(), err.getMessage());
        }
        // Reached only after one of the catch blocks ran; errorMsg then holds the caught message.
        return BatchSendMsgResultDTO.fail(errorMsg);
    }

    /**
     * 机器人向钉钉发送markdown格式群聊消息
     *
     * @param title               通知标题
     * @param markdownContent     消息内容
     * @param robotAccessToken    机器人webhook token
     */
    public BatchSendMsgResultDTO sendRobotGroupMarkdownMessage(String title, String markdownContent, String robotAccessToken) {
        try {
            // Group messages go to the webhook endpoint, with the robot's webhook token used as
            // the execute token.
            DingTalkClient client = dingTalkClientBuilder.buildDingTalkClient("https://oapi.dingtalk.com/robot/send");
            OapiRobotSendRequest req = new OapiRobotSendRequest();
            req.setMsgtype("markdown");
            OapiRobotSendRequest.Markdown markdownInfo = new OapiRobotSendRequest.Markdown();
            markdownInfo.setText(markdownContent);
            markdownInfo.setTitle(title);
            req.setMarkdown(markdownInfo);
            OapiRobotSendResponse rsp = client.execute(req, robotAccessToken);
            // The raw response body is logged only when debug logging is enabled.
            if (log.isDebugEnabled()) {
                log.debug("SendRobotGroupMarkdownMessage.Response={}", rsp.getBody());
            }
            if (rsp.isSuccess()) {
                return BatchSendMsgResultDTO.success();
            }
            return BatchSendMsgResultDTO.fail(rsp.getErrmsg());
        } catch (ApiException ex) {
            log.error("SendRobotGroupMarkdownMessage.Exception", ex);
            return BatchSendMsgResultDTO.fail(ex.getMessage());
        }
    }

    /**
     * 发送带跳转按钮的群聊ActionCard类型消息
     *
     * @param robotAccessToken    机器人webhook token
     * @param title               通知标题
     * @param markdownContent     消息内容
     * @param buttonTitle         跳转按钮标题
     * @param buttonUrl           跳转链接
     * @param atUserMobileList    @人的手机号列表
     */
    public BatchSendMsgResultDTO sendRobotGroupActionCardMessage(String robotAccessToken, String title,
                                                    String markdownContent, List<String> atUserMobileList, String buttonTitle, String buttonUrl) {
        try {
            DingTalkClient client = dingTalkClientBuilder.buildDingTalkClient("https://oapi.dingtalk.com/robot/send");
            OapiRobotSendRequest req = new OapiRobotSendRequest();
            req.setMsgtype("actionCard");
            OapiRobotSendRequest.Actioncard actioncard = new OapiRobotSendRequest.Actioncard();
            actioncard.setText(markdownContent);
            actioncard.setTitle(title);

            // The action card carries exactly one button, built from buttonTitle and buttonUrl.
            List<OapiRobotSendRequest.Btns> btns = new ArrayList<>();
            OapiRobotSendRequest.Btns btnF1 = new OapiRobotSendRequest.Btns();
            btnF1.setTitle(buttonTitle);
            btnF1.setActionURL(buttonUrl);
            btns.add(btnF1);

            actioncard.setBtns(btns);
            req.setActionCard(actioncard);

            OapiRobotSendRequest.At atMobile = new OapiRobotSendRequest.At();
            // The @ list is always attached, taking whatever list of mobile numbers the caller
            // passed.
            atMobile.setAtMobiles(atUserMobileList);
            req.setAt(atMobile);

            OapiRobotSendResponse rsp = client.execute(req, robotAccessToken);
            if (log.isDebugEnabled()) {
                log.debug("SendRobotGroupMarkdownMessage.Response={}", rsp.getBody());
            }
            // Success is returned without a payload, unlike the batch route, which reports invalid
            // staff ids.
            if (rsp.isSuccess()) {
                return BatchSendMsgResultDTO.success();
            }
            return BatchSendMsgResultDTO.fail(rsp.getErrmsg());
        } catch (ApiException ex) {
            log.error("SendRobotGroupMarkdownMessage.Exception", ex);
            return BatchSendMsgResultDTO.fail(ex.getMessage());
        }
    }
}
