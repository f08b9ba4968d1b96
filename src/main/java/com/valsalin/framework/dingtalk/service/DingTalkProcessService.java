/*
 * Wraps DingTalk's legacy OAPI approval-process endpoints: fetching one instance or a page of
 * instances, listing instance ids, acting on a task, listing a user's pending tasks, getting an
 * attachment download link, and terminating or creating an instance. Each method builds a client
 * bound to its fixed endpoint URL through the injected DingTalkClientBuilder, fills in an SDK
 * request and executes it with the caller's access token. The service keeps no per-call state.
 * Instance detail objects from the get and list calls go through DingTalkProcessInstanceConverter,
 * which also receives the token. When a response is unsuccessful, the query and action methods
 * return null, false, an empty list or an empty result object. Creation instead throws
 * ApiException, and the file-link call returns the error message text.
 */
package com.valsalin.framework.dingtalk.service;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessInstanceTerminateRequest;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskQueryRequest;
import com.dingtalk.api.request.OapiProcessinstanceCreateRequest;
import com.dingtalk.api.request.OapiProcessinstanceExecuteV2Request;
import com.dingtalk.api.request.OapiProcessinstanceFileUrlGetRequest;
import com.dingtalk.api.request.OapiProcessinstanceGetRequest;
import com.dingtalk.api.request.OapiProcessinstanceListRequest;
import com.dingtalk.api.request.OapiProcessinstanceListidsRequest;
import com.dingtalk.api.response.OapiProcessInstanceTerminateResponse;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskQueryResponse;
import com.dingtalk.api.response.OapiProcessinstanceCreateResponse;
import com.dingtalk.api.response.OapiProcessinstanceExecuteV2Response;
import com.dingtalk.api.response.OapiProcessinstanceFileUrlGetResponse;
import com.dingtalk.api.response.OapiProcessinstanceGetResponse;
import com.dingtalk.api.response.OapiProcessinstanceListResponse;
import com.dingtalk.api.response.OapiProcessinstanceListidsResponse;
import com.taobao.api.ApiException;
import com.valsalin.framework.dingtalk.DingTalkClientBuilder;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceInfo;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceOperationResult;
import com.valsalin.framework.dingtalk.model.OaTodoWorkRecordInfo;
import com.valsalin.framework.dingtalk.model.SelectProcessInstanceInfoListResult;
import com.valsalin.framework.dingtalk.model.SelectTodoWorkRecordInfoListResult;
import com.valsalin.framework.dingtalk.util.DingTalkProcessInstanceConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose only instance state is the two constructor-injected collaborators, so one
 * instance can serve concurrent callers as far as this class is concerned.
 */
@Component
public class DingTalkProcessService {
    private static final Logger log = LoggerFactory.getLogger(DingTalkProcessService.class);

    private final DingTalkClientBuilder dingTalkClientBuilder;
    private final DingTalkProcessInstanceConverter instanceConverter;

    /**
     * Each URL is passed to buildDingTalkClient, and the resulting client is bound to it, so the
     * constant alone decides which DingTalk API a method reaches.
     */
    private static final String DINGTALK_PROCESS_GET_URL = "https://oapi.dingtalk.com/topapi/processinstance/get";
    private static final String DINGTALK_PROCESS_LIST_URL = "https://oapi.dingtalk.com/topapi/processinstance/list";
    private static final String DINGTALK_PROCESS_LIST_IDS_URL = "https://oapi.dingtalk.com/topapi/processinstance/listids";
    private static final String DINGTALK_PROCESS_EXECUTE_URL = "https://oapi.dingtalk.com/topapi/process/instance/execute";
    private static final String DINGTALK_PROCESS_INSTANCE_CREATE_URL = "https://oapi.dingtalk.com/topapi/processinstance/create";
    private static final String DINGTALK_PROCESS_TERMINATE_URL = "https://oapi.dingtalk.com/topapi/process/instance/terminate";
    private static final String DINGTALK_PROCESS_TODO_LIST_URL = "https://oapi.dingtalk.com/topapi/process/workrecord/task/query";
    private static final String DINGTALK_PROCESS_FILE_URL_GET = "https://oapi.dingtalk.com/topapi/processinstance/file/url/get";

    @Autowired
    public DingTalkProcessService(DingTalkClientBuilder dingTalkClientBuilder, DingTalkProcessInstanceConverter instanceConverter) {
        this.dingTalkClientBuilder = dingTalkClientBuilder;
        this.instanceConverter = instanceConverter;
    }

    /**
     * 获取审批实例详情
     *
     * @param processInstanceId 审批实例Id
     * @param accessToken       accessToken
     * @return 审批实例详情
     */
    public OaProcessInstanceInfo selectProcessInstanceInfo(String processInstanceId, String accessToken) throws ApiException {
        // A fresh client is built on every call; nothing is cached between calls.
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_PROCESS_GET_URL);
        OapiProcessinstanceGetRequest getRequest = new OapiProcessinstanceGetRequest();
        getRequest.setProcessInstanceId(processInstanceId);
        OapiProcessinstanceGetResponse rsp = dingTalkClient.execute(getRequest, accessToken);
        // A failed call logs and returns null, and a successful call without an instance body also
        // returns null, so a null result alone does not tell the caller which case happened.
        if (rsp.isSuccess()) {
            OapiProcessinstanceGetResponse.ProcessInstanceTopVo instanceTopVo = rsp.getProcessInstance();
            if (instanceTopVo == null) {
                return null;
            }
            // The access token is passed on to the converter along with the raw instance.
            return instanceConverter.convertToProcessInstanceInfo(instanceTopVo, accessToken);
        }
        log.error("DingTalk.selectProcessInstanceInfo.Code={},ErrorMsg={}", rsp.getErrcode(), rsp.getErrmsg());
        return null;
    }

    /**
     * 获取审批实例列表信息
     *
     * @param processCode   审批模板标识ProcessCode
     * @param userIdList    用户Id列表
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param getSize       每页数量 最大20
     * @param getCursor     分页起始点
     * @param accessToken   accessToken
     * @return 符合条件的审批实例结果信息
     */
    public SelectProcessInstanceInfoListResult selectProcessInstanceInfoList(String processCode, String userIdList,
                                                                             Date startTime, Date endTime, Long getSize, Long getCursor, String accessToken) throws ApiException {
        // The page size is checked locally before any network call: 25 throws ApiException here,
        // while 20 passes through. The Long is unboxed, so a null size fails with
        // NullPointerException rather than the API error.
        if (getSize > 20) {
            throw new ApiException("Size cannot more than 20!");
        }
        SelectProcessInstanceInfoListResult selectProcessInstanceInfoListResult = new SelectProcessInstanceInfoListResult();
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_PROCESS_LIST_URL);
        OapiProcessinstanceListRequest getRequest = new OapiProcessinstanceListRequest();
        getRequest.setProcessCode(processCode);
        // startTime is required and dereferenced directly; endTime is optional and is only sent
        // when present.
        getRequest.setStartTime(startTime.getTime());
        if (endTime != null) {
            getRequest.setEndTime(endTime.getTime());
        }
        getRequest.setUseridList(userIdList);
        // The cursor is sent unchanged; passing the nextCursor from a previous result continues
        // the paging.
        getRequest.setCursor(getCursor);
        getRequest.setSize(getSize);
        OapiProcessinstanceListResponse rsp = dingTalkClient.execute(getRequest, accessToken);
        // On failure, or when the result is missing, the returned object is the freshly
        // constructed one with no list or cursor set.
        if (rsp.isSuccess() && rsp.getResult() != null) {
            OapiProcessinstanceListResponse.PageResult result = rsp.getResult();
            List<OaProcessInstanceInfo> processInfoList = new ArrayList<>();
            // Items are converted one by one in response order, so the output list keeps the page
            // order from DingTalk.
            for (OapiProcessinstanceListResponse.ProcessInstanceTopVo instanceTopVo : result.getList()) {
                OaProcessInstanceInfo instanceInfo = instanceConverter.convertToProcessInstanceInfo(instanceTopVo, accessToken);
                processInfoList.add(instanceInfo);
            }
            selectProcessInstanceInfoListResult.setProcessInstanceInfoList(processInfoList);
            // Whether more pages exist is derived only from whether DingTalk returned a next
            // cursor. nextCursor is copied only in that case and otherwise keeps the result
            // object's default.
            selectProcessInstanceInfoListResult.setHasMoreInstanceInfo(rsp.getResult().getNextCursor() != null);
            if (rsp.getResult().getNextCursor() != null) {
                selectProcessInstanceInfoListResult.setNextCursor(rsp.getResult().getNextCursor());
            }
        } else {
            log.error("DingTalk.selectProcessInstanceInfoList.Code={},ErrorMsg={}", rsp.getErrcode(), rsp.getErrmsg());
        }
        return selectProcessInstanceInfoListResult;
    }


    /**
     * 获取审批实例Id
     *
     * @param processCode 审批模板标识ProcessCode
     * @param userIdList  用户Id列表
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @param getSize     每页数量 最大20
     * @param accessToken accessToken
     * @return 符合条件的审批实例Id列表
     */
    public List<String> selectProcessInstanceIdList(String processCode, String userIdList,
                                                    Date startTime, Date endTime, Long getSize, String accessToken) throws ApiException {
        // Same limit as the list query, and the size is sent to the API as there.
        if (getSize > 20) {
            throw new ApiException("Size cannot more than 20!");
        }
        // This method has no cursor parameter, so each call returns only the first page of
        // matching ids, capped at getSize.
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_PROCESS_LIST_IDS_URL);
        OapiProcessinstanceListidsRequest getRequest = new OapiProcessinstanceListidsRequest();
        getRequest.setProcessCode(processCode);
        getRequest.setStartTime(startTime.getTime());
        getRequest.setSize(getSize);
        if (endTime != null) {
            getRequest.setEndTime(endTime.getTime());
        }
        getRequest.setUseridList(userIdList);
        OapiProcessinstanceListidsResponse rsp = dingTalkClient.execute(getRequest, accessToken);
        // The id list from DingTalk is returned directly on success. On failure a new empty list
        // is returned, so callers never receive null from this method.
        if (rsp.isSuccess() && rsp.getResult() != null) {
            return rsp.getResult().getList();
        }
        log.error("DingTalk.selectProcessInstanceInfoList.Code={},ErrorMsg={}", rsp.getErrcode(), rsp.getErrmsg());
        return new ArrayList<>();
    }

    /**
     * 提交审批实例的操作
     *
     * @param executeUserId     审批执行人Id
     * @param processInstanceId 实例Id
     * @param taskId            任务Id
     * @param operationResult   审批操作类型
     * @param remark            备注
     * @param accessToken       accessToken
     * @return 审批结果操作结果
     */
    public boolean executeProcessInstance(String executeUserId, String processInstanceId, String taskId,
                                          OaProcessInstanceOperationResult operationResult, String remark, String accessToken) throws ApiException {
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_PROCESS_EXECUTE_URL);
        // The V2 execute request wraps an inner ExecuteTaskRequest that carries every field of the
        // action.
        OapiProcessinstanceExecuteV2Request req = new OapiProcessinstanceExecuteV2Request();
        OapiProcessinstanceExecuteV2Request.ExecuteTaskRequest executeTaskRequest = new OapiProcessinstanceExecuteV2Request.ExecuteTaskRequest();
        executeTaskRequest.setProcessInstanceId(processInstanceId);
        executeTaskRequest.setActionerUserid(executeUserId);
        // The task id arrives as a String and is converted with Hutool's NumberUtil to the long
        // the request field needs.
        executeTaskRequest.setTaskId(NumberUtil.parseLong(taskId));
        executeTaskRequest.setRemark(remark);
        // The enum's value is what DingTalk receives as the action result.
        executeTaskRequest.setResult(operationResult.getValue());
        req.setRequest(executeTaskRequest);
        OapiProcessinstanceExecuteV2Response rsp = dingTalkClient.execute(req, accessToken);
        // The Boolean result is unboxed. A successful response with a null result falls through
        // and yields false, the same as a failure.
        if (rsp.isSuccess() && rsp.getResult() != null) {
            return rsp.getResult();
        }
        log.error("DingTalk.executeProcessInstance.Code={},ErrorMsg={}", rsp.getErrcode(), rsp.getErrmsg());
        return false;
    }

    /**
     * 获取待办的审批实例列表
     *
     * @param userId      用户Id
     * @param offset      偏移
     * @param count       获取数量
     * @param accessToken accessToken
     * @return 待办的审批
     */
    public SelectTodoWorkRecordInfoListResult selectTodoProcessInstanceList(String userId, long offset, long count,
                                                                            String accessToken) throws ApiException {
        // This object is returned as is when the call fails or the page is empty, leaving its list
        // and paging fields unset.
        SelectTodoWorkRecordInfoListResult todoWorkRecordInfoListResult = new SelectTodoWorkRecordInfoListResult();
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_PROCESS_TODO_LIST_URL);
        OapiProcessWorkrecordTaskQueryRequest req = new OapiProcessWorkrecordTaskQueryRequest();
        req.setUserid(userId);
        req.setOffset(offset);
        req.setCount(count);
        // The status filter is fixed at 0 for every query; callers cannot choose another status.
        req.setStatus(0L);
        OapiProcessWorkrecordTaskQueryResponse rsp = dingTalkClient.execute(req, accessToken);
        if (rsp.isSuccess() && rsp.getResult() != null) {
            // Records are mapped only when the page is non-empty; an empty page returns without
            // setting hasMoreTodoWork.
            if (CollectionUtils.isNotEmpty(rsp.getResult().getList())) {
                List<OaTodoWorkRecordInfo> workRecordInfoList = new ArrayList<>();
                for (OapiProcessWorkrecordTaskQueryResponse.WorkRecordVo recordVo : rsp.getResult().getList()) {
                    OaTodoWorkRecordInfo recordInfo = new OaTodoWorkRecordInfo();
                    recordInfo.setProcessInstanceId(recordVo.getInstanceId());
                    recordInfo.setTitle(recordVo.getTitle());
                    recordInfo.setUrl(recordVo.getUrl());
                    recordInfo.setTaskId(recordVo.getTaskId());
                    workRecordInfoList.add(recordInfo);
                }
                todoWorkRecordInfoListResult.setTodoWorkRecordInfoList(workRecordInfoList);
                // 是否还有更多
                boolean hasMoreRecord = rsp.getResult().getHasMore() && rsp.getResult().getList().size() == count;
                todoWorkRecordInfoListResult.setHasMoreTodoWork(hasMoreRecord);
                if (hasMoreRecord) {
                    todoWorkRecordInfoListResult.setNextOffset(offset + count);
                }
            }
        } else {
            log.error("DingTalk.executeProcessInstance.Code={},ErrorMsg={}", rsp.getErrcode(), rsp.getErrmsg());
        }
        return todoWorkRecordInfoListResult;
    }

    /**
     * 获取文件下载链接
     *
     * @param processInstanceId 审批实例Id
     * @param fileId            文件Id
     * @param accessToken       accessToken
     * @return 文件下载链接，失败时返回错误信息
     */
    public String getProcessInstanceFile(String processInstanceId, String fileId, String accessToken) throws ApiException {
        // Requests a download link for one attachment of an instance; the inner GrantCspaceRequest
        // carries both ids.
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_PROCESS_FILE_URL_GET);
        OapiProcessinstanceFileUrlGetRequest getRequest = new OapiProcessinstanceFileUrlGetRequest();
        OapiProcessinstanceFileUrlGetRequest.GrantCspaceRequest obj1 = new OapiProcessinstanceFileUrlGetRequest.GrantCspaceRequest();
        obj1.setProcessInstanceId(processInstanceId);
        obj1.setFileId(fileId);
        getRequest.setRequest(obj1);
        OapiProcessinstanceFileUrlGetResponse response = dingTalkClient.execute(getRequest, accessToken);
        // The full response is serialised to JSON and logged at info level on every call, whether
        // or not it succeeded.
        log.info("【获取下载文件】流程【{}】成功...", JSON.toJSONString(response));
        // Both outcomes are returned as a String, the download URI on success and DingTalk's error
        // message otherwise, so the caller has to tell them apart by content.
        if (response.isSuccess()) {
            return response.getResult().getDownloadUri();
        }
        return response.getErrmsg();
    }

    /**
     * 终止审批实例
     *
     * @param processInstanceId 审批实例Id
     * @param accessToken       accessToken
     * @return 终止结果
     */
    public boolean terminateProcessInstance(String processInstanceId, String accessToken) throws ApiException {
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_PROCESS_TERMINATE_URL);
        OapiProcessInstanceTerminateRequest req = new OapiProcessInstanceTerminateRequest();
        OapiProcessInstanceTerminateRequest.TerminateProcessInstanceRequestV2 terminateProcessReq =
                new OapiProcessInstanceTerminateRequest.TerminateProcessInstanceRequestV2();
        terminateProcessReq.setProcessInstanceId(processInstanceId);
        // The termination is flagged as a system action rather than one by a named user, which is
        // why no user id is sent.
        terminateProcessReq.setIsSystem(true);
        req.setRequest(terminateProcessReq);
        OapiProcessInstanceTerminateResponse rsp = dingTalkClient.execute(req, accessToken);
        // As with execute, a missing Boolean result on a successful response is reported as false.
        if (rsp.isSuccess() && rsp.getResult() != null) {
            return rsp.getResult();
        }
        log.error("DingTalk.terminateProcessInstance.Code={},ErrorMsg={}", rsp.getErrcode(), rsp.getErrmsg());
        return false;
    }

    /**
     * 创建钉钉审批流
     *
     * @param processCode              审批key
     * @param createUserId             用户id
     * @param createDepartId           部门id
     * @param formComponentValueVoList 审批表单参数列表
     * @param accessToken              token信息
     * @return 创建的审批流id
     * @throws ApiException 异常
     */
    public String createProcessInstance(String processCode, String createUserId, Long createDepartId, List<OapiProcessinstanceCreateRequest.FormComponentValueVo> formComponentValueVoList, String accessToken) throws ApiException {
        // Creates an instance of the template processCode, originated by createUserId in
        // department createDepartId, with the given form values sent unchanged.
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_PROCESS_INSTANCE_CREATE_URL);
        OapiProcessinstanceCreateRequest request = new OapiProcessinstanceCreateRequest();
        request.setProcessCode(processCode);
        request.setOriginatorUserId(createUserId);
        request.setDeptId(createDepartId);
        request.setFormComponentValues(formComponentValueVoList);
        // Only the execute call is timed, and the elapsed milliseconds are logged afterwards when
        // info logging is enabled.
        long startTime = System.currentTimeMillis();
        if (log.isInfoEnabled()) {
            log.info("提交钉钉OA的开始时间：" + new Date());
        }
        OapiProcessinstanceCreateResponse rsp = dingTalkClient.execute(request, accessToken);
        long endTime = System.currentTimeMillis();
        if (log.isInfoEnabled()) {
            log.info("实际提交OA的时间：" + (endTime - startTime));
        }
        // Unlike the query methods, creation never returns null on failure. It throws ApiException
        // carrying DingTalk's error code and message, so callers always receive a real instance id
        // or an exception.
        if (rsp.isSuccess()) {
            return rsp.getProcessInstanceId();
        }
        throw new ApiException(rsp.getErrorCode(), String.format("发起审批流程时发生异常！%s", rsp.getErrmsg()));
    }
}
