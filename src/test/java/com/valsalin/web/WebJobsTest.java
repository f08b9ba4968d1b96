/*
 * Drives the web layer end to end over real HTTP to the embedded server on server.port. It covers
 * fastjson bodies, header forwarding through Feign, XSS rejection, gzip, trace logging, parameter
 * checks against a form definition in Redis, exception mapping, and login-user propagation into a
 * thread pool. A new token is issued before each test and sent as a header only where a test needs
 * a logged-in user. Output is captured per test so that log prefixes can be matched.
 */
package com.valsalin.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.demo.web.controller.WebTaskDemoController.SelfClient;
import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.stubs.login.LoginStub;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 025_web jobs, driven over HTTP against the running program (test controller
 * com.valsalin.demo.web.controller.WebTaskDemoController).
 */
@ExtendWith(OutputCaptureExtension.class)
class WebJobsTest extends BaseTest {

    /**
     * One user name, which is also the expected text in log prefixes and in the pool replies.
     */
    private static final String USER = "webtask_u1";

    /**
     * HTTP/1.1 stops the JDK client from trying an HTTP/2 upgrade on plain connections; one client
     * serves every request of a test instance.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Value("${server.port}")
    private int port;

    @Autowired
    private LoginStub loginStub;

    /**
     * Gives the Feign builder its bean context and exposes the embedded web server.
     */
    @Autowired
    private ServletWebServerApplicationContext context;

    @Autowired
    private GateWayWebAuthService gateWayWebAuthService;

    /**
     * The pool whose tasks must see the login user of the thread that submits them.
     */
    @Autowired
    @Qualifier("commonPoolTaskExecutor")
    private ThreadPoolTaskExecutor commonPoolTaskExecutor;

    private String token;

    @BeforeEach
    void login() {
        token = loginStub.login(JSON.parseObject("{\"userName\":\"" + USER + "\",\"loginSystem\":\"xqy_dms\",\"id\":9101,\"name\":\"网页任务\",\"deptId\":\"7\"}"));
    }

    /**
     * A null body sends an empty request while the JSON content type is still set. Extra headers
     * come as name-value pairs, and builder.headers is called only when pairs exist because it
     * rejects an empty array.
     */
    private HttpResponse<byte[]> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Decodes the body as UTF-8 whatever charset the response declares, then parses it with
     * fastjson.
     */
    private JSONObject json(String method, String path, String body, String... headers) throws Exception {
        return JSON.parseObject(new String(send(method, path, body, headers).body(), StandardCharsets.UTF_8));
    }

    @Test
    void job025a_fastjsonBodiesAndFeignHeaderForwarding() throws Exception {
        // fastjson writes a Date as epoch millis (Jackson would write an ISO text)
        JSONObject reply = json("GET", "/demo/web-task/bean", null);
        assertThat(reply.getString("code")).isEqualTo("000");
        // new Date(0) written as epoch millis gives 0, and the Chinese text survives the UTF-8
        // round trip.
        assertThat(reply.getJSONObject("content").getLong("when")).isEqualTo(0L);
        assertThat(reply.getJSONObject("content").getString("text")).isEqualTo("中文");

        // the incoming headers go onto the Feign call, with the trace id of the log filter
        JSONObject forwarded = json("GET", "/demo/web-task/feign", null, "token", token, "loginSystem", "xqy_dms",
                "X-Demo", "feign-025a", "logTraceId", "trace-025a").getJSONObject("content");
        // Echoed header names come back in lower case, so the lookups use x-demo and logtraceid.
        // The trace id given on the request is the one forwarded.
        assertThat(forwarded.getString("x-demo")).isEqualTo("feign-025a");
        assertThat(forwarded.getString("token")).isEqualTo(token);
        assertThat(forwarded.getString("logtraceid")).isEqualTo("trace-025a");

        // outside a request: token and loginSystem of the current user; the body is encoded by fastjson
        SelfClient client = new FeignClientBuilder(context).forType(SelfClient.class, "webTaskSelfOut")
                .url("http://127.0.0.1:" + port).build();
        // No servlet request exists on this thread, so the ThreadLocal user supplies token and
        // loginSystem. finally removes it so the test thread carries no user into other tests.
        LoginUserInfoHelper.setLoginUserInfoThreadLocal(gateWayWebAuthService.getCurrentLoginUser(
                JSON.parseObject("{\"token\":\"" + token + "\",\"id\":9101,\"userName\":\"" + USER + "\"}"), "xqy_dms"));
        try {
            JSONObject headers = client.headers().getContent();
            assertThat(headers.getString("token")).isEqualTo(token);
            assertThat(headers.getString("loginsystem")).isEqualTo("xqy_dms");
            // Date(0) goes out through the Feign encoder; getting 0 back shows it was encoded as
            // millis.
            assertThat(client.echo(new ApiRequest<>(Map.of("when", new Date(0L)))).getContent().getLong("when")).isEqualTo(0L);
        } finally {
            LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
        }
    }

    @Test
    void job025b_xssGzipAndLogTrace(CapturedOutput output) throws Exception {
        // The rejection text arrives in desc. A script tag inside the JSON body and a quoted
        // or-condition in the query string are both refused.
        String reject = "您所访问的页面请求中有违反安全规则元素存在，拒绝访问!";
        assertThat(json("POST", "/demo/web-task/echo", "{\"jsonData\":{\"remark\":\"<script>alert(1)</script>\"}}").getString("desc"))
                .isEqualTo(reject);
        assertThat(json("GET", "/demo/web-task/bean?q=1%27%20or%20%271%27=%271", null).getString("desc")).isEqualTo(reject);
        // Plain text with words like update, and a date with colons, must pass through unchanged.
        JSONObject passed = json("POST", "/demo/web-task/echo", "{\"jsonData\":{\"update_time\":\"2024-01-01 10:00:00\",\"remark\":\"please update the remark\"}}");
        assertThat(passed.getJSONObject("content").getString("update_time")).isEqualTo("2024-01-01 10:00:00");

        // Asks for gzip and sends login and trace headers, so the endpoint's log line carries the
        // trace id and the user.
        HttpResponse<byte[]> zipped = send("GET", "/demo/web-task/bean", null, "Accept-Encoding", "gzip",
                "token", token, "loginSystem", "xqy_dms", "logTraceId", "trace-025b");
        assertThat(zipped.headers().firstValue("Content-Encoding")).hasValue("gzip");
        // Content-Length must equal the compressed size actually sent, not the uncompressed
        // length.
        assertThat(zipped.headers().firstValueAsLong("Content-Length")).hasValue(zipped.body().length);
        String unzipped = new String(new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes(), StandardCharsets.UTF_8);
        assertThat(JSON.parseObject(unzipped).getJSONObject("content").getString("text")).isEqualTo("中文");
        // The log prefix joins trace id and user name with a dash, e.g. [trace-025b-webtask_u1].
        assertThat(output.getOut()).contains("[trace-025b-" + USER + "] webtask bean line");
    }

    @Test
    void job025c_parameterCheckAgainstFormColumns(CapturedOutput output) throws Exception {
        // The form definition is written straight into Redis. name is required with length 5,
        // items is required as SubQuery, and amount is optional Decimal with length 2.
        RedisHelper.getRedisTemplate().opsForValue().set("dynamicform:form_table:webtask_param_demo", "{\"tableName\":\"webtask_param_demo\",\"formColumnList\":["
                + "{\"columnName\":\"name\",\"columnDesc\":\"名称\",\"isNullable\":false,\"columnDataType\":\"String\",\"columnDataLength\":5},"
                + "{\"columnName\":\"items\",\"columnDesc\":\"明细\",\"isNullable\":false,\"columnDataType\":\"SubQuery\"},"
                + "{\"columnName\":\"amount\",\"columnDesc\":\"金额\",\"isNullable\":true,\"columnDataType\":\"Decimal\",\"columnDataLength\":2}]}");
        // runs beside the gzip filter: both filter registrations are live
        String path = "/param-check/save";
        // The call is expected to succeed even though items is absent and amount 12345 is longer
        // than 2.
        JSONObject ok = json("POST", path, "{\"tableName\":\"webtask_param_demo\",\"jsonData\":{\"name\":\"abc\",\"amount\":12345}}",
                "token", token, "loginSystem", "xqy_dms", "logTraceId", "trace-025c");
        assertThat(ok.getString("code")).isEqualTo("000");
        assertThat(ok.getJSONObject("content").getString("name")).isEqualTo("abc");
        // the log line of the wrapped request names its user
        assertThat(output.getOut()).contains("[trace-025c-" + USER + "]");

        // The text null counts as an empty value. The message names the column and its description
        // and ends with a newline.
        JSONObject missing = json("POST", path, "{\"tableName\":\"webtask_param_demo\",\"jsonData\":{\"name\":\"null\"}}");
        assertThat(missing.getString("code")).isEqualTo("999");
        assertThat(missing.getString("content")).isEqualTo("字段【name,名称】值为空，请确认！\n");
        // abcdef has 6 characters against the limit of 5, so the length message uses only the
        // description.
        JSONObject tooLong = json("POST", path, "{\"tableName\":\"webtask_param_demo\",\"jsonData\":{\"name\":\"abcdef\"}}");
        assertThat(tooLong.getString("content")).isEqualTo("字段【名称】长度大于限制长度【5】，请确认！\n");
        // the body-caching wrapper doesn't take the request past the XSS check
        assertThat(json("POST", path, "{\"tableName\":\"webtask_param_demo\",\"jsonData\":{\"name\":\"<script>\"}}").getString("desc"))
                .isEqualTo("您所访问的页面请求中有违反安全规则元素存在，拒绝访问!");
    }

    @Test
    void job025d_controllerExceptionsBecomeFailedResponses() throws Exception {
        // With kind=inner, the exception message becomes desc. Any other kind gives a generic
        // desc, and the exception's toString, IllegalStateException: boom plus the kind, goes into
        // debugMessage.
        JSONObject inner = json("GET", "/demo/web-task/fail?kind=inner", null);
        assertThat(inner.getString("code")).isEqualTo("999");
        assertThat(inner.getString("desc")).isEqualTo("内部校验未通过");
        assertThat(inner.getString("debugMessage")).contains("内部校验未通过");
        JSONObject other = json("GET", "/demo/web-task/fail?kind=x", null);
        assertThat(other.getString("desc")).isEqualTo("系统未知异常！");
        assertThat(other.getString("debugMessage")).isEqualTo("java.lang.IllegalStateException: boom x");
    }

    @Test
    void job025e_commonPoolCarriesLoginUserAndTomcatKeepsFacades() throws Exception {
        // The endpoint reads the user name on a pool thread; getting USER back shows the login
        // user crosses into the pool.
        JSONObject reply = json("GET", "/demo/web-task/pool", null, "token", token, "loginSystem", "xqy_dms");
        assertThat(reply.getString("content")).isEqualTo(USER);
        // a thread that holds a login user keeps it after handing a task to the pool
        LoginUserInfo holder = new LoginUserInfo();
        holder.setUserName(USER);
        LoginUserInfoHelper.setLoginUserInfoThreadLocal(holder);
        try {
            // The task reads the user on a pool thread. Afterwards the caller's ThreadLocal must
            // still hold the very same instance.
            assertThat(commonPoolTaskExecutor.submit(() -> gateWayWebAuthService.getCurrentLoginUserInfo().getUserName()).get()).isEqualTo(USER);
            assertThat(LoginUserInfoHelper.getLoginUserInfoThreadLocal()).isSameAs(holder);
        } finally {
            LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
        }
        // Casting to TomcatWebServer assumes the embedded Tomcat container; its connector's
        // discardFacades flag is expected to be off.
        TomcatWebServer server = (TomcatWebServer) context.getWebServer();
        assertThat(server.getTomcat().getConnector().getDiscardFacades()).isFalse();
    }
}
