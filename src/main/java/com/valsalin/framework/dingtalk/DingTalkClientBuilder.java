/*
 * Builds DingTalk SDK clients from the injected configuration and keeps them for reuse. Legacy
 * clients are made per method URL, with the public oapi host swapped for the configured base URL,
 * and cached under the unswapped URL. The OAuth2 client is built once from buildTeaConfig and then
 * reused.
 */
package com.valsalin.framework.dingtalk;

import com.aliyun.dingtalkoauth2_1_0.Client;
import com.aliyun.teaopenapi.models.Config;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.valsalin.framework.dingtalk.config.DingTalkConfiguration;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DingTalkClientBuilder {

    private final DingTalkConfiguration dingTalkConfig;

    /**
     * Keyed by the URL exactly as callers pass it, before host replacement; only the synchronized
     * builder reads or writes it.
     */
    private final Map<String, DingTalkClient> cachedDingTalkClientList = new HashMap<>();

    private Client dingTalkAuthClient;

    public synchronized DingTalkClient buildDingTalkClient(String methodUrl) {
        DingTalkClient result = null;
        if (cachedDingTalkClientList.containsKey(methodUrl)) {
            result = cachedDingTalkClientList.getOrDefault(methodUrl, null);
        }
        if (result == null) {
            result = new DefaultDingTalkClient(StringUtils.replaceOnce(methodUrl, "https://oapi.dingtalk.com", dingTalkConfig.getOapiBaseUrl()));
            cachedDingTalkClientList.put(methodUrl, result);
        }
        return result;
    }

    public Client buildDingTalkAuthClient() throws Exception {
        // Created on first call with the configured protocol, endpoint and region "central", then
        // returned as is on every later call.
        if (this.dingTalkAuthClient == null) {
            dingTalkAuthClient = new Client(buildTeaConfig());
        }
        return dingTalkAuthClient;
    }

    public Config buildTeaConfig() {
        Config config = new Config();
        config.protocol = dingTalkConfig.getApiProtocol();
        config.endpoint = dingTalkConfig.getApiEndpoint();
        config.regionId = "central";
        return config;
    }
 }
