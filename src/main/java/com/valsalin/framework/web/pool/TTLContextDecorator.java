/*
 * Wraps each task with TtlRunnable so values held in TransmittableThreadLocals on the submitting
 * thread reach the pool thread. It briefly swaps in the service's current login user so the
 * capture includes it, then restores the submitter's own value.
 */
package com.valsalin.framework.web.pool;

import com.alibaba.ttl.TtlRunnable;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.util.ApplicationContextHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskDecorator;

public class TTLContextDecorator implements TaskDecorator {

    private static final Logger log = LoggerFactory.getLogger(TTLContextDecorator.class);

    public GateWayWebAuthService gateWayWebAuthService;

    /**
     * 主要是把自己的需要传递的参数放入此处代码中
     */
    @Override
    public Runnable decorate(Runnable runnable) {
        // The submitting thread gets its own login info back when the task has been captured.
        LoginUserInfo submitterLoginUserInfo = LoginUserInfoHelper.getLoginUserInfoThreadLocal();
        try {
            log.info("runnable={}", this);
            this.gateWayWebAuthService = (GateWayWebAuthService) ApplicationContextHelper.getBean("gateWayWebAuthService");
            // Only a non-null user replaces the thread-local; otherwise the submitter's existing
            // value is what the wrapper captures.
            LoginUserInfo loginUserInfo = gateWayWebAuthService.getCurrentLoginUserInfo();
            if (loginUserInfo != null) {
                LoginUserInfoHelper.setLoginUserInfoThreadLocal(loginUserInfo);
            }
            //TTL帮我们解决了子线程继承父线程信息的问题
            return TtlRunnable.get(runnable, false, false);
        } finally {
            // Setting null removes the value, as TransmittableThreadLocal ignores null values.
            LoginUserInfoHelper.setLoginUserInfoThreadLocal(submitterLoginUserInfo);
        }
    }
}
