package com.valsalin.demo.task;

import com.valsalin.framework.model.TaskAware;

import lombok.Data;

/**
 * Argument of the @AsyncExec test methods: carries the task id handed in by the aspect.
 */
@Data
public class WebTaskDemoParam implements TaskAware {

    private Long taskId;

    private String taskName;

    private Long taskTotalCount;

    private long sleepMillis;

    private boolean fail;
}
