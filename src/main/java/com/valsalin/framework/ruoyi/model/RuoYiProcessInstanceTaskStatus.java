/*
 * Resolves a raw approval-task status string into NEW, RUNNING, COMPLETED or UNKNOWN.
 * parseInstanceStatus looks the string up by constant name and logs any failure before falling
 * back to UNKNOWN.
 */
package com.valsalin.framework.ruoyi.model;

import lombok.extern.slf4j.Slf4j;

/**
 * 审批任务状态
 */
@Slf4j
public enum RuoYiProcessInstanceTaskStatus {
    /**
     * value:NEW desc:新创建
     */
    NEW("NEW", "新创建"),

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

    RuoYiProcessInstanceTaskStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    private final String value;

    private final String desc;

    /**
     * 获取值域
     * @return 值域
     */
    public String getValue() {
        return value;
    }

    /**
     * 获取描述
     * @return 描述
     */
    public String getDesc() {
        return desc;
    }

    /**
     * 获取任务状态
     * @param value 实际值
     * @return 对应状态
     */
    public static RuoYiProcessInstanceTaskStatus parseInstanceStatus(String value) {
        try{
            // This is an exact lookup by constant name that respects case, so "NEW" gives NEW.
            // "new" or null throws, and the catch turns it into UNKNOWN after logging.
            return RuoYiProcessInstanceTaskStatus.valueOf(value);
        }
        catch (Exception ex){
            log.error("RuoYiProcessInstanceTaskStatus.ParseError.SourceValue={}", value);
        }

        return UNKNOWN;
    }
}
