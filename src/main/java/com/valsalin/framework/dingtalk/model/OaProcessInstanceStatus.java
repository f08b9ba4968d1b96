/*
 * Names the approval instance states, each with a value equal to its constant name and Chinese
 * display text.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OaProcessInstanceStatus {
    NEW("NEW", "新创建"),
    RUNNING("RUNNING", "审批中"),
    TERMINATED("TERMINATED", "被终止"),
    COMPLETED("COMPLETED", "完成"),
    CANCELED("CANCELED", "取消"),
    UNKNOWN("UNKNOWN", "未知状态"),
    ;


    OaProcessInstanceStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }


    @Getter
    private final String value;

    @Getter
    private final String desc;

    private static final Logger log = LoggerFactory.getLogger(OaProcessInstanceStatus.class);

    /**
     * Relies on valueOf, so matching is exact and case-sensitive: "RUNNING" parses, but "running",
     * null or unknown text is logged and yields UNKNOWN.
     */
    public static OaProcessInstanceStatus parseInstanceStatus(String value) {
        try {
            return OaProcessInstanceStatus.valueOf(value);
        } catch (Exception ex) {
            log.error("OaProcessInstanceStatus.ParseError.SourceValue={}", value);
        }
        return UNKNOWN;
    }
}
