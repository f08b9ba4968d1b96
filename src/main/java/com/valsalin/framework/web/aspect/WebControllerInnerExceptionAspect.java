/*
 * Wraps every controller method matched by the pointcut so that any Throwable it throws is logged
 * and returned as a failed ApiResponse instead of propagating. A WebInnerException's own message
 * reaches the client. Any other error gets a fixed generic message. In both cases the exception's
 * toString goes into the debug message.
 */
package com.valsalin.framework.web.aspect;

import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.web.exception.WebInnerException;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

/**
 * @description: 拦截web接口，处理系统内部异常
 */
@Slf4j
@Aspect
@Component
public class WebControllerInnerExceptionAspect {

    /**
     * Matches every method under a web.controller package (and its subpackages) one level below
     * com.valsalin, e.g. com.valsalin.order.web.controller.
     */
    @Pointcut("execution(* com.valsalin.*.web.controller..*(..))")
    private void traceExceptionAspect() {
    }

    @Around("traceExceptionAspect()")
    public Object around(ProceedingJoinPoint joinPoint) {
        // Built before proceeding and used only in the log lines, for example
        // "com.valsalin.order.web.controller.OrderController.list".
        String interfaceName = String.format("%s.%s", joinPoint.getSignature().getDeclaringTypeName(),
                joinPoint.getSignature().getName());
        try {
            return joinPoint.proceed();
        } catch (Throwable ex) {
            ApiResponse<String> apiResponse;
            // Only WebInnerException messages are treated as fit to show the caller.
            if (ex instanceof WebInnerException) {
                WebInnerException e = (WebInnerException) ex;
                apiResponse = ApiResponse.failed(e.getMessage());
                apiResponse.setDebugMessage(e.toString());
                log.error(String.format("调用接口%s异常，错误信息:%s", interfaceName, e.getMessage()), e);
            } else {
                // Other errors keep their text out of the main message, but it still appears in
                // the debug message and the log.
                apiResponse = ApiResponse.failed("系统未知异常！");
                apiResponse.setDebugMessage(ex.toString());
                log.error(String.format("调用接口%s异常，错误信息:%s", interfaceName, ex.toString()), ex);
            }
            // Returned in place of the controller method's own result.
            return apiResponse;
        }
    }
}
