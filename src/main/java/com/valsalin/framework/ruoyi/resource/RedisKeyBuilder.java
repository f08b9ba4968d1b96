package com.valsalin.framework.ruoyi.resource;

public class RedisKeyBuilder {
    private static String REDIS_KEY_PREFIX = "valsalin:ruoyi";

    /**
     * For user 42 this gives "valsalin:ruoyi:access_token:42"; a null id gives
     * "...:access_token:null".
     */
    public static String buildAccessTokenRedisKey(String createUserId) {
        return REDIS_KEY_PREFIX + ":access_token:" + createUserId;
    }
}
