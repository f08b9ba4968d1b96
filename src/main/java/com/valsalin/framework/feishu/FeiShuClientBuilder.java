/*
 * Builds a new Lark SDK client on every call from the injected configuration, using the app id and
 * secret as credentials, the configured timeout in seconds and the configured open-platform base
 * URL.
 */
package com.valsalin.framework.feishu;

import com.lark.oapi.Client;
import com.valsalin.framework.feishu.config.FeiShuConfiguration;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * @description: 飞书客户端生成器
 */
@Component
@RequiredArgsConstructor
public class FeiShuClientBuilder {

    /**
     * 飞书配置信息，用于获取AppId、AppSecret等信息
     */
    private final FeiShuConfiguration feiShuConfiguration;

    /**
     * 根据Config构建新的飞书客户端
     *
     * @return 获取飞书客户端
     */
    public Client buildFeiShuClient() {
        // No client is cached, so each call returns a fresh instance; the default timeOut of 120
        // gives a two-minute request timeout.
        return Client.newBuilder(feiShuConfiguration.getAppId(), feiShuConfiguration.getAppSecret())
                .requestTimeout(feiShuConfiguration.getTimeOut(), TimeUnit.SECONDS)
                .openBaseUrl(feiShuConfiguration.getOpenBaseUrl())
                .build();
    }
}
