package com.valsalin.framework.bizlog.annotation;

import com.valsalin.framework.model.BaseDo;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 入口：配置业务日志删除入口
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface BizDelLogExecute {
    /**
     * 业务实体Do类的class
     *
     * @return Class
     */
    Class<?> baseDoClass() default BaseDo.class;
}
