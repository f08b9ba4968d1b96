/*
 * Two @AsyncExec entry points that differ in name, type and quick's zero timeOut; both delegate to
 * run. run sleeps, optionally fails, then reports the task id, the login user and the name of the
 * thread that did the work. The reply lets a caller see which thread ran the call and whether the
 * login user was visible on it.
 */
package com.valsalin.demo.task;

import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.async.task.annotation.AsyncExec;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Test bean with @AsyncExec methods (003-a).
 */
@Component
public class WebTaskAsyncDemoService {

    @Autowired
    private GateWayWebAuthService gateWayWebAuthService;

    @AsyncExec(value = "webtask-export", type = "webtask_export")
    public ApiResponse<String> export(WebTaskDemoParam param) throws InterruptedException {
        return run(param);
    }

    @AsyncExec(value = "webtask-quick", type = "webtask_quick", timeOut = 0)
    public ApiResponse<String> quick(WebTaskDemoParam param) throws InterruptedException {
        return run(param);
    }

    private ApiResponse<String> run(WebTaskDemoParam param) throws InterruptedException {
        // The delay comes from the parameter, so a test can keep the task running long enough to
        // observe it; zero skips the wait.
        Thread.sleep(param.getSleepMillis());
        if (param.isFail()) {
            // Failing after the sleep lets the error path be tested once the task is already
            // running.
            throw new IllegalStateException("webtask failed on purpose");
        }
        LoginUserInfo user = gateWayWebAuthService.getCurrentLoginUserInfo();
        // A missing login user is reported as the text null rather than failing.
        return ApiResponse.success("task:" + param.getTaskId() + ",user:" + (user == null ? null : user.getUserName())
                + ",thread:" + Thread.currentThread().getName());
    }
}
