/*
 * Enumerates twelve operation kinds, UNKNOWN included, each storing its name as value and a
 * Chinese label as desc. parseOperationType is the tolerant entry point: it never throws, so an
 * unexpected operation string still yields a usable constant.
 */
package com.valsalin.framework.dingtalk.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OaProcessOperationType {

    EXECUTE_TASK_NORMAL("EXECUTE_TASK_NORMAL", "正常执行任务"),
    EXECUTE_TASK_AGENT("EXECUTE_TASK_AGENT", "代理人执行任务"),
    APPEND_TASK_BEFORE("APPEND_TASK_BEFORE", "前加签任务"),
    APPEND_TASK_AFTER("APPEND_TASK_AFTER", "后加签任务"),
    REDIRECT_TASK("REDIRECT_TASK", "转交任务"),
    START_PROCESS_INSTANCE("START_PROCESS_INSTANCE", "发起流程实例"),
    TERMINATE_PROCESS_INSTANCE("TERMINATE_PROCESS_INSTANCE", "终止(撤销)流程实例"),
    FINISH_PROCESS_INSTANCE("FINISH_PROCESS_INSTANCE", "结束流程实例"),
    ADD_REMARK("ADD_REMARK", "添加评论"),
    REDIRECT_PROCESS("REDIRECT_PROCESS", "审批退回"),
    PROCESS_CC("PROCESS_CC", "抄送"),
    UNKNOWN("UNKNOWN", "未知");

    private static final Logger log = LoggerFactory.getLogger(OaProcessOperationType.class);

    private final String value;

    private final String desc;

    OaProcessOperationType(String value, String desc) {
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
     * Because value equals the constant name for every constant, a string taken from getValue
     * round-trips through this method; "ADD_REMARK" gives ADD_REMARK, whereas an unlisted string
     * is logged at error level and comes back as UNKNOWN.
     */
    public static OaProcessOperationType parseOperationType(String value) {
        try {
            return OaProcessOperationType.valueOf(value);
        } catch (Exception ex) {
            log.error("OaProcessOperationType.ParseError.SourceValue={}", value);
            return UNKNOWN;
        }
    }
}
