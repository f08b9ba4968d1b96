/*
 * Contract for masking fields inside a query result, given the intercepted call.
 */
package com.valsalin.framework.desensitization.handler;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 隐私脱敏处理器
 *
 */
public interface DesensitizationHandler {
    void handle(ProceedingJoinPoint point, Object apiResponse);
}
