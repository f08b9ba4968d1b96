/*
 * Lists the possible results of an approval instance, each pairing the raw text value with Chinese
 * display text, and parses that text back into a constant.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OaProcessInstanceOperationResult {
    EMPTY("", "空"),
    AGREE("agree", "同意"),
    REFUSE("refuse", "拒绝"),
    UNKNOWN("unknown", "未知"),
    ;

    @Getter
    private final String value;

    @Getter
    private final String desc;

    OaProcessInstanceOperationResult(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    private static final Logger log = LoggerFactory.getLogger(OaProcessInstanceOperationResult.class);

    /**
     * Compares each constant's value case-insensitively, so "AGREE" gives AGREE and "" gives
     * EMPTY; null or any unmatched text falls through to UNKNOWN.
     */
    public static OaProcessInstanceOperationResult parseInstanceResult(String value) {
        try {
            for (OaProcessInstanceOperationResult result : OaProcessInstanceOperationResult.values()) {
                if (StringUtils.equalsIgnoreCase(result.getValue(), value)) {
                    return result;
                }
            }
        } catch (Exception ex) {
            log.error("OaProcessInstanceOperationResult.ParseError.SourceValue={}", value);
        }
        return UNKNOWN;
    }

}
