/*
 * A multithreaded task accepts an assigned id and reports its name and total count.
 */
package com.valsalin.framework.model;

/**
 *
 * 多线程任务
 */
public interface TaskAware {

    void setTaskId(Long taskId);

    /**
     * 任务名
     */
     String getTaskName();

    Long getTaskTotalCount();

}
