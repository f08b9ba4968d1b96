/*
 * Looks up a logged-in user's session record in Redis by token and login source and returns it as
 * a parsed JSON object, returning null for blank input, an empty key, a missing value or any
 * failure.
 */
package com.valsalin.framework.auth.repository;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.auth.AuthRedisKeyBuilder;
import com.valsalin.framework.redis.RedisHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class UserAuthRedisRepositoryImpl {


    private static final Logger log = LoggerFactory.getLogger(UserAuthRedisRepositoryImpl.class);


    public JSONObject getLoginUserInfo(String token, String loginFrom) {
        try {
            // Both values are needed to build the Redis key, so a blank one ends the lookup early.
            if (StringUtils.isBlank(token) || StringUtils.isBlank(loginFrom)) {
                return null;
            }
            //构建Redis的Key值
            String userRedisKey = AuthRedisKeyBuilder.buildUserTokenRedisKey(token, loginFrom);
            if (StringUtils.isEmpty(userRedisKey)) {
                //Redis的key为空的时候直接返回null
                return null;
            }
            //获取Spring序列化的RedisTemplate
            RedisTemplate<String, Object> redisTemplate = RedisHelper.getSpringSerializeRedisTemplate();
            // String.valueOf turns a missing entry into the text "null", which the next check
            // treats as absent.
            String userValue = String.valueOf(redisTemplate.opsForValue().get(userRedisKey));
            if (StringUtils.isEmpty(userValue) || StringUtils.equalsIgnoreCase("null", userValue)) {
                return null;
            }
            JSONObject result = JSON.parseObject(userValue);
            if (result != null) {
                return result;
            }
            return null;
        } catch (Exception ex) {
            // Any exception, including Redis errors or unparseable text, is logged and returned as
            // null, so callers cannot tell a failure from a missing session.
            log.error("UserAuthRedisRepositoryImpl.getYmzLoginUserInfoByUserName", ex);
            return null;
        }
    }

}
