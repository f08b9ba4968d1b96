/*
 * Runtime-visible class annotation configuring business operation logging: the target log table, a
 * description of the operated table, a logical-delete flag, and switches for logging overall and
 * for grouped insert logging.
 */
package com.valsalin.framework.model.anntation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 业务日志表的模型注解
 *
 * @param isInsertEnabled    : 新增是否需要分组记录日志
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BizLogTable {
    String logTableName() default "sys_business_operate_log";

    String operateTableDesc() default "";

    boolean hasLogicDelete() default true;

    //是否需要记录日志
    boolean isEnabled() default true;

    //新增是否需要分组记录日志
    boolean isInsertEnabled() default false;

}
