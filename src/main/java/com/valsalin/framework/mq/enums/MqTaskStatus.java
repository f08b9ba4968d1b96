package com.valsalin.framework.mq.enums;

/**
 * Codes are stored as-is in mq_task_status, and SendMqTaskMapper compares against the literals
 * 'WAIT_SEND', 'SEND_FAILED' and 'SEND_SUCCESS', so renaming a code breaks those queries.
 */
public enum MqTaskStatus {

    WAIT_SEND("WAIT_SEND", "等待发送"),
    SEND_SUCCESS("SEND_SUCCESS", "发送成功"),
    SEND_FAILED("SEND_FAILED", "发送失败"),
    CONSUMED("CONSUMED", "已消费"),
    RESENT("RESENT", "已重新发送"),
    ;

    private final String code;
    private final String desc;

    MqTaskStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

}
