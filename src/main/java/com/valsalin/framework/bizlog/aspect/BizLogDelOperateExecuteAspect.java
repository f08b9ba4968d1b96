/*
 * Runs before any method annotated with @BizDelLogExecute and passes the ids from its first
 * argument, together with the annotation's baseDoClass, to saveDeleteBizLog. A single Long becomes
 * a one-element list, and a List is passed as it is. The log call happens before the annotated
 * method runs. Any exception from it is logged and swallowed, so the method still proceeds.
 */
package com.valsalin.framework.bizlog.aspect;

import com.valsalin.framework.bizlog.annotation.BizDelLogExecute;
import com.valsalin.framework.bizlog.service.BizLogWrapperService;

import java.util.ArrayList;
import java.util.List;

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
 * 业务记录日志拦截删除操作
 */
@Aspect
@Component
public class BizLogDelOperateExecuteAspect {
    private static final Logger log = LoggerFactory.getLogger(BizLogDelOperateExecuteAspect.class);

    /**
     *
     * 增加日志处理接口
     */
    private final BizLogWrapperService bizLogWrapperService;

    @Autowired
    public BizLogDelOperateExecuteAspect(BizLogWrapperService bizLogWrapperService) {
        this.bizLogWrapperService = bizLogWrapperService;
    }


    @Pointcut("@annotation(com.valsalin.framework.bizlog.annotation.BizDelLogExecute)")
    public void bizDelLogExecutePointCut() {
    }

    @Before("bizDelLogExecutePointCut()")
    public void configBizDelLogExecuteContextInfo(JoinPoint joinPoint) {
        // Only Spring AOP method join points are handled; any other kind is ignored.
        if (joinPoint instanceof MethodInvocationProceedingJoinPoint) {
            try {
                MethodInvocationProceedingJoinPoint methodJoinPoint = (MethodInvocationProceedingJoinPoint) joinPoint;
                if (methodJoinPoint.getSignature() instanceof MethodSignature) {
                    MethodSignature methodSignature = (MethodSignature) methodJoinPoint.getSignature();
                    BizDelLogExecute bizDelLogExecute = methodSignature.getMethod().getAnnotation(BizDelLogExecute.class);
                    if (null != bizDelLogExecute) {
                        List<Long> ids = null;
                        Object[] args = joinPoint.getArgs();
                        // If the first argument is neither a Long nor a List, ids stays null and
                        // null is passed to saveDeleteBizLog.
                        if (args[0] instanceof Long) {
                            ids = new ArrayList<>();
                            ids.add((Long) args[0]);
                        } else if (args[0] instanceof List) {
                            ids = (List<Long>) args[0];
                        }

                        // baseDoClass defaults to BaseDo.class when the annotation does not set
                        // it.
                        bizLogWrapperService.saveDeleteBizLog(ids, bizDelLogExecute.baseDoClass());

                    }
                }
            } catch (Exception ex) {
                log.error("BizLogDelOperateExecuteAspect.configBizDelLogExecuteContextInfo.Error", ex);
            }
        }
    }
}
