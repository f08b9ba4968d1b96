/*
 * Maps a raw result string for a single approval task onto AGREE, REFUSE, NONE or UNKNOWN. Each
 * constant holds a code and a description, and parseInstanceResult resolves strings by code with
 * UNKNOWN as the fallback.
 */
package com.valsalin.framework.ruoyi.model;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * 任务执行结果(审核结果)
 */
@Slf4j
public enum  RuoYiProcessInstanceTaskResult {
    /**
     * value: AGREE, desc: 同意
     */
    AGREE("AGREE", "同意"),

    /**
     * value: REFUSE, desc: 拒绝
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

    RuoYiProcessInstanceTaskResult(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * 转换结果
     * @param value 原数据
     * @return 结果
     */
    public static RuoYiProcessInstanceTaskResult parseInstanceResult(String value) {

        // Stays UNKNOWN when nothing matches. Null never equals a non-null code, so null input
        // also yields UNKNOWN.
        RuoYiProcessInstanceTaskResult ret = UNKNOWN;

        try{
            for(RuoYiProcessInstanceTaskResult baseEntry : RuoYiProcessInstanceTaskResult.values()) {
                // The match on the code ignores case, so "agree" gives AGREE, and the first match
                // ends the loop.
                if(StringUtils.equalsIgnoreCase(baseEntry.getValue(), value)) {
                    ret = baseEntry;
                    break;
                }
            }
        }catch (Exception ex){
            log.error("RuoYiProcessInstanceOperationResult.ParseError.SourceValue={}", value);
        }

        return ret;
    }
}
