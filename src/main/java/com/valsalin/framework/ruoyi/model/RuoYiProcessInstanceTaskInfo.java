package com.valsalin.framework.ruoyi.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;

/**
 * 若依审批节点（任务）信息
 */
@Data
public class RuoYiProcessInstanceTaskInfo {
    /**
     * 任务ID
     */
    private String taskId;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 审批人ID
     */
    private String assigneeUserId;

    /**
     * 审批人名称
     */
    private String assigneeUserName;

    /**
     * 任务创建时间
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /**
     * 任务完成时间
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date finishTime;

    /**
     * 任务状态
     */
    private RuoYiProcessInstanceTaskStatus taskStatus;

    /**
     * 任务结果
     */
    private RuoYiProcessInstanceTaskResult taskResult;

    /**
     * 审批意见
     */
    private String comment;
}
