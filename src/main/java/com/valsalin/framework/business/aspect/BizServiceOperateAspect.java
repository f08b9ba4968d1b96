/*
 * Registers an AspectJ aspect as a Spring component; it declares no pointcuts or advice and holds
 * only a class-named logger.
 */
package com.valsalin.framework.business.aspect;

import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 业务处理切面
 */
@Aspect
@Component
public class BizServiceOperateAspect {

    private static final Logger log = LoggerFactory.getLogger(BizServiceOperateAspect.class);
}
