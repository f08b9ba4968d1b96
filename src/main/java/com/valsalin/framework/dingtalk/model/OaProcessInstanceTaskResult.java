/*
 * Turns a task result string into one of five fixed constants, each holding its own name as value
 * plus a Chinese label as desc, so callers never get an exception for unexpected input.
 */
package com.valsalin.framework.dingtalk.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OaProcessInstanceTaskResult {

    AGREE("AGREE", "同意"),
    REFUSE("REFUSE", "拒绝"),
    REDIRECTED("REDIRECTED", "转交"),
    NONE("NONE", "空"),
    UNKNOWN("UNKNOWN", "未知");

    private static final Logger log = LoggerFactory.getLogger(OaProcessInstanceTaskResult.class);

    private final String value;

    private final String desc;

    OaProcessInstanceTaskResult(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static OaProcessInstanceTaskResult parseInstanceTaskResult(String value) {
        try {
            // valueOf matches the constant name case-sensitively, so "AGREE" yields AGREE but
            // "agree" or null throws and lands in the catch below.
            return OaProcessInstanceTaskResult.valueOf(value);
        } catch (Exception ex) {
            log.error("OaProcessInstanceTaskResult.ParseError.SourceValue={}", value);
            return UNKNOWN;
        }
    }
}
