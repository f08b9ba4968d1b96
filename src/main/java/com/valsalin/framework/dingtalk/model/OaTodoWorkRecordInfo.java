/*
 * A pending approval item: instance id, title, link and task id.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Data;

/**
 * 待办审批任务
 */
@Data
public class OaTodoWorkRecordInfo {

    /**
     * 审批实例ID
     */
    private String processInstanceId;

    private String title;

    private String url;

    private String taskId;
}
