/*
 * Lists the kinds of logged operation, each pairing a short code with a Chinese label. Main-table
 * and detail-table variants differ by an ITEM_ prefix on the code. parseOperation maps a stored
 * code back to its label.
 */
package com.valsalin.framework.bizlog.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志操作类型枚举
 *
 */
public enum LogOperateType {
    // 主表
    MAIN_TABLE_INSERT("INSERT", "主表新增"),
    MAIN_TABLE_UPDATE("UPDATE", "主表更改"),
    MAIN_TABLE_DELETE("DELETE", "主表删除"),
    MAIN_TABLE_LOGIC_DELETE("LOGIC_DELETE", "主表逻辑删除"),

    // 明细表
    ITEM_TABLE_INSERT("ITEM_INSERT", "明细新增"),
    ITEM_TABLE_UPDATE("ITEM_UPDATE", "明细更改"),
    ITEM_TABLE_DELETE("ITEM_DELETE", "明细删除"),
    ITEM_TABLE_LOGIC_DELETE("ITEM_LOGIC_DELETE", "明细逻辑删除");

    private final String operationCode;
    private final String operationValue;

    LogOperateType(String operationCode, String operationValue){
        this.operationValue = operationValue;
        this.operationCode = operationCode;
    }

    /**
     * Scans every constant and compares codes exactly, so case matters: "ITEM_DELETE" returns
     * "明细删除", while "item_delete", an unknown code, null or "" returns null.
     */
    public static String parseOperation(String operationCode) {
        if (StringUtils.isNotEmpty(operationCode)) {
            for (LogOperateType operationTypeEnum : LogOperateType.values()) {
                if (operationTypeEnum.getOperationCode().equals(operationCode)) {
                    return operationTypeEnum.getOperationValue();
                }
            }
        }

        return null;
    }


    /**
     * Returns the code rather than the constant name, so string concatenation yields "ITEM_INSERT"
     * instead of "ITEM_TABLE_INSERT".
     */
    public String toString(){
        return getOperationCode();
    }

    public String getOperationCode() {
        return operationCode;
    }

    public String getOperationValue() {
        return operationValue;
    }
}
