/*
 * Holds the current import table config and the accumulated error message in per-thread slots, so
 * one thread never reads another's values. Each value stays until removed or replaced, so a pooled
 * thread keeps it into its next task unless the remove methods are called.
 */
package com.valsalin.framework.excel.handler;

import com.valsalin.framework.excel.model.ImportTableConfig;

/**
 * ExcelImport相关配置类
 *
 */
public class ExcelImportConfigHelper {

    /**
     * 存放ExcelImportVerifyHandler 数据校验处理类逻辑的线程局部变量
     */
    private static final ThreadLocal<ImportTableConfig> CURRENT_IMPORT_CONFIG = new ThreadLocal<>();

    /**
     * 存放ExcelImportVerifyHandler 数据校验处理类逻辑的校验错误信息(单个单元格错误)
     */
    private static final ThreadLocal<StringBuilder> ERROR_MSG = new ThreadLocal<>();

    /**
     * 设置当前导入表配置
     *
     * @param config
     */
    public static void setCurrentTableConfig(ImportTableConfig config) {
        CURRENT_IMPORT_CONFIG.set(config);
    }

    /**
     * 获取当前导入表配置
     */
    public static ImportTableConfig getCurrentTableConfig() {
        return CURRENT_IMPORT_CONFIG.get();
    }

    /**
     * 清空当前配置参数
     */
    public static void removeTableConfig() {
        CURRENT_IMPORT_CONFIG.remove();
    }

    /**
     * 设置当前异常信息
     */
    public static void setErrorMsg(StringBuilder errorMsg) {
        ERROR_MSG.set(errorMsg);
    }

    /**
     * 获取当前异常信息
     */
    public static StringBuilder getErrorMsg() {
        // Returns null when nothing was set on this thread.
        return ERROR_MSG.get();
    }

    /**
     * 清空异常信息
     */
    public static void removeErrorMsg() {
        ERROR_MSG.remove();
    }
}
