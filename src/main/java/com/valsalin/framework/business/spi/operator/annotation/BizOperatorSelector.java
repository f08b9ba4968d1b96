package com.valsalin.framework.business.spi.operator.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 人员选择器注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BizOperatorSelector {
    /**
     * Bean Name
     * @return Bean名称
     */
    String name() default "Default";
}
