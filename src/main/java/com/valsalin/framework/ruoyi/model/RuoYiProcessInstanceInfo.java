package com.valsalin.framework.ruoyi.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 若依审批流程实例信息
 */
@Data
public class RuoYiProcessInstanceInfo {
    /**
     * 工作流程id
     */
    private String processInstanceId;

    /**
     * 业务审批流程编码（XXXX流程编码）
     */
    private String processInstanceCode;

    /**
     * 审批流程名称
     */
    private String processInstanceName;

    /**
     * 审批开始时间
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date startTime;

    /**
     * 审批结束时间
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date finishTime;

    /**
     * 发起人信息
     */
    private RuoYiUserInfo startUserInfo;

    /**
     * 发起人（员工号）
     */
    private String startUserId;

    /**
     * 发起人名称
     */
    private String startUserName;

    /**
     * 发起人部门ID
     */
    private String startDeptId;

    /**
     * 发起人部门名称
     */
    private String startDeptName;

    /**
     * 审批状态
     */
    private RuoYiProcessInstanceStatus processInstanceStatus;

    /**
     * 审核结果
     */
    private RuoYiProcessInstanceOperationResult processInstanceResult;

    /**
     * 审批节点信息
     */
    private List<RuoYiProcessInstanceTaskInfo> processInstanceTaskInfoList;
}
