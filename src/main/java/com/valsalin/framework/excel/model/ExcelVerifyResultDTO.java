/*
 * Result of checking an import template: a success flag and a message, made only through the two
 * factory methods.
 */
package com.valsalin.framework.excel.model;

import lombok.Getter;

/**
 * 导入模板校验结果
 */
@Getter
public class ExcelVerifyResultDTO {

    private boolean success;

    private String msg;

    /**
     * A success also carries a message.
     */
    public static ExcelVerifyResultDTO success(String msg) {
        ExcelVerifyResultDTO result = new ExcelVerifyResultDTO();
        result.success = true;
        result.msg = msg;
        return result;
    }

    public static ExcelVerifyResultDTO fail(String msg) {
        ExcelVerifyResultDTO result = new ExcelVerifyResultDTO();
        result.success = false;
        result.msg = msg;
        return result;
    }
}
