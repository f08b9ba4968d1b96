package com.valsalin.framework.ocr;

import com.valsalin.framework.ocr.request.ValsaLinOcrRequest;
import com.valsalin.framework.ocr.response.ValsaLinBizLicenseOcrResponse;
import com.valsalin.framework.ocr.response.ValsaLinIdCardOcrResponse;

/**
 * Implementations need ValsaLinOcrClientType to be registered; lookup uses the annotation's code,
 * while getOcrClientTypeCode is only reported in responses.
 */
public interface IOcrClient {

    /**
     * 获取OCR标识
     */
    String getOcrClientTypeCode();

    /**
     * 获取OCR描述
     */
    String getOcrClientTypeDesc();

    /**
     * 解析身份证OCR信息
     */
    ValsaLinIdCardOcrResponse parseIdCardOcrInfo(ValsaLinOcrRequest request);

    /**
     * 解析营业执照OCR信息
     */
    ValsaLinBizLicenseOcrResponse parseBizLicenseOcrInfo(ValsaLinOcrRequest request);
}
