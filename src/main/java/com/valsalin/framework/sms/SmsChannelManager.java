/*
 * Keeps a registry of SMS clients keyed by channel code and picks the one matching the configured
 * channel, case-insensitively. Clients are added during startup through addSmsClient; when no code
 * matches, lookups fall back to the injected Ali client.
 */
package com.valsalin.framework.sms;

import com.valsalin.framework.sms.ali.AliSmsClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmsChannelManager {

    private static final Logger log = LoggerFactory.getLogger(SmsChannelManager.class);

    @Autowired
    private SmsConfig smsConfig;

    /**
     * Filled only through addSmsClient; getSmsClientMap returns this same map, not a copy.
     */
    private final Map<String, ISmsClient> smsClientMap = new HashMap<>(8);

    public void addSmsClient(String name,ISmsClient smsClient){
        // Registering a second client under an existing name aborts instead of replacing the
        // first.
        if(smsClientMap.containsKey(name)){
            throw new RuntimeException("SmsClient.Bean.Exist.Name="+name);
        }
        smsClientMap.put(name,smsClient);

        if (log.isInfoEnabled()){
            log.info("SmsChannelManager.addSmsClient.Name={},Class={}",name,smsClient.getClass());
        }
    }

    // 阿里短信
    @Autowired
    private AliSmsClient defaultSmsClient;

    public ISmsClient getCurrentSmsClient() {
        // For example, channelCode "ALI-CLOUD" matches key "ali-cloud". A null or unknown code
        // matches nothing, so the default client is returned.
        for (String code:smsClientMap.keySet()) {
            if(StringUtils.equalsIgnoreCase(code,smsConfig.getChannelCode())){
                return smsClientMap.get(code);
            }
        }
        return defaultSmsClient;
    }

    public Map<String, ISmsClient> getSmsClientMap() {
        return smsClientMap;
    }

}
