/*
 * Supplies the two DingTalk tokens the other services need: an app access token read through a
 * Redis cache, and a robot group token read from configuration. On a cache miss the app token is
 * fetched through the DingTalk OAuth2 client using the configured app key and secret. It is then
 * stored in Redis under one fixed key, so every caller sharing that Redis reuses it until the
 * entry expires.
 */
package com.valsalin.framework.dingtalk.service;

import com.aliyun.dingtalkoauth2_1_0.Client;
import com.aliyun.dingtalkoauth2_1_0.models.GetAccessTokenRequest;
import com.aliyun.dingtalkoauth2_1_0.models.GetAccessTokenResponse;
import com.valsalin.framework.dingtalk.DingTalkClientBuilder;
import com.valsalin.framework.dingtalk.config.DingTalkConfiguration;
import com.valsalin.framework.dingtalk.redis.DingTalkRedisKeyBuilder;
import com.valsalin.framework.redis.RedisHelper;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 获取钉钉TOKEN <br>
 */
@Component
public class DingTalkAccessTokenService {
    private static final Logger log = LoggerFactory.getLogger(DingTalkAccessTokenService.class);


    private final DingTalkConfiguration dingTalkConfig;
    private final DingTalkClientBuilder dingTalkClientBuilder;

    /**
     * Redis中AccessToken的有效时长（秒）
     */
    private static final Long ACCESS_TOKEN_REDIS_TIMEOUT = 5400L;

    /**
     * Instantiates a new ding talk access token service.
     * @param dingTalkConfig      the dingTalkConfig config
     * @param dingTalkClientBuilder the dingTalk client builder
     */
    @Autowired
    public DingTalkAccessTokenService(DingTalkConfiguration dingTalkConfig, DingTalkClientBuilder dingTalkClientBuilder) {
        this.dingTalkConfig = dingTalkConfig;
        this.dingTalkClientBuilder = dingTalkClientBuilder;
    }


    /**
     * Reads through the cache. A missing or empty Redis value triggers a remote fetch. A non-empty
     * value is returned as it is, with no check of its age beyond the Redis expiry.
     */
    public String selectDingTalkAccessToken() throws Exception {
        //获取Access Token的TOKEN
        final String accessTokenRedisKey = DingTalkRedisKeyBuilder.buildAccessTokenKey();
        //从Redis获取钉钉TOKEN;
        String accessToken = RedisHelper.getRedisTemplate().opsForValue().get(accessTokenRedisKey);
        //当REDIS中无法获取到Token，再从网络上获取Token；
        if (StringUtils.isEmpty(accessToken)){
            Client dingTalkClient = dingTalkClientBuilder.buildDingTalkAuthClient();
            GetAccessTokenRequest getAccessTokenRequest = new GetAccessTokenRequest();
            getAccessTokenRequest.setAppKey(dingTalkConfig.getAppKey());
            getAccessTokenRequest.setAppSecret(dingTalkConfig.getAppSecret());
            GetAccessTokenResponse response = dingTalkClient.getAccessToken(getAccessTokenRequest);
            // With no response body nothing is written to Redis and null is returned, so the next
            // call asks the server again.
            if (response.getBody() != null){
                accessToken = response.getBody().getAccessToken();
                if (log.isDebugEnabled()){
                    // The server's expireIn is only logged. The Redis entry always lives a fixed
                    // 5400 seconds (90 minutes), whatever the server reports.
                    log.debug("GetAccessToken.From.Server.DingTalk.ExpireIn={}",response.getBody().getExpireIn());
                }
                //REDIS中缓存AccessToken
                RedisHelper.getRedisTemplate().opsForValue().set(accessTokenRedisKey,accessToken,ACCESS_TOKEN_REDIS_TIMEOUT,TimeUnit.SECONDS);
            }
        }
        else{
            if (log.isDebugEnabled()){
                log.debug("GetAccessToken.From.Redis");
            }
        }
        return accessToken;
    }


    /**
     * This token is neither cached nor fetched remotely; each call reads it straight from
     * configuration.
     */
    public String selectDingTalkRobotAccessToken(){
        return dingTalkConfig.getRobotGroupAccessToken();
    }
}
