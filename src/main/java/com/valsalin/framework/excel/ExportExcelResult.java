/*
 * Result of an export: success flags, message, file paths, row count, duration and task status.
 * Lombok's @Data generates the accessors. Because the boolean field is named isSuccess, Lombok
 * names them isSuccess() and setSuccess(). Fields not set by a constructor keep false, 0 or null
 * until their setters are called.
 */
package com.valsalin.framework.excel;

import lombok.Data;

/**
 * @Description: 导出excel结果
 */
@Data
public class ExportExcelResult {
    /**
     * 是否成功
     */
    private boolean isSuccess;

    /**
     * 是否部分成功
     */
    private boolean partialSuccess;
    /**
     * 消息提示
     */
    private String message;
    /**
     * 导出文件路径
     */
    private String exportFilePath;
    /**
     * 导出文件本地存储路径
     */
    private String localFilePath;

    /**
     * 导出总行数
     */
    private long totalRowCount;

    /**
     * 导出耗时
     */
    private long exportDuration;

    /**
     * 任务状态
     */
    private String taskStatus;

    public ExportExcelResult() {
    }

    public ExportExcelResult(boolean isSuccess, String message) {
        this.isSuccess = isSuccess;
        this.message = message;
    }

    public ExportExcelResult(boolean isSuccess, String message, String exportFilePath) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.exportFilePath = exportFilePath;
    }

    /**
     * Only this constructor fills localFilePath, totalRowCount and exportDuration; partialSuccess
     * and taskStatus are never set by any constructor.
     */
    public ExportExcelResult(boolean isSuccess, String message, String exportFilePath, String localFilePath, long totalRowCount, long exportDuration) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.exportFilePath = exportFilePath;
        this.localFilePath = localFilePath;
        this.totalRowCount = totalRowCount;
        this.exportDuration = exportDuration;
    }
}
