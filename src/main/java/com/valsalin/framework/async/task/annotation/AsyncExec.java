package com.valsalin.framework.async.task.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 异步任务-注解
 **/
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AsyncExec {

    /**
     * 任务名称
     */
    String value() default "";

    /**
     * 超时时间 单位:s 秒
     */
    int timeOut() default 5;

    /**
     * 操作类型
     */
    String type() default "";

    /**
     * 是否走异步
     * true: 走异步，false: 不走异步
     * <p>
     * 默认为true
     */
    boolean isAsync() default true;

    /**
     * 是否保存任务,true:保存，false:不保存
     */
    boolean isSaveTask() default true;

    /**
     * 是否保存通知,true:保存，false:不保存
     */
    boolean isNotice() default false;

}
