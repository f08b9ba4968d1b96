package com.valsalin.framework.ocr.response;

import lombok.Data;

/**
 * ocr返回结果
 * @other <p>文件名称: ValsaLinOcrResponse</p>
 */
@Data
public class ValsaLinOcrResponse<T> {

    /**
     * 请求ID
     */
    private String requestId;

    /**
     * ocr业务类型编码
     */
    private String ocrClientTypeCode;

    /**
     * ocr业务类型描述
     */
    private String ocrClientTypeDesc;

    /**
     * ocr识别结果
     */
    private T content;

}
