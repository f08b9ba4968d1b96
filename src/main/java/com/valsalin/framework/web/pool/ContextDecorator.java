/*
 * Task decorator that carries the submitting request's Spring request attributes and a copy of the
 * current login user into the worker thread. Once the task ends, it clears both, plus the log
 * message, from that thread. Capture happens in decorate on the submitting thread, and the
 * returned lambda does the binding when a pool thread runs it.
 */
package com.valsalin.framework.web.pool;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.util.ApplicationContextHelper;
import com.valsalin.framework.web.log.common.LogContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskDecorator;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class ContextDecorator implements TaskDecorator {

    private static final Logger log = LoggerFactory.getLogger(ContextDecorator.class);

    public GateWayWebAuthService gateWayWebAuthService;

    /**
     * 主要是把自己的需要传递的参数放入此处代码中
     */
    @Override
    public Runnable decorate(Runnable runnable) {
        try {
            // Throws IllegalStateException when no request is bound to this thread; the catch then
            // hands back the task undecorated.
            RequestAttributes context = RequestContextHolder.currentRequestAttributes();
            return () -> {
                try {
                    if (context != null) {
                        this.gateWayWebAuthService = (GateWayWebAuthService) ApplicationContextHelper.getBean("gateWayWebAuthService");
                        // 设置主线程请求参数
                        RequestContextHolder.setRequestAttributes(context);
                        // 设置用户信息
                        LoginUserInfo loginUserInfo = gateWayWebAuthService.getCurrentLoginUserInfo();
                        // The JSON round trip gives the worker thread its own LoginUserInfo object
                        // rather than the instance the service returned.
                        String loginUserStr = JSON.toJSONString(loginUserInfo);
                        LoginUserInfo loginUserInfoCopy = JSON.parseObject(loginUserStr, LoginUserInfo.class);
                        LoginUserInfoHelper.setLoginUserInfoThreadLocal(loginUserInfoCopy);

                        // 设置初始化标签信息
                        String logMessage = LogContext.getLogMessage();
                        LogContext.setLogMessage(logMessage);
                    }

                    runnable.run();
                } finally {
                    // Pool threads are reused, so clearing here keeps one task's request and user
                    // from leaking into the next task on that thread.
                    RequestContextHolder.resetRequestAttributes();
                    LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
                    LogContext.removeLogMessage();
                }
            };
        } catch (IllegalStateException e) {
            return runnable;
        }
    }
}
