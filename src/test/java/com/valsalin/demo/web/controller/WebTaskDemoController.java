/*
 * Test endpoints that expose request handling to the tests. They echo request bodies and headers,
 * call this same server back through a Feign client, raise both exception kinds on demand, read
 * the login user on a pool thread and start an async export. The header and pool endpoints show
 * what context travels with a call: headers forwarded over Feign, and the login user on another
 * thread.
 */
package com.valsalin.demo.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.demo.task.WebTaskAsyncDemoService;
import com.valsalin.demo.task.WebTaskDemoParam;
import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.web.exception.WebInnerException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Test controller for 025 and 003: its package matches the 025-d pointcut.
 */
@Slf4j
@RestController
public class WebTaskDemoController {

    /** Feign client back to this program, for header forwarding (025-a). */
    public interface SelfClient {
        /**
         * Mapped to the same paths as the endpoints below, so a call through this client lands
         * back on this controller.
         */
        @GetMapping("/demo/web-task/headers")
        ApiResponse<JSONObject> headers();

        @PostMapping("/demo/web-task/echo")
        ApiResponse<JSONObject> echo(@RequestBody ApiRequest<?> request);
    }

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private GateWayWebAuthService gateWayWebAuthService;

    @Autowired
    @Qualifier("commonPoolTaskExecutor")
    private ThreadPoolTaskExecutor commonPoolTaskExecutor;

    @Autowired
    private WebTaskAsyncDemoService asyncDemoService;

    /**
     * Used only to build the loopback URL for the Feign client.
     */
    @Value("${server.port}")
    private int port;

    @GetMapping("/demo/web-task/bean")
    public ApiResponse<Map<String, Object>> bean() {
        log.info("webtask bean line");
        // Returns a Date at epoch millisecond 0 and a non-ASCII string, so tests can check how
        // dates and such text are written.
        return ApiResponse.success(Map.of("when", new Date(0L), "text", "中文"));
    }

    @PostMapping("/demo/web-task/echo")
    public ApiResponse<Object> echo(@RequestBody ApiRequest<JSONObject> request) {
        return ApiResponse.success(request.getJsonData());
    }

    @GetMapping("/demo/web-task/headers")
    public ApiResponse<Map<String, String>> headers(HttpServletRequest request) {
        // Names are lowercased and kept sorted, so lookups do not depend on header case. Names
        // that differ only in case collapse to one key with the last value, and only the first
        // value of each header is kept.
        Map<String, String> headers = new TreeMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name.toLowerCase(), request.getHeader(name));
        }
        return ApiResponse.success(headers);
    }

    @GetMapping("/demo/web-task/feign")
    public ApiResponse<JSONObject> feign() {
        SelfClient client = new FeignClientBuilder(applicationContext)
                .forType(SelfClient.class, "webTaskSelf").url("http://127.0.0.1:" + port).build();
        return client.headers();
    }

    @GetMapping("/demo/web-task/fail")
    public ApiResponse<String> fail(@RequestParam String kind) {
        // Any kind other than inner, including a missing match, ends in IllegalStateException.
        if ("inner".equals(kind)) {
            throw new WebInnerException("内部校验未通过");
        }
        throw new IllegalStateException("boom " + kind);
    }

    @GetMapping("/demo/web-task/pool")
    public ApiResponse<String> pool() throws Exception {
        // The request thread blocks on get() until the pool task answers; null means no login user
        // was visible on the pool thread.
        String userName = commonPoolTaskExecutor.submit(() -> {
            LoginUserInfo user = gateWayWebAuthService.getCurrentLoginUserInfo();
            return user == null ? null : user.getUserName();
        }).get();
        return ApiResponse.success(userName);
    }

    @PostMapping("/demo/web-task/async")
    public ApiResponse<String> async(@RequestBody WebTaskDemoParam param) throws InterruptedException {
        // Called through the injected bean rather than within this class, so any proxy around that
        // bean applies to export.
        return asyncDemoService.export(param);
    }

    @PostMapping("/param-check/save")
    public ApiResponse<Object> saveForm(@RequestBody ApiRequest<JSONObject> request) {
        // Echoes only jsonData back, under a path outside /demo.
        return ApiResponse.success(request.getJsonData());
    }
}
