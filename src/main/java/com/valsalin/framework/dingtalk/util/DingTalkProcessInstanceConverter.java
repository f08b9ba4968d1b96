/*
 * Turns DingTalk process-instance responses into the OaProcessInstanceInfo model and enriches the
 * raw user and department ids through the user and department services. The detail overload
 * converts the instance, then each operation record, then each pending task, calling the user
 * service once per participant. Its cost therefore grows with the number of records and tasks, and
 * any ApiException from a lookup aborts the whole conversion. The list overload fills only the
 * summary fields and the originator. Enum fields are parsed from raw strings by the model enums'
 * parse methods.
 */
package com.valsalin.framework.dingtalk.util;

import cn.hutool.core.util.NumberUtil;

import com.dingtalk.api.response.OapiProcessinstanceGetResponse;
import com.dingtalk.api.response.OapiProcessinstanceListResponse;
import com.taobao.api.ApiException;
import com.valsalin.framework.dingtalk.model.OaProcessAttachment;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceInfo;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceOperationResult;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceRecord;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceStatus;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceTask;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceTaskResult;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceTaskStatus;
import com.valsalin.framework.dingtalk.model.OaProcessOperationType;
import com.valsalin.framework.dingtalk.model.OaProcessRecordOperationResult;
import com.valsalin.framework.dingtalk.model.SystemDepartInfo;
import com.valsalin.framework.dingtalk.model.SystemUserInfo;
import com.valsalin.framework.dingtalk.service.DingTalkDepartService;
import com.valsalin.framework.dingtalk.service.DingTalkUserService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DingTalkProcessInstanceConverter {
    private static final Logger log = LoggerFactory.getLogger(DingTalkProcessInstanceConverter.class);

    private final DingTalkUserService userService;

    private final DingTalkDepartService departService;

    @Autowired
    public DingTalkProcessInstanceConverter(DingTalkUserService userService, DingTalkDepartService departService) {
        this.userService = userService;
        this.departService = departService;
    }

    /**
     * Maps one operation record and always keeps the raw operator id in sourceUserId. Resolved
     * user details are attached only when the id lacks the V00_ prefix and the lookup returns a
     * user; otherwise sysUserInfo stays unset. The attachment list is always set, and is empty
     * when the record has none.
     */
    private OaProcessInstanceRecord convertToInstanceRecord(OapiProcessinstanceGetResponse.OperationRecordsVo recordsVo,
            String accessToken) throws ApiException {
        OaProcessInstanceRecord instanceRecord = new OaProcessInstanceRecord();
        instanceRecord.setRemark(recordsVo.getRemark());
        instanceRecord.setOperateTime(recordsVo.getDate());
        instanceRecord.setOperationType(OaProcessOperationType.parseOperationType(recordsVo.getOperationType()));
        instanceRecord.setOperationResult(OaProcessRecordOperationResult.parseInstanceResult(recordsVo.getOperationResult()));
        instanceRecord.setSourceUserId(recordsVo.getUserid());
        // StringUtils.startsWith returns false for a null id, so a null id is still passed to the
        // user service.
        if (!StringUtils.startsWith(recordsVo.getUserid(), "V00_")) {
            SystemUserInfo taskOperateUserInfo = userService.selectUserInfo(recordsVo.getUserid(), accessToken);
            if (taskOperateUserInfo != null) {
                instanceRecord.setSysUserInfo(taskOperateUserInfo);
            }
        }
        List<OaProcessAttachment> attachmentList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(recordsVo.getAttachments())) {
            for (OapiProcessinstanceGetResponse.Attachment attachment : recordsVo.getAttachments()) {
                OaProcessAttachment processAttachment = new OaProcessAttachment();
                processAttachment.setFileName(attachment.getFileName());
                processAttachment.setFileId(attachment.getFileId());
                processAttachment.setFileType(attachment.getFileType());
                processAttachment.setFileSize(attachment.getFileSize());
                attachmentList.add(processAttachment);
            }
        }
        instanceRecord.setAttachmentList(attachmentList);
        return instanceRecord;
    }


    /**
     * Maps one pending task like a record: the raw id is always kept, and user details are added
     * only for non-V00_ ids that resolve.
     */
    private OaProcessInstanceTask convertToInstanceTask(OapiProcessinstanceGetResponse.TaskTopVo taskVo,
            String accessToken) throws ApiException {
        OaProcessInstanceTask instanceTask = new OaProcessInstanceTask();
        instanceTask.setTaskId(taskVo.getTaskid());
        instanceTask.setCreateTime(taskVo.getCreateTime());
        instanceTask.setFinishTime(taskVo.getFinishTime());
        instanceTask.setTaskUrl(taskVo.getUrl());
        instanceTask.setTaskStatus(OaProcessInstanceTaskStatus.parseInstanceTaskStatus(taskVo.getTaskStatus()));
        instanceTask.setTaskResult(OaProcessInstanceTaskResult.parseInstanceTaskResult(taskVo.getTaskResult()));
        instanceTask.setSourceUserId(taskVo.getUserid());
        if (!StringUtils.startsWith(taskVo.getUserid(), "V00_")) {
            SystemUserInfo taskOperateUserInfo = userService.selectUserInfo(taskVo.getUserid(), accessToken);
            if (taskOperateUserInfo != null) {
                instanceTask.setSysUserInfo(taskOperateUserInfo);
            }
        }
        instanceTask.setActivityId(taskVo.getActivityId());
        return instanceTask;
    }

    /**
     * 转换审批实例详情(包含审批记录等详情)
     */
    public OaProcessInstanceInfo convertToProcessInstanceInfo(OapiProcessinstanceGetResponse.ProcessInstanceTopVo instanceTopVo,
            String accessToken) throws ApiException {
        // Both the record list and the task list are set non-null, even when the response has no
        // records or tasks.
        OaProcessInstanceInfo processInstanceInfo = new OaProcessInstanceInfo();
        // The id is taken from the response's main-process-instance field, while the list overload
        // uses its processInstanceId field.
        processInstanceInfo.setProcessInstanceId(instanceTopVo.getMainProcessInstanceId());
        processInstanceInfo.setProcessTitle(instanceTopVo.getTitle());
        processInstanceInfo.setBusinessId(instanceTopVo.getBusinessId());
        processInstanceInfo.setCreateTime(instanceTopVo.getCreateTime());
        processInstanceInfo.setFinishTime(instanceTopVo.getFinishTime());

        processInstanceInfo.setResult(OaProcessInstanceOperationResult.parseInstanceResult(instanceTopVo.getResult()));
        processInstanceInfo.setStatus(OaProcessInstanceStatus.parseInstanceStatus(instanceTopVo.getStatus()));
        // May be null and is stored as-is. The raw originatorUserId is always kept.
        processInstanceInfo.setOriginatorUserId(instanceTopVo.getOriginatorUserid());
        // Unlike records and tasks, the originator is looked up with no V00_ prefix check. A null
        // from the user service, whether from a failure or a cached 60121 id, is stored directly.
        SystemUserInfo originatorUserInfo = userService.selectUserInfo(instanceTopVo.getOriginatorUserid(), accessToken);
        processInstanceInfo.setOriginatorUserInfo(originatorUserInfo);

        // The department id text is parsed once. The same long goes to the department service and
        // is written back through String.valueOf, so the stored id is the parsed number's text
        // rather than the raw field, unlike the list overload.
        long departId = NumberUtil.parseLong(instanceTopVo.getOriginatorDeptId());
        SystemDepartInfo departInfo = departService.selectDepartInfo(departId, accessToken, false);
        processInstanceInfo.setOriginatorDepartInfo(departInfo);
        processInstanceInfo.setOriginatorDepartId(String.valueOf(departId));
        processInstanceInfo.setOriginatorDepartName(instanceTopVo.getOriginatorDeptName());
        // 审批记录
        List<OaProcessInstanceRecord> instanceRecordList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(instanceTopVo.getOperationRecords())) {
            // 获取审批记录
            for (OapiProcessinstanceGetResponse.OperationRecordsVo recordsVo : instanceTopVo.getOperationRecords()) {
                // Records are converted in response order, and each may cost one user-detail call.
                OaProcessInstanceRecord instanceRecord = this.convertToInstanceRecord(recordsVo, accessToken);
                instanceRecordList.add(instanceRecord);
            }
        }
        // 审批中，待执行的审批人
        List<OaProcessInstanceTask> instanceTaskList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(instanceTopVo.getTasks())) {
            // 获取审批人的信息
            for (OapiProcessinstanceGetResponse.TaskTopVo taskVo : instanceTopVo.getTasks()) {
                // Tasks keep response order, and each non-V00_ task adds one more user-detail
                // call.
                OaProcessInstanceTask taskInfo = this.convertToInstanceTask(taskVo, accessToken);
                instanceTaskList.add(taskInfo);
            }
        }
        processInstanceInfo.setOaProcessInstanceRecordList(instanceRecordList);
        processInstanceInfo.setOaProcessInstanceTaskList(instanceTaskList);
        // Form component values are passed through as the response's own objects, without
        // conversion.
        processInstanceInfo.setFormComponentValues(instanceTopVo.getFormComponentValues());
        return processInstanceInfo;
    }


    /**
     * Builds a summary from a list-query entry: the result is fixed to UNKNOWN instead of being
     * parsed, the record list is empty, and tasks and form values are left unset.
     */
    public OaProcessInstanceInfo convertToProcessInstanceInfo(OapiProcessinstanceListResponse.ProcessInstanceTopVo instanceTopVo,
            String accessToken) throws ApiException {
        OaProcessInstanceInfo processInstanceInfo = new OaProcessInstanceInfo();
        processInstanceInfo.setProcessInstanceId(instanceTopVo.getProcessInstanceId());
        processInstanceInfo.setProcessTitle(instanceTopVo.getTitle());
        processInstanceInfo.setBusinessId(instanceTopVo.getBusinessId());
        processInstanceInfo.setCreateTime(instanceTopVo.getCreateTime());
        processInstanceInfo.setFinishTime(instanceTopVo.getFinishTime());
        processInstanceInfo.setResult(OaProcessInstanceOperationResult.UNKNOWN);
        processInstanceInfo.setStatus(OaProcessInstanceStatus.parseInstanceStatus(instanceTopVo.getStatus()));
        processInstanceInfo.setOriginatorUserId(instanceTopVo.getOriginatorUserid());
        SystemUserInfo originatorUserInfo = userService.selectUserInfo(instanceTopVo.getOriginatorUserid(), accessToken);
        processInstanceInfo.setOriginatorUserInfo(originatorUserInfo);

        long departId = NumberUtil.parseLong(instanceTopVo.getOriginatorDeptId());
        // Here the raw department id text is stored, while departId is still parsed for the
        // lookup.
        processInstanceInfo.setOriginatorDepartId(instanceTopVo.getOriginatorDeptId());
        SystemDepartInfo departInfo = departService.selectDepartInfo(departId, accessToken, false);
        processInstanceInfo.setOriginatorDepartInfo(departInfo);
        // 审批记录
        List<OaProcessInstanceRecord> instanceRecordList = new ArrayList<>();
        // Setting an empty list keeps the record list non-null for objects built by this overload.
        processInstanceInfo.setOaProcessInstanceRecordList(instanceRecordList);
        return processInstanceInfo;
    }


}
