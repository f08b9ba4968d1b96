package com.valsalin.framework.mq;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Its code is matched, ignoring case, against valsalin.mq's rocketMqType.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ValsaLinRocketMqType {

    /**
     * 类型代码
     */
    String code();

    /**
     * 类型名称
     */
    String desc();

}
