/*
 * Pairs one image location with the type that selects the parse path.
 */
package com.valsalin.framework.ocr.request;

import lombok.Data;

@Data
public class ValsaLinOcrRequest {

    /**
     * 图片OSSKEY或html或http图片地址
     */
    private String imageUrl;

    /**
     * 图片识别类型
     */
    private ValsaLinOcrType ocrType;

}
