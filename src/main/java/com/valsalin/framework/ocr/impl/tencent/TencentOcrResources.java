/*
 * Holds the code and display text that identify the Tencent OCR client type.
 */
package com.valsalin.framework.ocr.impl.tencent;

public class TencentOcrResources {

    /**
     * 腾讯云OCR客户端类型
     */
    public static final String OCR_CLIENT_TYPE_CODE = "tencent";
    public static final String OCR_CLIENT_TYPE_DESC = "腾讯云OCR引擎";

}
