/*
 * One task of an approval instance: its times, link, status, result and handler. The two desc
 * getters turn a missing status or result into "未知".
 */
package com.valsalin.framework.dingtalk.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;

/**
 * 审批实例中待执行的任务
 */
@Data
public class OaProcessInstanceTask {

    /**
     * 任务ID
     */
    private String taskId;

    /**
     * 任务创建时间
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    /**
     * 任务完成时间
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date finishTime;

    /**
     * 任务URL
     */
    private String taskUrl;

    /**
     * 任务状态
     */
    private OaProcessInstanceTaskStatus taskStatus;

    /**
     * 任务结果
     */
    private OaProcessInstanceTaskResult taskResult;

    /**
     * 查询到的用户Id
     */
    private String sourceUserId;

    /**
     * 任务处理人用户信息
     */
    private SystemUserInfo sysUserInfo;

    private String activityId;

    /**
     * A null status gives "未知" instead of failing.
     */
    public String getTaskStatusDesc() {
        if (taskStatus != null) {
            return taskStatus.getDesc();
        }else{
            return "未知";
        }
    }

    public String getTaskResultDesc() {
        if (taskResult != null) {
            return taskResult.getDesc();
        }else{
            return "未知";
        }
    }
}
