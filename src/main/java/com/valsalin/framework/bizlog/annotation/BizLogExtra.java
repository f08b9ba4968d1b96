package com.valsalin.framework.bizlog.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 入口: 配置业务日志附属信息(如操作描述等)
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface BizLogExtra {
    /**
     * 业务动作
     *
     * @return String
     */
    String operationCode() default "";
    /**
     * 操作类型
     *
     * @return String
     */
    String operationDesc() default "";
}
