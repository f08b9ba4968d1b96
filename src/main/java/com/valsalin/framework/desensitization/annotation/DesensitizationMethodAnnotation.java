package com.valsalin.framework.desensitization.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要脱敏的方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DesensitizationMethodAnnotation {

    /**
     * 查询结果的类型
     */
    Class value();

    /**
     * @return 表名
     */
    String tableName() default "";

}
