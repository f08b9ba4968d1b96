/*
 * Keeps the current login user in a TransmittableThreadLocal, so tasks run on threads it
 * propagates to see the same user. GateWayWebAuthService reads it as a fallback when no servlet
 * request is bound.
 */
package com.valsalin.framework.auth;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.valsalin.framework.auth.model.LoginUserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录用户信息线程上下文工具类
 */
public class LoginUserInfoHelper {

    private static final Logger log = LoggerFactory.getLogger(LoginUserInfoHelper.class);

    private LoginUserInfoHelper() {

    }

    /**
     * Static and shared by all callers, yet each thread sees its own value, and the library copies
     * that value to the threads it propagates to.
     */
    private static final TransmittableThreadLocal<LoginUserInfo> LOGIN_USER_INFO_THREAD_LOCAL = new TransmittableThreadLocal<>();

    public static void setLoginUserInfoThreadLocal(LoginUserInfo loginUserInfoThreadLocal) {
        try{
            if (log.isDebugEnabled()) {
            }
        }catch (Exception ex){
        }

        LOGIN_USER_INFO_THREAD_LOCAL.set(loginUserInfoThreadLocal);
    }

    public static LoginUserInfo getLoginUserInfoThreadLocal() {
        // Returns null when nothing has been set on this thread or it has been removed.
        LoginUserInfo userInfo = LOGIN_USER_INFO_THREAD_LOCAL.get();
        try {
            if (log.isDebugEnabled() && userInfo != null) {
            }
        } catch (Exception ex) {

        }

        return userInfo;
    }

    public static void removeLoginUserInfoThreadLocal() {
        if (log.isDebugEnabled()) {
            try {
                LoginUserInfo userInfo = LOGIN_USER_INFO_THREAD_LOCAL.get();
            } catch (Exception ex) {

            }
        }

        // Clears this thread's value; without it a reused pool thread keeps returning the previous
        // user from getLoginUserInfoThreadLocal.
        LOGIN_USER_INFO_THREAD_LOCAL.remove();
    }

}
