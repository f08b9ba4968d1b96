/*
 * Builds the Aliyun ONS API client from MqConfig credentials and the endpoint held in
 * AliyunRocketMqSdkConfig, then returns that same instance on later calls.
 */
package com.valsalin.framework.mq.impl.aliyun;

import com.aliyun.ons20190214.Client;
import com.aliyun.teaopenapi.models.Config;
import com.valsalin.framework.mq.config.MqConfig;
import com.valsalin.framework.mq.impl.aliyun.config.AliyunRocketMqSdkConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AliyunRockMqClientBuilder {

    private final MqConfig mqConfig;

    private final AliyunRocketMqSdkConfig sdkConfig;

    private Client onsClient;

    @Autowired
    public AliyunRockMqClientBuilder(MqConfig mqConfig, AliyunRocketMqSdkConfig sdkConfig) {
        this.mqConfig = mqConfig;
        this.sdkConfig = sdkConfig;
    }

    /**
     * Creates the client lazily; if construction throws, onsClient stays null and the next call
     * tries again, but after a success, later configuration changes are not picked up.
     */
    public Client buildOnsClient() throws Exception {
        // 初始化Client,固定写法
        if (onsClient == null) {
            Config config = new Config()
                    // 您的AccessKey ID
                    .setAccessKeyId(mqConfig.getAccessKey())
                    // 您的AccessKey Secret
                    .setAccessKeySecret(mqConfig.getSecretKey());
            // 访问的域名
            config.endpoint = sdkConfig.getRegionId();

            onsClient = new Client(config);
        }
        return onsClient;
    }
}
