/*
 * Runtime annotation on a type or field carrying a key and an algorithm name that defaults to
 * DESede, with separate encrypt and decrypt flags that are both on by default.
 */
package com.valsalin.framework.model.anntation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 加解密字段
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.FIELD})
public @interface EnDecryptField {

    String key() default "";

    String alg() default "DESede";

    boolean encrypt() default true;

    boolean decrypt() default true;
}
