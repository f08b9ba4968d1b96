/*
 * Turns a raw process-instance status string into RUNNING, COMPLETED or UNKNOWN through
 * parseInstanceStatus. Any string it cannot map is logged and becomes UNKNOWN.
 */
package com.valsalin.framework.ruoyi.model;

import lombok.extern.slf4j.Slf4j;

/**
 * 审批状态
 */
@Slf4j
public enum RuoYiProcessInstanceStatus {
    /**
     * value:RUNNING desc:审批中
     */
    RUNNING("RUNNING", "审批中"),

    /**
     * value:COMPLETED desc:完成
     */
    COMPLETED("COMPLETED", "完成"),

    /**
     * value:UNKNOWN desc:未知状态
     */
    UNKNOWN("UNKNOWN", "未知状态");

    RuoYiProcessInstanceStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    private final String value;

    private final String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 获取流程实例状态
     * @param value 实际值
     * @return 对应状态
     */
    public static RuoYiProcessInstanceStatus parseInstanceStatus(String value) {
        try{
           // valueOf matches the constant name exactly and with case, so "RUNNING" works.
           // "running" or null throws, is logged, and ends at UNKNOWN below.
           return RuoYiProcessInstanceStatus.valueOf(value);
        }
        catch (Exception ex){
            log.error("RuoYiProcessInstanceStatus.ParseError.SourceValue={}", value);
        }

        return UNKNOWN;
    }
}
