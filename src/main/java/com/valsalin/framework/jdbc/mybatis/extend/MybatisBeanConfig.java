package com.valsalin.framework.jdbc.mybatis.extend;

import java.util.Properties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active unless valsalin.mybatis.extend.enabled is set to something other than true. A missing
 * property counts as enabled.
 */
@Configuration
@ConditionalOnProperty(name = "valsalin.mybatis.extend.enabled", matchIfMissing = true, havingValue = "true")
public class MybatisBeanConfig {

    /**
     * Mybatis 插件对象设置
     *
     * @return the object
     */
    @Bean
    public CustomMybatisInterceptor mybatisInterceptor() {
        CustomMybatisInterceptor interceptor = new CustomMybatisInterceptor();
        Properties properties = new Properties();
        // The properties are empty, and setProperties ignores them anyway.
        interceptor.setProperties(properties);
        return interceptor;
    }
}
