/*
 * Lists the recognizable document kinds, each with an integer value and display text. The Tencent
 * client compares against these constants by identity.
 */
package com.valsalin.framework.ocr.request;

public enum ValsaLinOcrType {
    /**
     * 身份证正面
     */
    ID_CARD_FRONT(1, "身份证正面"),
    /**
     * 身份证反面
     */
    ID_CARD_BACK(2, "身份证反面"),
    /**
     * 营业执照
     */
    BIZ_LICENSE(3, "营业执照"),

    /**
     * 其他
     */
    OTHER(99, "其他");

    private final String desc;

    /**
     * The values are not contiguous: OTHER uses 99.
     */
    private final int value;

    ValsaLinOcrType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public int getValue() {
        return value;
    }
}
