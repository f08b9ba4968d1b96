/*
 * Runs before any method annotated with @BizLogExtra and copies the annotation's operationDesc and
 * operationCode into a new BizLogExtraContextInfo. It stores that object through
 * BizLogExtraContextHelper.setCurrentContextInfo, where later code can read it back. Both values
 * are empty strings when the annotation leaves them unset. Any exception is logged and swallowed,
 * so the annotated method runs regardless.
 */
package com.valsalin.framework.bizlog.aspect;

import com.valsalin.framework.bizlog.annotation.BizLogExtra;
import com.valsalin.framework.bizlog.model.BizLogExtraContextInfo;
import com.valsalin.framework.bizlog.service.BizLogExtraContextHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 对 @BizLogExtra 注解进行拦截，并记录业务日志附属信息到上下文
 */
@Aspect
@Component
public class BizLogOperateExtraAspect {
    private static final Logger log = LoggerFactory.getLogger(BizLogOperateExtraAspect.class);

    @Autowired
    public BizLogOperateExtraAspect() {
    }

    @Pointcut("@annotation(com.valsalin.framework.bizlog.annotation.BizLogExtra)")
    public void bizLogExtraPointCut() {
    }

    @Before("bizLogExtraPointCut()")
    public void configBizLogExtraContextInfo(JoinPoint joinPoint) {
        // Only Spring AOP method join points are handled; any other kind is ignored.
        if (joinPoint instanceof MethodInvocationProceedingJoinPoint) {
            try {
                MethodInvocationProceedingJoinPoint methodJoinPoint = (MethodInvocationProceedingJoinPoint) joinPoint;
                if (methodJoinPoint.getSignature() instanceof MethodSignature) {
                    MethodSignature methodSignature = (MethodSignature) methodJoinPoint.getSignature();
                    BizLogExtra logExtra = methodSignature.getMethod().getAnnotation(BizLogExtra.class);
                    if (null != logExtra) {
                        BizLogExtraContextInfo logExtraContextInfo = new BizLogExtraContextInfo();
                        logExtraContextInfo.setExtraOperationDesc(logExtra.operationDesc());
                        logExtraContextInfo.setExtraOperationCode(logExtra.operationCode());
                        // Each annotated call stores a fresh context object; nothing in this
                        // aspect clears it after the method returns.
                        BizLogExtraContextHelper.setCurrentContextInfo(logExtraContextInfo);
                    }
                }
            } catch (Exception ex) {
                log.error("BizLogOperateExtraAspect.configBizLogExtraContextInfo.Error", ex);
            }
        }
    }
}
