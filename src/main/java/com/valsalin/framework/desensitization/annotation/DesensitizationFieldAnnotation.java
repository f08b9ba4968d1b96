package com.valsalin.framework.desensitization.annotation;

import com.valsalin.framework.desensitization.enums.DesensitizationStrategyEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段脱敏注解
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DesensitizationFieldAnnotation {
    //默认脱敏策略
    DesensitizationStrategyEnum value() default DesensitizationStrategyEnum.TOTALLY;
}
