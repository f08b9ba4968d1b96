package com.valsalin.framework.excel.progress;

/**
 * Receives progress updates, each addressed to the user given by userId.
 */
public interface ProgressHandler {

    /**
     * 更新进度
     *
     * @param percentage 进度百分比
     * @param message    进度描述
     * @param userId     被推送用户id
     */
    void updateProgress(Long percentage, String message, Long userId);
}
