/*
 * Maps a raw approval-result string onto one of four fixed results, each holding a code and a
 * display description. parseInstanceResult is the only lookup and falls back to UNKNOWN instead of
 * throwing, so callers always get a constant back.
 */
package com.valsalin.framework.ruoyi.model;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * 审批结果（审核结果）
 */
@Slf4j
public enum RuoYiProcessInstanceOperationResult {

    /**
     * value: AGREE, desc: 同意
     */
    AGREE("AGREE", "同意"),

    /**
     * value: REFUSE, desc:拒绝
     */
    REFUSE("REFUSE", "拒绝"),

    /**
     * value: NONE, desc: 空
     */
    NONE("NONE", "空"),

    /**
     * value: UNKNOWN, desc: 未知
     */
    UNKNOWN("UNKNOWN", "未知");

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    private final String value;

    private final String desc;

    RuoYiProcessInstanceOperationResult(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }


    /**
     * 转换结果
     * @param value 原数据
     * @return 结果
     */
    public static RuoYiProcessInstanceOperationResult parseInstanceResult(String value) {

        // This default is kept when no constant's code matches. Null input also ends here, because
        // null never equals a non-null code.
        RuoYiProcessInstanceOperationResult ret = UNKNOWN;

        try{
            for(RuoYiProcessInstanceOperationResult baseEnum : RuoYiProcessInstanceOperationResult.values()) {
                // The comparison ignores case, so "refuse" or "Refuse" both give REFUSE and stop
                // the loop, while "ok" matches nothing and leaves UNKNOWN.
                if(StringUtils.equalsIgnoreCase(baseEnum.getValue(), value)) {
                    ret = baseEnum;
                    break;
                }
            }
        }catch (Exception ex){
            log.error("RuoYiProcessInstanceOperationResult.ParseError.SourceValue={}", value);
        }

        return ret;
    }
}
