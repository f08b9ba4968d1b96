package com.valsalin.framework.web.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description: 参数检查过滤的url
 */
@Component
@ConfigurationProperties(prefix = "valsalin.framework.web.parameter")
@Data
public class ParameterCheckConfig {

    /**
     * 需要参数检查的url列表
     */
    private List<String> urls = new ArrayList<>(List.of("/*"));

}
