/*
 * Carries the image locations for both sides of an ID card in one request.
 */
package com.valsalin.framework.ocr.request;

import lombok.Data;

@Data
public class ValsaLinIdCardOcrRequest {

    /**
     * 身份证人像面OSSKEY或html或http图片地址
     */
    private String idCardFrontImageUrl;

    /**
     * 身份证国徽面OSSKEY或html或http图片地址
     */
    private String idCardBackImageUrl;

}
