/*
 * Converts a task status string into one of seven constants, each carrying its name as value and a
 * Chinese label as desc; any string that names no constant becomes UNKNOWN after an error log
 * entry.
 */
package com.valsalin.framework.dingtalk.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OaProcessInstanceTaskStatus {

    NEW("NEW", "未启动"),
    RUNNING("RUNNING", "处理中"),
    PAUSED("PAUSED", "暂停"),
    CANCELED("CANCELED", "取消"),
    COMPLETED("COMPLETED", "完成"),
    TERMINATED("TERMINATED", "终止"),
    UNKNOWN("UNKNOWN", "未知");

    private static final Logger log = LoggerFactory.getLogger(OaProcessInstanceTaskStatus.class);

    private final String value;

    private final String desc;

    OaProcessInstanceTaskStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Catching Exception covers both IllegalArgumentException for an unmatched name and
     * NullPointerException for null, so "PAUSED" returns PAUSED while "paused" logs the input and
     * returns UNKNOWN.
     */
    public static OaProcessInstanceTaskStatus parseInstanceTaskStatus(String value) {
        try {
            return OaProcessInstanceTaskStatus.valueOf(value);
        } catch (Exception ex) {
            log.error("OaProcessInstanceTaskStatus.ParseError.SourceValue={}", value);
            return UNKNOWN;
        }
    }
}
