/*
 * Integration tests for GateWayWebAuthService. Servlet-side lookups are tested over real HTTP and
 * with mock requests bound to RequestContextHolder. Gateway-side checks are tested on
 * MockServerHttpRequest objects. Tokens come from LoginStub. The bound request is reset after each
 * test so it cannot carry into the next one on the same thread.
 */
package com.valsalin.base.auth;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginFrom;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.util.SignUtil;
import com.valsalin.stubs.login.LoginStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.client.RestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.*;

class GateWayWebAuthTest extends BaseTest {

    @Autowired
    GateWayWebAuthService authService;
    @Autowired
    LoginStub loginStub;
    @Value("${server.port}")
    int port;

    @AfterEach
    void clearRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Logs in with id 11 and userId 12 and returns the issued token. The tests read back 11 for an
     * xqy_dms login and 12 for a mall login, which shows which field each system uses as the user
     * id.
     */
    private String login(String userName, String loginSystem) {
        JSONObject login = new JSONObject();
        login.put("userName", userName);
        login.put("loginSystem", loginSystem);
        login.put("id", 11L);
        login.put("userId", 12L);
        login.put("deptId", "3");
        return loginStub.login(login);
    }

    /** 004-a: token + loginSystem headers over HTTP, servlet form and filter form. */
    @Test
    void job004aLoginUserOverHttp() {
        String token = login("http-user", "xqy_dms");
        HttpHeaders headers = new HttpHeaders();
        headers.add("token", token);
        headers.add("loginSystem", "xqy_dms");
        // A real HTTP call to the running server. The port comes from server.port because BaseTest
        // starts on the defined port.
        String who = new RestTemplate().exchange("http://127.0.0.1:" + port + "/base-test/auth/who", HttpMethod.GET,
                new HttpEntity<>(headers), String.class).getBody();
        // Both lookups found the user. For xqy_dms the user id shown is the id field, 11.
        assertEquals("http-user/11|http-user", who);

        // Logging the same user in again issues a new token, and that new token is accepted.
        headers.set("token", login("http-user", "xqy_dms"));
        String stale = new RestTemplate().exchange("http://127.0.0.1:" + port + "/base-test/auth/who", HttpMethod.GET,
                new HttpEntity<>(headers), String.class).getBody();
        assertEquals("http-user/11|http-user", stale);
        headers.set("token", token);
        // The first token, replaced by the later login, now gives "none" on both sides.
        assertEquals("none|none", new RestTemplate().exchange("http://127.0.0.1:" + port + "/base-test/auth/who",
                HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody(), "a replaced token is refused");
    }

    /** 004-a: mall systems take userId, the loginSystem header is matched by code in any case, anonymous mall user. */
    @Test
    void loginSystemRulesAndAnonymousMallUser() {
        String token = login("mall-user", "XQY_MALL_PC");
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Here the token is sent as a request parameter instead of a header, and it still
        // resolves.
        request.addParameter("token", token);
        request.addHeader("loginSystem", "XQY_MALL_PC");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        LoginUserInfo user = authService.getCurrentLoginUserInfo();
        assertEquals(12L, user.getUserId());
        // The upper-case header value still maps to LoginFrom.xqy_mall_pc. The user id is the
        // userId field, 12.
        assertEquals(LoginFrom.xqy_mall_pc, user.getLoginFrom());

        // Stores the default mall user under the key this test expects anonymous mall requests to
        // read.
        RedisHelper.getRedisTemplate().opsForValue().set("valsalin:login:defaultmalluser",
                "{\"userId\":77,\"customerId\":5,\"customerCode\":\"C5\",\"userName\":\"guest\"}");
        // Carries no token, only a mall loginSystem header. The expected result is the stored
        // guest, tagged with the header's login source.
        MockHttpServletRequest anonymous = new MockHttpServletRequest();
        anonymous.addHeader("loginSystem", "XQY_MALL_MINIAPP");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(anonymous));
        LoginUserInfo guest = authService.getCurrentLoginUserInfo();
        // The key is removed before the assertions, so a failing assertion does not leave it
        // behind.
        RedisHelper.getRedisTemplate().delete("valsalin:login:defaultmalluser");
        assertEquals("guest", guest.getUserName());
        assertEquals(77L, guest.getUserId());
        assertEquals(LoginFrom.xqy_mall_miniapp, guest.getLoginFrom());
    }

    /** 004-b: reactive gateway check, login entry and the xqy_api app sign. */
    @Test
    void job004bGatewayCheck() {
        String token = login("gw-user", "xqy_dms");
        MockServerHttpRequest loggedIn = MockServerHttpRequest.get("/x").header("token", token).header("loginSystem", "xqy_dms").build();
        assertEquals("gw-user", authService.getCurrentLoginUserInfo(loggedIn).getUserName());
        // Without a token the gateway check fails, even with a valid loginSystem header.
        assertFalse(authService.isLoginSystem(MockServerHttpRequest.get("/x").header("loginSystem", "xqy_dms").build()));

        String timestamp = String.valueOf(System.currentTimeMillis());
        // The sign is built from the key the test pairs with token "test-app" and the current
        // time.
        String sign = SignUtil.getSign("test-app-key", timestamp);
        // Here sign and timestamp travel as query parameters; the cases below send them as
        // headers. The app user resolves by name "AppUser".
        MockServerHttpRequest app = MockServerHttpRequest.get("/x?sign=" + sign + "&timestamp=" + timestamp)
                .header("token", "test-app").header("loginSystem", "xqy_api").build();
        assertEquals("AppUser", authService.getCurrentLoginUserInfo(app).getName());
        MockServerHttpRequest badSign = MockServerHttpRequest.get("/x").header("token", "test-app").header("loginSystem", "xqy_api")
                .header("sign", sign + "0").header("timestamp", timestamp).build();
        // A sign with one extra digit is refused.
        assertFalse(authService.isLoginSystem(badSign));
        MockServerHttpRequest unknownApp = MockServerHttpRequest.get("/x").header("token", "other-app").header("loginSystem", "xqy_api")
                .header("sign", sign).header("timestamp", timestamp).build();
        // A valid sign under a different token is refused.
        assertFalse(authService.isLoginSystem(unknownApp));
        // a captured request resent ten minutes later
        String old = String.valueOf(System.currentTimeMillis() - 600_000L);
        assertNull(authService.getCurrentLoginUserInfo(MockServerHttpRequest.get("/x").header("token", "test-app").header("loginSystem", "xqy_api")
                .header("sign", SignUtil.getSign("test-app-key", old)).header("timestamp", old).build()));
    }
}
