/*
 * Builds the Redis key for a logged-in user by reading the user name from the token's userName
 * claim and prefixing it with the login source.
 */
package com.valsalin.framework.auth;

import org.apache.commons.lang3.StringUtils;

/**
 * redis相关key
 */
public final class AuthRedisKeyBuilder {

    private AuthRedisKeyBuilder() {

    }


    /**
     * 根据当前token获取当前用户在redis中的key
     * @param token
     * @param loginFrom
     * @return
     */
    public static String buildUserTokenRedisKey(String token,String loginFrom) {
        String userName = JwtAuthHelper.getUserName(token);
        // A token that yields no user name gives no key at all. Example: source pc with user ann
        // gives valsalin:login:user_name:pc:ann.
        if (StringUtils.isEmpty(userName)) {
            return null;
        }
        StringBuilder redisKey = new StringBuilder("valsalin:login:user_name:");
        redisKey.append(loginFrom).append(":").append(userName);
        return redisKey.toString();
    }
}
