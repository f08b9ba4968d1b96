/*
 * Holds one BizLogExtraContextInfo per thread. A value set on a thread is seen only by later
 * getCurrentContextInfo calls on that same thread until it is replaced, and a thread with nothing
 * set gets null.
 */
package com.valsalin.framework.bizlog.service;

import com.valsalin.framework.bizlog.model.BizLogExtraContextInfo;

/**
 * 系统操作日志额外上下文信息帮助类
 *
 */
public class BizLogExtraContextHelper {

    private static final ThreadLocal<BizLogExtraContextInfo> BIZ_LOG_CONTEXT_INFO_THREAD_LOCAL = new ThreadLocal<>();

    public static BizLogExtraContextInfo getCurrentContextInfo() {
        return BIZ_LOG_CONTEXT_INFO_THREAD_LOCAL.get();
    }

    public static void setCurrentContextInfo(BizLogExtraContextInfo contextInfo) {
        BIZ_LOG_CONTEXT_INFO_THREAD_LOCAL.set(contextInfo);
    }
}
