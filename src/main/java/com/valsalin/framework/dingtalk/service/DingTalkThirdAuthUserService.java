/*
 * Exchanges a DingTalk login auth code for the user's unionId in two remote calls. The app key and
 * secret obtain a user access token through the OAuth client, then that token is sent to the
 * contact API to read the current user. Both clients come from DingTalkClientBuilder, so network
 * or API errors reach the caller as exceptions.
 */
package com.valsalin.framework.dingtalk.service;

import com.aliyun.dingtalkcontact_1_0.models.GetUserHeaders;
import com.aliyun.dingtalkoauth2_1_0.models.GetUserTokenRequest;
import com.aliyun.dingtalkoauth2_1_0.models.GetUserTokenResponse;
import com.aliyun.teautil.models.RuntimeOptions;
import com.valsalin.framework.dingtalk.DingTalkClientBuilder;
import com.valsalin.framework.dingtalk.config.DingTalkConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 钉钉第三方授权登录：免登授权码换取用户的unionId
 */
@Component
public class DingTalkThirdAuthUserService {

    private final DingTalkConfiguration dingTalkConfig;
    private final DingTalkClientBuilder dingTalkClientBuilder;

    @Autowired
    public DingTalkThirdAuthUserService(DingTalkConfiguration dingTalkConfig, DingTalkClientBuilder dingTalkClientBuilder) {
        this.dingTalkConfig = dingTalkConfig;
        this.dingTalkClientBuilder = dingTalkClientBuilder;
    }

    /**
     * 根据授权码获取用户的unionId（不使用应用AccessToken）
     *
     * @param authCode 授权码
     * @return unionId
     */
    public String getUnionIdByAuthCode(String authCode) throws Exception {
        // The app's own key and secret act as client credentials in an authorization_code grant.
        GetUserTokenRequest getUserTokenRequest = new GetUserTokenRequest()
                .setClientId(dingTalkConfig.getAppKey())
                .setClientSecret(dingTalkConfig.getAppSecret())
                .setCode(authCode)
                .setGrantType("authorization_code");
        GetUserTokenResponse tokenResponse = dingTalkClientBuilder.buildDingTalkAuthClient().getUserToken(getUserTokenRequest);

        // A new contact client is built on every call.
        com.aliyun.dingtalkcontact_1_0.Client contactClient = new com.aliyun.dingtalkcontact_1_0.Client(dingTalkClientBuilder.buildTeaConfig());
        GetUserHeaders getUserHeaders = new GetUserHeaders();
        getUserHeaders.xAcsDingtalkAccessToken = tokenResponse.getBody().getAccessToken();
        // "me" names the user who owns the access token, so the unionId returned is the logged-in
        // user's.
        return contactClient.getUserWithOptions("me", getUserHeaders, new RuntimeOptions()).getBody().getUnionId();
    }
}
