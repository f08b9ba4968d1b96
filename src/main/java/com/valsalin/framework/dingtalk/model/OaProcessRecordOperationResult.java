/*
 * Parses an operation result string into AGREE, REFUSE, NONE or UNKNOWN, each pairing its name as
 * value with a Chinese label as desc.
 */
package com.valsalin.framework.dingtalk.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OaProcessRecordOperationResult {

    AGREE("AGREE", "同意"),
    REFUSE("REFUSE", "拒绝"),
    NONE("NONE", "空"),
    UNKNOWN("UNKNOWN", "未知");

    private static final Logger log = LoggerFactory.getLogger(OaProcessRecordOperationResult.class);

    private final String value;

    private final String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    OaProcessRecordOperationResult(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Unlike the task result constants there is no REDIRECTED here, so "REDIRECTED" fails valueOf,
     * is logged and maps to UNKNOWN.
     */
    public static OaProcessRecordOperationResult parseInstanceResult(String value) {
        try {
            return OaProcessRecordOperationResult.valueOf(value);
        } catch (Exception ex) {
            log.error("OaProcessRecordOperationResult.ParseError.SourceValue={}", value);
            return UNKNOWN;
        }
    }
}
