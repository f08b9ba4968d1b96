/*
 * Maps integer SMS send-state codes to enum constants, each with a Chinese label, and looks up a
 * constant by its code.
 */
package com.valsalin.framework.sms.enums;

public enum  SmsStateEnum {

    SMS_STATE_INIT(0, "未知"),
    SMS_STATE_SUCCESS(1, "成功"),
    SMS_STATE_FAIL(2, "失败");


    private int code;
    private String desc;

    SmsStateEnum(int code, String desc){
        this.code = code;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public int getCode() {
        return code;
    }

    /**
     * Lookup walks every constant; a null code, or a code that matches none (for example 3),
     * returns null.
     */
    public static SmsStateEnum getEnum(Integer code){
        if(code==null){
            return null;
        }
        for(SmsStateEnum e: SmsStateEnum.values()){
            if(e.getCode() == code){
                return e;
            }
        }
        return null;
    }
}
