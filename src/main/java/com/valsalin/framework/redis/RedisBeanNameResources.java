/*
 * Holds the bean names of the Redis templates that RedisHelper looks up. Master templates have
 * fixed names. A slaver template's name is its prefix plus the slaver name, so the prefix
 * strRedisSlaverTemplate_ with the name report gives strRedisSlaverTemplate_report.
 */
package com.valsalin.framework.redis;

/**
 * 所有reidsTemplate的名称，集中化管理
 */
public final class RedisBeanNameResources {

    /**
     * redis 默认主库数据源
     */
    public static final String MASTER_STR_REDIS_TEMPLATE_BEAN_NAME = "strRedisTemplate";


    /**
     * 发生slaverredisTemplate bean名称的前缀
     */
    public static final String SLAVER_STR_REDIS_TEMPLATE_BEAN_NAME_PREFIX = "strRedisSlaverTemplate_";


    /**
     * spring 序列化 默认主库数据源
     */
    public static final String MASTER_SPRING_SERIALIZE_REDIS_TEMPLATE_BEAN_NAME = "springObjRedisTemplate";


    /**
     * spring 序列化从库数据源
     */
    public static final String SLAVER_SPRING_SERIALIZE_REDIS_REDIS_TEMPLATE_BEAN_NAME_PREFIX = "springObjRedisSlaverTemplate_";


    private RedisBeanNameResources() {
        //淘汰掉类对象创建
    }

}
