/*
 * State of an export task: its id, RUNNING or ABORT, and when it was aborted.
 */
package com.valsalin.framework.excel.model;

import java.util.Date;

import lombok.Data;

/**
 * 导出任务状态，存于redis
 */
@Data
public class TaskInfo {

    public static final String RUNNING = "RUNNING";

    public static final String ABORT = "ABORT";

    private Long taskId;

    private String status;

    /**
     * Set when the task is aborted.
     */
    private Date abortTime;
}
