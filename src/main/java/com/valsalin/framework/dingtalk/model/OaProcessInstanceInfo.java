/*
 * Carries one approval instance as a Lombok data bean: title and ids, create and finish times,
 * form values, originator (as nested objects and as flat id and department fields), status,
 * result, operation records and pending tasks. Both times are written as yyyy-MM-dd HH:mm:ss by
 * fastjson and by Jackson, the Jackson side in GMT+8. The two description getters turn the status
 * and result enums into display text.
 */
package com.valsalin.framework.dingtalk.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.dingtalk.api.response.OapiProcessinstanceGetResponse;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class OaProcessInstanceInfo {

    /**
     * 审批单标题
     */
    private String processTitle;

    /**
     * 实例Id
     */
    private String processInstanceId;

    private String businessId;

    /**
     * 审核创建时间
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    /**
     * 审核完成时间
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date finishTime;

    /**
     * 参数数据列表
     */
    private List<OapiProcessinstanceGetResponse.FormComponentValueVo> formComponentValues;

    /**
     * 发起人用户信息
     */
    private SystemUserInfo originatorUserInfo;

    private String originatorUserId;

    /**
     * 发起人所在部门
     */
    private SystemDepartInfo originatorDepartInfo;

    private String originatorDepartName;

    private String originatorDepartId;

    /**
     * 审核状态
     */
    private OaProcessInstanceStatus status;

    /**
     * 审批结果
     */
    private OaProcessInstanceOperationResult result;

    /**
     * 审核流转操作记录列表
     */
    private List<OaProcessInstanceRecord> oaProcessInstanceRecordList;

    /**
     * 待执行的任务的关联信息
     */
    private List<OaProcessInstanceTask> oaProcessInstanceTaskList;

    /**
     * As a getter, this also appears as a derived oaProcessInstanceStatusDesc property when
     * Jackson or fastjson serializes the bean; an unset status gives 未知.
     */
    public String getOaProcessInstanceStatusDesc() {
        if (status != null) {
            return status.getDesc();
        }else{
            return "未知";
        }
    }

    /**
     * Same fallback for the result: null gives 未知, otherwise the enum's own desc.
     */
    public String getOaProcessInstanceOperationResultDesc() {
        if (result != null) {
            return result.getDesc();
        }else{
            return "未知";
        }
    }
}
