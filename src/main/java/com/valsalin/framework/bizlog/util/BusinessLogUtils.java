/*
 * Builds a BusinessLog prefilled with details of the current HTTP request and with creation
 * fields. Request details come from the Spring request context bound to the calling thread, if
 * there is one. Creation fields are filled by BaseDaoInitialService when a user is logged in, and
 * with fixed system values otherwise.
 */
package com.valsalin.framework.bizlog.util;

import cn.hutool.core.util.URLUtil;
import cn.hutool.extra.servlet.JakartaServletUtil;

import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.bizlog.entity.BusinessLog;
import com.valsalin.framework.business.service.BaseDaoInitialService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class BusinessLogUtils {

    @Autowired
    private GateWayWebAuthService gateWayWebAuthService;

    @Autowired
    private BaseDaoInitialService baseDaoInitialService;

    /**
     * 获取业务日志
     *
     * @return 填充了请求信息和创建信息的业务日志
     */
    public BusinessLog getSysLog() {
        BusinessLog sysLog = new BusinessLog();

        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // With no request bound to the thread, the address becomes "localhost" and the URI and
        // user agent stay unset.
        if (requestAttributes != null) {
            // The cast requires the bound attributes to be ServletRequestAttributes; any other
            // type throws ClassCastException.
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            sysLog.setRemoteAddr(JakartaServletUtil.getClientIP(request));
            if (StringUtils.isNotBlank(request.getRequestURI())) {
                String requestUri = URLUtil.getPath(request.getRequestURI());
                // Converts a null or empty path result to "" so the URI field is never null here.
                if (StringUtils.isEmpty(requestUri)) {
                    requestUri = "";
                }
                sysLog.setRequestUri(requestUri);
            }
            sysLog.setUserAgent(request.getHeader("user-agent"));
        } else {
            sysLog.setRemoteAddr("localhost");
        }
        LoginUserInfo user = gateWayWebAuthService.getCurrentLoginUserInfo();
        if (user != null) {
            // The user object itself is not used; BaseDaoInitialService fills the creation fields.
            baseDaoInitialService.initialInsertBaseDaoSystemValue(sysLog);
        } else {
            sysLog.setCreateUserName("系统管理员");
            sysLog.setCreateTime(new Date());
            sysLog.setUpdateTime(new Date());
        }
        sysLog.setIsDelete(0);
        return sysLog;
    }
}
