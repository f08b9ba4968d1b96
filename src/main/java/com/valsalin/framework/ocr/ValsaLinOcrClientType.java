package com.valsalin.framework.ocr;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * OCR识别客户端类型
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ValsaLinOcrClientType {
    /**
     * OCR客户端标识
     */
    String code();

    /**
     * OCR客户端描述
     */
    String desc();
}
