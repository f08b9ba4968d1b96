/*
 * Entry point for OCR calls. Each public method asks the client manager for the current client,
 * delegates to it, and wraps the result in a ValsaLinOcrResponse with that client's code and
 * description. ID-card parsing makes one client call per non-empty image URL, so at most two, and
 * merges the front and back results through IdCardResponseWrapper. Business-license parsing
 * forwards the caller's request in a single call.
 */
package com.valsalin.framework.ocr;

import com.valsalin.framework.ocr.request.ValsaLinIdCardOcrRequest;
import com.valsalin.framework.ocr.request.ValsaLinOcrRequest;
import com.valsalin.framework.ocr.request.ValsaLinOcrType;
import com.valsalin.framework.ocr.response.ValsaLinBizLicenseOcrResponse;
import com.valsalin.framework.ocr.response.ValsaLinIdCardOcrResponse;
import com.valsalin.framework.ocr.response.ValsaLinOcrResponse;
import com.valsalin.framework.ocr.utils.IdCardResponseWrapper;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public class ValsaLinOcrEngine {
    private final static Logger log = LoggerFactory.getLogger(ValsaLinOcrEngine.class);

    /**
     * OCR引擎管理器
     */
    private final ValsaLinOcrClientManager ocrEngineManager;

    /**
     * 根据配置解析身份证信息
     */
    public ValsaLinOcrResponse<ValsaLinIdCardOcrResponse> parseIdCardOcrInfo(ValsaLinIdCardOcrRequest request) {

        // The client is looked up on each call rather than cached here. That one instance then
        // serves both card sides and supplies the code and description in the response.
        IOcrClient ocrClient = ocrEngineManager.getCurrentOcrClient();

        return parseIdCardOcrInfo(ocrClient, request);
    }

    /**
     * 解析身份证信息
     */
    private ValsaLinOcrResponse<ValsaLinIdCardOcrResponse> parseIdCardOcrInfo(IOcrClient ocrClient, ValsaLinIdCardOcrRequest request) {

        if (log.isDebugEnabled()) {
            log.debug("parseIdCardOcrInfo.Request={}", request);
        }

        // A fresh request is built for the back side, so the object already passed to the client
        // for the front is never altered afterwards.
        ValsaLinOcrRequest ocrRequest = new ValsaLinOcrRequest();

        // 解析身份证正面
        ValsaLinIdCardOcrResponse frontResponse = null;
        // 解析身份证反面
        ValsaLinIdCardOcrResponse backResponse = null;

        // A null or empty URL skips that side and leaves its response null. For example, with only
        // a front URL there is one client call, and the wrapper receives (front, null).
        if (StringUtils.isNotEmpty(request.getIdCardFrontImageUrl())) {
            ocrRequest.setOcrType(ValsaLinOcrType.ID_CARD_FRONT);
            ocrRequest.setImageUrl(request.getIdCardFrontImageUrl());
            // 适配OCR客户端,返回身份证信息
            frontResponse = ocrClient.parseIdCardOcrInfo(ocrRequest);
        }
        if (StringUtils.isNotEmpty(request.getIdCardBackImageUrl())) {
            ocrRequest = new ValsaLinOcrRequest();
            ocrRequest.setOcrType(ValsaLinOcrType.ID_CARD_BACK);
            ocrRequest.setImageUrl(request.getIdCardBackImageUrl());
            // 适配OCR客户端,返回身份证信息
            backResponse = ocrClient.parseIdCardOcrInfo(ocrRequest);
        }

        // Either argument may be null, including both when neither URL is set or when a client
        // returns null after a failure.
        ValsaLinIdCardOcrResponse response = IdCardResponseWrapper.wrapperIdCardResponse(frontResponse, backResponse);

        ValsaLinOcrResponse<ValsaLinIdCardOcrResponse> idCardResponse = new ValsaLinOcrResponse<>();

        idCardResponse.setContent(response);
        // These values come from the client's own methods, not from the annotation used to
        // register it.
        idCardResponse.setOcrClientTypeCode(ocrClient.getOcrClientTypeCode());
        idCardResponse.setOcrClientTypeDesc(ocrClient.getOcrClientTypeDesc());

        if (log.isDebugEnabled()) {
            log.debug("parseIdCardOcrInfo.Response={}", idCardResponse);
        }

        return idCardResponse;
    }

    /**
     * 根据配置解析营业执照信息
     */
    public ValsaLinOcrResponse<ValsaLinBizLicenseOcrResponse> parseBizLicenseOcrInfo(ValsaLinOcrRequest request) {

        IOcrClient ocrClient = ocrEngineManager.getCurrentOcrClient();

        return parseBizLicenseOcrInfo(ocrClient, request);
    }

    /**
     * 解析营业执照信息
     */
    private ValsaLinOcrResponse<ValsaLinBizLicenseOcrResponse> parseBizLicenseOcrInfo(IOcrClient ocrClient, ValsaLinOcrRequest request) {

        if (log.isDebugEnabled()) {
            log.debug("parseBizLicenseOcrInfo.Request={}", request);
        }

        // The request goes through as given; its ocrType is neither set nor checked for licenses.
        ValsaLinBizLicenseOcrResponse response = ocrClient.parseBizLicenseOcrInfo(request);

        ValsaLinOcrResponse<ValsaLinBizLicenseOcrResponse> bizLicenseResponse = new ValsaLinOcrResponse<>();

        bizLicenseResponse.setContent(response);
        bizLicenseResponse.setOcrClientTypeCode(ocrClient.getOcrClientTypeCode());
        bizLicenseResponse.setOcrClientTypeDesc(ocrClient.getOcrClientTypeDesc());

        if (log.isDebugEnabled()) {
            log.debug("parseBizLicenseOcrInfo.Response={}", bizLicenseResponse);
        }

        return bizLicenseResponse;
    }
}
