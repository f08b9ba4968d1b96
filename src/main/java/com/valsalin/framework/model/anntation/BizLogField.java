package com.valsalin.framework.model.anntation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 业务日志模型字段注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BizLogField {
    /**
     * 字段名称
     */
    String fieldDesc() default   "";

    /**
     * 是否是主业务对象主键信息
     */
    boolean isMasterTableIdField() default false;

    /**
     * 主业务对象描述信息
     */
    String masterTablleName() default "";

    /**
     * 是否不需要记录日志
     */
    boolean isExclude() default false;

    /**
     * 是否忽略字段信息
     */
    boolean isIgnore() default false;

    /**
     * 解析参数
     */
    String parserParams() default "";

    /**
     * 日志解析类
     */
    String logValueParser() default "Default";

    /**
     * 是否数据库允许为null的字段
     */
    boolean isAllowEmpty() default false;

    /**
     * 是否脱敏
     */
    boolean isDesSensitiveColumn() default false;

}
