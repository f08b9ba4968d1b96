/*
 * Adds headers to every outgoing Feign request. It sets the log trace id first. Inside a servlet
 * request it copies the incoming headers, except Content-Length. If none of them carries a token,
 * or there is no servlet request at all, it adds token and loginSystem headers taken from the
 * current login user through the gateWayWebAuthService bean. Any exception is logged and
 * swallowed, so the request still goes out with the headers set so far.
 */
package com.valsalin.framework.web.feign;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.util.ApplicationContextHelper;
import com.valsalin.framework.web.log.common.LogContext;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @description: 转发时请求头处理
 */
@Component
@Slf4j
public class FeignInterceptor implements RequestInterceptor {

    /**
     * 长度
     */
    private static final String CONTENT_LENGTH = "Content-Length";
    /**
     * Not injected here; it is reassigned from the application context on each call that needs the
     * login user.
     */
    public GateWayWebAuthService gateWayWebAuthService;


    @Override
    public void apply(RequestTemplate template) {
        try {

            // Null or a non-servlet type when the calling thread is not bound to a web request,
            // which sends control to the else branch.
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();


            //设置logTraceId
            String traceId = LogContext.getTraceId();
            // Set before either branch, so it is sent whether or not a servlet request exists.
            if (StringUtils.isNotBlank(traceId)) {
                template.header("logTraceId", traceId);
            }
            if (requestAttributes instanceof ServletRequestAttributes) {
                boolean hasUserToken = false;
                HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
                Enumeration<String> headerNames = request.getHeaderNames();
                // The servlet API allows getHeaderNames to return null, in which case nothing is
                // copied and the token fallback below still runs.
                if (headerNames != null) {
                    while (headerNames.hasMoreElements()) {

                        try {
                            String name = headerNames.nextElement();

                            String values = request.getHeader(name);
                            // The match is case-sensitive. "token" and "userToken" count, but
                            // "Token" does not, and a blank value never counts. A matching header
                            // is still copied by the line below.
                            if (StringUtils.contains(name, "token") && StringUtils.isNotBlank(values)) {
                                hasUserToken = true;
                                log.info("FeignInterceptor.hasUserToken.token.uri={}", template.url());
                            }
                            // The incoming length describes the inbound body, not the body Feign
                            // sends.
                            if (CONTENT_LENGTH.equalsIgnoreCase(name)) {
                                continue;
                            }

                            // getHeader gives only the first value of a multi-valued header, so
                            // only that value is forwarded.
                            template.header(name, values);
                        } catch (Exception e) {
                            // Catching per header lets one failing header be logged while the
                            // remaining headers are still copied.
                            log.error("FeignInterceptor.apply.error.headerNames={}", JSON.toJSONString(headerNames), e);
                        }
                    }
                } else {
                    log.info("FeignInterceptor.error header:{}", template);
                }
                //转发请求时没有携带token时，从当前登录用户信息中获取token并设置
                if (!hasUserToken) {
                    gateWayWebAuthService = (GateWayWebAuthService) ApplicationContextHelper.getBean("gateWayWebAuthService");
                    LoginUserInfo loginUserInfo = gateWayWebAuthService.getCurrentLoginUserInfo();
                    if (log.isDebugEnabled()) {
                        log.debug("FeignInterceptor.not.hasUserToken.set.header1.url={},path={},template={},loginUserInfoIsNUll={}",
                                template.url(), template.path(), JSON.toJSONString(template), (loginUserInfo == null));
                    }
                    // With no logged-in user, the request goes out without token headers.
                    if (loginUserInfo != null) {
                        template.header("token", loginUserInfo.getToken());
                        // This branch sends the enum name(), while the non-web branch below sends
                        // getCode().
                        template.header("loginSystem", loginUserInfo.getLoginFrom().name());
                        log.debug("FeignInterceptor.not.hasUserToken.set.header2.url={}.path={},template={}", template.url(), template.path(), JSON.toJSONString(template));
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("FeignInterceptor.RequestAttributes.IsNot.ServletRequestAttributes.Value={}", requestAttributes);
                }
                //当前请求不是web请求，从当前登录用户信息中获取token并设置
                gateWayWebAuthService = (GateWayWebAuthService) ApplicationContextHelper.getBean("gateWayWebAuthService");
                LoginUserInfo loginUserInfo = gateWayWebAuthService.getCurrentLoginUserInfo();
                if (log.isDebugEnabled()) {
                    log.debug("FeignInterceptor.not.hasUserToken.set.header3.url={},path={},template={},loginUserInfoIsNull={}",
                            template.url(), template.path(), JSON.toJSONString(template), (loginUserInfo == null));
                }
                if (loginUserInfo != null) {
                    // Fills in only headers the template still lacks. For example, a token already
                    // set on the Feign request is kept, not overwritten.
                    if (MapUtils.isEmpty(template.headers()) || !template.headers().containsKey("token")) {
                        template.header("token", loginUserInfo.getToken());
                    }
                    if (MapUtils.isEmpty(template.headers()) || !template.headers().containsKey("loginSystem")) {
                        template.header("loginSystem", loginUserInfo.getLoginFrom().getCode());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("FeignInterceptor.not.hasUserToken.set.header4.url={}.path={},template={}", template.url(), template.path(), JSON.toJSONString(template));
                    }
                }
            }

        } catch (Exception ex) {
            // Apply always returns normally, so a failure here never blocks the outgoing call.
            log.error("FeignInterceptor.Apply.Error", ex);
        }
    }


}
