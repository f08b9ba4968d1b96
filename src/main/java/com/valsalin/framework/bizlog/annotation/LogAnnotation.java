package com.valsalin.framework.bizlog.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogAnnotation {
    /**
     * 业务类型 必填
     */
    String bizType() default "";

    /**
     * 操作类型 必填
     */
    String value() default "";

    /**
     * 业务对象id 使用表达式 例如：#{#id}
     */
    String id() default "";

    /**
     * 操作前数据 使用表达式 例如：#{#orderId}
     */
    String beforeData() default "";
    /**
     * 操作后数据 使用表达式 例如：#{#orderId}
     */
    String afterData() default "";
}
