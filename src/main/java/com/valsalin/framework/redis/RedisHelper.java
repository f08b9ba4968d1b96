/*
 * Looks up RedisTemplate beans in the Spring context through ApplicationContextHelper, using names
 * from RedisBeanNameResources. There are two families, string-valued templates and
 * Spring-serialized object templates, and each has a master bean and named slaver beans. A null or
 * empty slaver name falls back to the master. If a slaver lookup throws
 * NoSuchBeanDefinitionException, it becomes a RedisConfigException that carries the slaver name.
 */
package com.valsalin.framework.redis;

import com.valsalin.framework.redis.exception.RedisConfigException;
import com.valsalin.framework.util.ApplicationContextHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 操作redis对象
 */
@Component
public final class RedisHelper {

    private RedisHelper() {
        //淘汰掉类对象创建
    }

    /**
     * The casts are unchecked, so the bean's real generic key and value types are not verified
     * here.
     */
    public static RedisTemplate<String, String> getRedisTemplate() {
        return (RedisTemplate<String, String>) ApplicationContextHelper.getBean(RedisBeanNameResources.MASTER_STR_REDIS_TEMPLATE_BEAN_NAME);
    }

    public static RedisTemplate<String, Object> getSpringSerializeRedisTemplate() {
        return (RedisTemplate<String, Object>) ApplicationContextHelper.getBean(RedisBeanNameResources.MASTER_SPRING_SERIALIZE_REDIS_TEMPLATE_BEAN_NAME);
    }


    /**
     * 根据指定的数据源key获取对应redisTemplate 如果key为空则使用默认主数据源
     */
    public static RedisTemplate<String, String> getRedisTemplate(String slaverName) {
        try {
            if (StringUtils.isEmpty(slaverName)) {
                return getRedisTemplate();
            }
            // The slaver name is appended to the prefix, so report looks up the bean
            // strRedisSlaverTemplate_report.
            String beanName = RedisBeanNameResources.SLAVER_STR_REDIS_TEMPLATE_BEAN_NAME_PREFIX + slaverName;
            return (RedisTemplate<String, String>) ApplicationContextHelper.getBean(beanName);
        } catch (NoSuchBeanDefinitionException ex) {
            throw new RedisConfigException("Please.Check.Redis.Config;Cannot.Get.RedisTemplate.Name=" + slaverName);
        }
    }

    public static RedisTemplate<String, Object> getSpringSerializeRedisTemplate(String slaverName) {
        try {
            if (StringUtils.isEmpty(slaverName)) {
                return getSpringSerializeRedisTemplate();
            }
            // Same naming rule as the string family, using the spring-serialize prefix.
            String beanName = RedisBeanNameResources.SLAVER_SPRING_SERIALIZE_REDIS_REDIS_TEMPLATE_BEAN_NAME_PREFIX + slaverName;
            return (RedisTemplate<String, Object>) ApplicationContextHelper.getBean(beanName);
        } catch (NoSuchBeanDefinitionException ex) {
            throw new RedisConfigException("Please.Check.Redis.Config;Cannot.Get.SpringSerializeRedisTemplate.Name=" + slaverName);
        }
    }


}
