/*
 * Runtime annotation naming a desensitization table; it can sit on types and on other annotations,
 * so it also works as a meta-annotation.
 */
package com.valsalin.framework.model.anntation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 脱敏业务Mapper
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.ANNOTATION_TYPE})
public @interface DeSenTableName {
    String value() default "";
}
