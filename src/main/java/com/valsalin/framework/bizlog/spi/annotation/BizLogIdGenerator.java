package com.valsalin.framework.bizlog.spi.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注业务日志ID生成器实现类，并指定生成器名称
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BizLogIdGenerator {

    /**
     * 当前ID生成器名称，默认名称 "Default"
     */
    String name() default "Default";

}
