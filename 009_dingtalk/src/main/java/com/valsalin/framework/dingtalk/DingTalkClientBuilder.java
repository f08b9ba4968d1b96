package com.valsalin.framework.dingtalk;

import com.aliyun.dingtalkoauth2_1_0.Client;
import com.aliyun.teaopenapi.models.Config;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DingTalkClientBuilder {

    /**
     * Holds one client per method URL, created on first request and reused for every later call
     * with that URL for the life of this bean.
     */
    private final Map<String, DingTalkClient> cachedDingTalkClientList = new HashMap<>();

    private Client dingTalkAuthClient;

    public DingTalkClient buildDingTalkClient(String methodUrl) {
        DingTalkClient result = null;
        if (cachedDingTalkClientList.containsKey(methodUrl)) {
            result = cachedDingTalkClientList.getOrDefault(methodUrl, null);
        }
        if (result == null) {
            result = new DefaultDingTalkClient(methodUrl);
            cachedDingTalkClientList.put(methodUrl, result);
        }
        return result;
    }

    public Client buildDingTalkAuthClient() throws Exception {
        // Created on first call with HTTPS and region "central", then returned as is on every
        // later call.
        if (this.dingTalkAuthClient == null) {
            Config config = new Config();
            config.protocol = "https";
            config.regionId = "central";
            dingTalkAuthClient = new Client(config);
        }
        return dingTalkAuthClient;
    }
 }
