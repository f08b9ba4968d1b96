/*
 * Describes one step in an approval's history: who acted, the user id that was looked up, when,
 * the kind of operation, its result, the remark and any attachments. The operation time is
 * formatted for both fastjson and Jackson, with Jackson fixed to GMT+8.
 */
package com.valsalin.framework.dingtalk.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class OaProcessInstanceRecord {
    /**
     * 操作人用户信息
     */
    private SystemUserInfo sysUserInfo;

    /**
     * 查询到的用户Id
     */
    private String sourceUserId;

    /**
     * 审核操作时间
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date operateTime;

    /**
     * 审核操作操作类型
     */
    private OaProcessOperationType operationType;

    /**
     * 审批结果
     */
    private OaProcessRecordOperationResult operationResult;

    /**
     * 审批意见
     */
    private String remark;

    /**
     * 审批单关联的附件
     */
    private List<OaProcessAttachment> attachmentList;

    /**
     * As a getter, this is also emitted as a derived property on serialization; a null operation
     * type yields 未知 instead of failing.
     */
    public String getOaProcessOperationTypeDesc() {
        if (operationType != null) {
            return operationType.getDesc();
        }else{
            return "未知";
        }
    }

    /**
     * A null result gives 未知; otherwise the enum's own desc is returned.
     */
    public String getOaProcessRecordOperationResultDesc() {
        if (operationResult != null) {
            return operationResult.getDesc();
        }else{
            return "未知";
        }
    }
}
