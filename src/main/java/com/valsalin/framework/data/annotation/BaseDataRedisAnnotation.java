package com.valsalin.framework.data.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注字典数据缓存注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface BaseDataRedisAnnotation {

    /**
     * 是否更新缓存，true更新
     */
    boolean isUpdateCache() default false;

    /**
     * 缓存key前缀
     */
    String dataKeyPrefix() default "";

    /**
     * 方法返回类型的实体类名，用于批量缓存
     */
    String objectFullClassName() default "";
}
