/*
 * Sets up Spring MVC so that JSON bodies are handled by the injected fastjson converter, and gives
 * Feign clients an encoder and decoder built on a fastjson converter too. During converter setup,
 * string converters switch to UTF-8, Jackson converters are removed, and the fastjson converter is
 * appended to the end of the list. The injected parameter-check interceptor is registered with no
 * path patterns, so MVC runs it for every mapped request. MVC uses the autowired field, while the
 * Feign beans take their converter as a bean method parameter.
 */
package com.valsalin.framework.web.config;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.valsalin.framework.web.parameter.ParameterCheckWebInterceptor;

import feign.codec.Decoder;
import feign.codec.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@EnableWebMvc
@Configuration
@Slf4j
public class WebConfig implements WebMvcConfigurer {

    /**
     * This field is read only in extendMessageConverters; the Feign beans receive their converter
     * as a method parameter instead.
     */
    @Autowired
    private FastJsonHttpMessageConverter fastJsonHttpMessageConverter;

    @Autowired
    public ParameterCheckWebInterceptor parameterCheckWebInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No include or exclude patterns are given, so this interceptor is not limited to
        // particular paths.
        registry.addInterceptor(parameterCheckWebInterceptor);
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {

        /**
         * 字符串转换器使用UTF-8，移除Jackson转换器，统一用fastjson的规则解析json
         */
        for (Iterator<HttpMessageConverter<?>> iterator = converters.iterator(); iterator.hasNext(); ) {
            HttpMessageConverter<?> converter = iterator.next();
            log.info("HttpMessageConverter.Class={}", converter.getClass());
            if (converter instanceof StringHttpMessageConverter) {
                ((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8);
            }
            // Dropping Jackson leaves JSON to fastjson; otherwise Jackson, sitting earlier in the
            // list, would be picked before the appended fastjson converter.
            if (converter instanceof MappingJackson2HttpMessageConverter) {
                // Removal goes through the iterator. Calling converters.remove inside this loop
                // would throw ConcurrentModificationException.
                iterator.remove();
            }
        }

        // The hash code lets the logs show which converter instance MVC received.
        log.info("WebConfig.extendMessageConverters.hashCode={}",fastJsonHttpMessageConverter.hashCode());
        //添加FastJson消息转换器
        converters.add(fastJsonHttpMessageConverter);

    }

    @Bean
    public Encoder feignEncoder(FastJsonHttpMessageConverter converter) {
        // Feign encoding uses only the fastjson converter, not the MVC converter list.
        return new SpringEncoder(feignHttpMessageConverter(converter));
    }

    @Bean
    public Decoder feignDecoder(FastJsonHttpMessageConverter converter) {
        // Decoding uses the same single converter, so Feign requests and responses follow the same
        // fastjson rules.
        return new SpringDecoder(feignHttpMessageConverter(converter));
    }

    /**
     * 使用FastJson作为Feign的消息转换器
     * @param converter FastJson
     * @return  Feign使用的消息转换器
     */
    private ObjectFactory<HttpMessageConverters> feignHttpMessageConverter(FastJsonHttpMessageConverter converter) {
        // Built once per call of this method. The factory then returns that same instance on every
        // get.
        final HttpMessageConverters httpMessageConverters = new HttpMessageConverters(converter);
        return () -> httpMessageConverters;
    }


}
