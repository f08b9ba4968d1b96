/*
 * Constants holding the same code and description that AliyunOcrClient's annotation declares.
 */
package com.valsalin.framework.ocr.impl.aliyun;

public class AliyunOcrResources {

    /**
     * 返回阿里云标识
     */
    public static final String OCR_CLIENT_TYPE_CODE = "aliyun";

    /**
     * 返回阿里云描述
     */
    public static final String OCR_CLIENT_TYPE_DESC = "阿里云OCR引擎";
}
