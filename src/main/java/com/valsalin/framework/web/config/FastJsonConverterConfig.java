/*
 * Defines one fastjson HTTP message converter bean that reads and writes only application/json and
 * uses UTF-8; other media types are left to other converters.
 */
package com.valsalin.framework.web.config;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;

/**
 * @description: fastjson消息转换器，供WebConfig与Feign编解码使用
 */
@Configuration
public class FastJsonConverterConfig {

    @Bean
    public FastJsonHttpMessageConverter fastJsonHttpMessageConverter() {
        FastJsonHttpMessageConverter converter = new FastJsonHttpMessageConverter();
        converter.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON));
        // Used when the content type names no charset.
        converter.setDefaultCharset(StandardCharsets.UTF_8);
        return converter;
    }
}
