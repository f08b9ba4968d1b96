package com.valsalin.framework.web.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description: gzip压缩过滤的url
 */
@Component
@ConfigurationProperties(prefix = "valsalin.framework.web.gzip")
@Data
public class GzipConfig {

    /**
     * 需要gzip压缩的url列表
     */
    private List<String> urls = new ArrayList<>(List.of("/*"));

}
