/*
 * Builds per-request logging context from request headers and the logged-in user, stores it in
 * LogContext, and later clears it. beforeHandle gathers the raw values, and processInfo
 * substitutes defaults for blanks and formats the prefix. afterHandle must run after every
 * beforeHandle on the same thread.
 */
package com.valsalin.framework.web.log.common;

import cn.hutool.core.util.IdUtil;

import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.util.ApplicationContextHelper;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogHandler {

    private static final Logger log = LoggerFactory.getLogger(LogHandler.class);

    public void beforeHandle(HttpServletRequest request) {
        String logTraceId = request.getHeader(LogConstants.LOG_TRACE_ID);
        String appName = request.getHeader(LogConstants.LOG_APP_NAME);
        // The auth service is looked up on each request and is optional; if no such bean exists,
        // userName stays null and becomes "unknow" below.
        GateWayWebAuthService gateWayWebAuthService = ApplicationContextHelper.getApplicationContext().getBeanProvider(GateWayWebAuthService.class).getIfAvailable();
        String userName = null;
        if(gateWayWebAuthService !=null ){
            LoginUserInfo loginUserInfo = gateWayWebAuthService.getCurrentLoginUserInfo(request);
            userName = loginUserInfo !=null ? loginUserInfo.getUserName() : "";
        }
        LogInfo logInfo = new LogInfo(logTraceId, appName, userName);
        processInfo(logInfo);
    }

    private void processInfo(LogInfo logInfo) {
        if (StringUtils.isBlank(logInfo.getTraceId())) {
            // A missing trace header starts a new trace with a fresh UUID string; a header value
            // that is supplied is kept as is.
            String uuid = IdUtil.fastUUID();
            logInfo.setTraceId(uuid);
        }

        if (StringUtils.isBlank(logInfo.getAppName())) {
            logInfo.setAppName(LogConstants.UNKNOW);
        }

        if (StringUtils.isBlank(logInfo.getUserName())) {
            logInfo.setUserName(LogConstants.UNKNOW);
        }

        String logMessage = formatLogMessage(logInfo);

        LogContext.setTraceId(logInfo.getTraceId());
        LogContext.setAppName(logInfo.getAppName());
        LogContext.setUserName(logInfo.getUserName());
        LogContext.setLogMessage(logMessage);
    }

    private String formatLogMessage(LogInfo logInfo){
        // For trace id abc and no known user, the prefix is "[abc-unknow]"; the app name is stored
        // in LogContext but is not part of the prefix.
        return "[" + logInfo.getTraceId() + "-" + logInfo.getUserName() + "]" ;
    }

    public void afterHandle() {
        LogContext.removeTraceId();
        LogContext.removeAppName();
        LogContext.removeUserName();
        LogContext.removeLogMessage();
    }
}
