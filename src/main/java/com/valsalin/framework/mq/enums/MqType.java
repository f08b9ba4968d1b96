package com.valsalin.framework.mq.enums;

/**
 * Codes are stored as-is in mq_type; SendMqTaskBiz sends ORDER_MQ (ignoring case) as an ordered
 * message and every other type as a normal one.
 */
public enum MqType {

    NORMAL("NORMAL", "普通消息"),
    ORDER_MQ("ORDER_MQ", "顺序消息"),
    BROADCAST_MQ("BROADCAST_MQ", "广播消息"),
    ;

    private final String code;
    private final String desc;

    MqType(String code, String desc) {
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
