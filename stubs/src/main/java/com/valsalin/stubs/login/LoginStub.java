/*
 * Stand-in for the login service of the platform (not part of this framework): it signs a JWT with the
 * claim userName and writes the login entry that 004_auth reads from Redis.
 */
package com.valsalin.stubs.login;

import com.alibaba.fastjson.JSONObject;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.redis.RedisHelper;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.util.Map;
import java.util.UUID;

@RestController
public class LoginStub {

    private static final Algorithm ALGORITHM = Algorithm.HMAC256("login-stub-secret");

    /**
     * Logs a user in: loginJson holds userName, loginSystem and any login fields; returns the token.
     */
    public String login(JSONObject loginJson) {
        String userName = loginJson.getString("userName");
        String loginSystem = loginJson.getString("loginSystem");
        String token = JWT.create().withClaim("userName", userName).withJWTId(UUID.randomUUID().toString()).sign(ALGORITHM);
        JSONObject entry = new JSONObject(loginJson);
        entry.put("token", token);
        RedisHelper.getSpringSerializeRedisTemplate().opsForValue()
                .set("valsalin:login:user_name:" + loginSystem + ":" + userName, entry.toJSONString());
        return token;
    }

    @PostMapping("/stub/login")
    public ApiResponse<JSONObject> login(@RequestBody Map<String, Object> body) {
        JSONObject content = new JSONObject();
        content.put("token", login(new JSONObject(body)));
        return ApiResponse.success(content);
    }
}
