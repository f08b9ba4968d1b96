/*
 * Marks a processor class for registration under name(), retained at runtime so the post-processor
 * can read it by reflection.
 */
package com.valsalin.framework.file.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StorageFile {

    String name() default "";
}
