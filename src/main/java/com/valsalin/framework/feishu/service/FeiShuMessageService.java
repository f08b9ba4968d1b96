/*
 * Sends a plain-text message to one user through the Feishu IM API, using a client from the
 * injected builder on each call. The receiver is addressed by open id and the new message id is
 * returned. An unsuccessful response is logged and gives null, while client exceptions propagate.
 */
package com.valsalin.framework.feishu.service;

import com.alibaba.fastjson.JSONObject;
import com.lark.oapi.Client;
import com.lark.oapi.service.im.v1.model.CreateMessageReq;
import com.lark.oapi.service.im.v1.model.CreateMessageReqBody;
import com.lark.oapi.service.im.v1.model.CreateMessageResp;
import com.valsalin.framework.feishu.FeiShuClientBuilder;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class FeiShuMessageService {
    private final FeiShuClientBuilder feiShuClientBuilder;

    public String sendMessage(String receiverOpenId, String message) throws Exception {
        Client client = feiShuClientBuilder.buildFeiShuClient();
        // The content field takes a JSON string, so a message hi is sent as {"text":"hi"}, with
        // fastjson escaping any quotes and newlines.
        JSONObject jsonContent = new JSONObject();
        jsonContent.put("text", message);

        CreateMessageReq req = CreateMessageReq.newBuilder().receiveIdType("open_id")
                .createMessageReqBody(CreateMessageReqBody.newBuilder()
                        .receiveId(receiverOpenId)
                        .msgType("text")
                        .content(jsonContent.toJSONString())
                        .build()).build();
        CreateMessageResp resp = client.im().message().create(req);
        if (!resp.success()) {
            log.error("sendMessage.Error.Code={};Msg={};RequestId={}", resp.getCode(), resp.getMsg(), resp.getRequestId());
            return null;
        }
        return resp.getData().getMessageId();
    }
}
