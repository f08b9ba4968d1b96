/*
 * Intercepts the two dynamic-form query methods and any method carrying the method-level masking
 * annotation, runs them, and hands each non-null result with its join point to the injected
 * handler, which masks fields inside that result; the same result object is then returned to the
 * caller.
 */
package com.valsalin.framework.desensitization.aspect;

import com.valsalin.framework.desensitization.handler.DefaultDesensitizationHandler;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 对查询结果进行脱敏的切面
 */
@Slf4j
@Component
@Aspect
public class DesensitizationAspect {

    @Autowired
    private DefaultDesensitizationHandler defaultDesensitizationHandler;

    @Pointcut(value = "execution(* com.valsalin.dynamicform.api.impl.BaseDynamicTableApiImpl.queryGridDynamicFormData(..)) "
        + "||execution(* com.valsalin.dynamicform.api.impl.BaseDynamicTableApiImpl.queryFormDataById(..)) "
        + " ||@annotation(com.valsalin.framework.desensitization.annotation.DesensitizationMethodAnnotation)")
    public void commonQuery() {
    }

    @SneakyThrows
    @Around("commonQuery()")
    public Object around(ProceedingJoinPoint point) {
        // The handler changes the result in place, so returning obj afterwards carries the masked
        // values; a null result skips masking.
        Object obj = point.proceed();
        if (obj != null) {
            // 脱敏方法
            defaultDesensitizationHandler.handle(point, obj);
        }
        return obj;

    }


}
