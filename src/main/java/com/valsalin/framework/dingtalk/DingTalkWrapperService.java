/*
 * Fronts the DingTalk department, user, process, message, robot and third-party auth services
 * behind one Spring component. Almost every public method first asks the access-token service for
 * an application token and passes it into a single delegate call, so this class keeps no token in
 * a field. Robot group messages use a separate robot token instead, and the auth-code lookup
 * resolves a union id before fetching a token. The department walks recurse through child
 * departments with a 10 ms pause after each list call, and the user-to-department helpers chain
 * lookups defined in this class.
 */
package com.valsalin.framework.dingtalk;

import com.dingtalk.api.request.OapiProcessinstanceCreateRequest;
import com.valsalin.framework.dingtalk.config.DingTalkConfiguration;
import com.valsalin.framework.dingtalk.model.BatchSendMsgResultDTO;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceInfo;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceOperationResult;
import com.valsalin.framework.dingtalk.model.SelectProcessInstanceInfoListResult;
import com.valsalin.framework.dingtalk.model.SelectTodoWorkRecordInfoListResult;
import com.valsalin.framework.dingtalk.model.SystemDepartInfo;
import com.valsalin.framework.dingtalk.model.SystemUserInfo;
import com.valsalin.framework.dingtalk.service.DingTalkAccessTokenService;
import com.valsalin.framework.dingtalk.service.DingTalkDepartService;
import com.valsalin.framework.dingtalk.service.DingTalkMessageService;
import com.valsalin.framework.dingtalk.service.DingTalkProcessService;
import com.valsalin.framework.dingtalk.service.DingTalkRobotService;
import com.valsalin.framework.dingtalk.service.DingTalkThirdAuthUserService;
import com.valsalin.framework.dingtalk.service.DingTalkUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DingTalkWrapperService {

    private static final Logger log = LoggerFactory.getLogger(DingTalkWrapperService.class);
    private final DingTalkDepartService departService;
    private final DingTalkUserService userService;
    private final DingTalkAccessTokenService accessTokenService;
    private final DingTalkProcessService processService;
    private final DingTalkConfiguration dingTalkConfig;
    private final DingTalkThirdAuthUserService dingTalkThirdAuthUserService;
    private final DingTalkMessageService dingTalkMessageService;
    private final DingTalkRobotService dingTalkRobotService;

    @Autowired
    public DingTalkWrapperService(DingTalkDepartService departService, DingTalkUserService userService, DingTalkAccessTokenService accessTokenService, DingTalkProcessService processService, DingTalkConfiguration dingTalkConfig, DingTalkThirdAuthUserService dingTalkThirdAuthUserService, DingTalkMessageService dingTalkMessageService, DingTalkRobotService dingTalkRobotService) {
        this.departService = departService;
        this.userService = userService;
        this.accessTokenService = accessTokenService;
        this.processService = processService;
        this.dingTalkConfig = dingTalkConfig;
        this.dingTalkThirdAuthUserService = dingTalkThirdAuthUserService;
        this.dingTalkMessageService = dingTalkMessageService;
        this.dingTalkRobotService = dingTalkRobotService;
    }

    /**
     * Returns the application token that most methods below fetch for themselves; the robot group
     * messages use a different token.
     */
    public String selectAccessToken() throws Exception {
        return accessTokenService.selectDingTalkAccessToken();
    }

    /**
     * Walks the whole tree from the top with users; see the two-argument form for its cost.
     */
    public List<SystemDepartInfo> selectDepartAndUserInfo() throws Exception {
        return selectDepartAndUserInfo(null, true);
    }

    /**
     * Builds the tree depth-first: lists the departments under parentDeptId, attaches each one's
     * users, then recurses into it, stopping where the department service returns no departments.
     * A false selectSubDepart only stops recursion at the first level, because every recursive
     * call passes true. Example: 3 top departments with 2 children each and no grandchildren cost
     * 1 + 3 + 6 = 10 list calls, 10 pauses (at least 100 ms) and 9 user-list calls, plus one token
     * lookup per list call.
     */
    public List<SystemDepartInfo> selectDepartAndUserInfo(Long parentDeptId, boolean selectSubDepart) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        List<SystemDepartInfo> departInfoList = departService.selectDepartList(parentDeptId, accessToken);
        // Sits right after each department list call, so the number of pauses equals the number of
        // list calls in the walk, not the number of departments.
        sleepThread();
        for (SystemDepartInfo departInfo : departInfoList) {
            // Users are fetched for every department at every level, including those that have
            // children, always with 0L as the third argument.
            List<SystemUserInfo> userInfoList = userService.selectUserList(departInfo.getDepartId(), accessToken, 0L);
            departInfo.setUserInfoList(userInfoList);
            if (selectSubDepart) {
                List<SystemDepartInfo> subDepartInfoList = selectDepartAndUserInfo(departInfo.getDepartId(), true);
                // A department without children is left with whatever child list the model holds
                // by default rather than receiving an empty list.
                if (CollectionUtils.isNotEmpty(subDepartInfoList)) {
                    departInfo.setChildDepartInfoList(subDepartInfoList);
                }
            }
        }
        return departInfoList;
    }

    /**
     * Walks the whole tree from the top without users.
     */
    public List<SystemDepartInfo> selectDepart() throws Exception {
        return selectDepart(null, true);
    }

    /**
     * Same depth-first walk as selectDepartAndUserInfo minus the user lookups, so it costs only
     * the list calls, their pauses and one token lookup per level; again only a top-level false
     * selectSubDepart stops recursion.
     */
    public List<SystemDepartInfo> selectDepart(Long parentDeptId, boolean selectSubDepart) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        List<SystemDepartInfo> departInfoList = departService.selectDepartList(parentDeptId, accessToken);
        sleepThread();
        for (SystemDepartInfo departInfo : departInfoList) {
            if (selectSubDepart) {
                List<SystemDepartInfo> subDepartInfoList = selectDepart(departInfo.getDepartId(), true);
                if (CollectionUtils.isNotEmpty(subDepartInfoList)) {
                    departInfo.setChildDepartInfoList(subDepartInfoList);
                }
            }
        }
        return departInfoList;
    }

    /**
     * Behaves the same as selectDepartInfoByDeptId: both fetch a token and call the department
     * service with true as the third argument.
     */
    public SystemDepartInfo selectDepartById(Long deptId) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return departService.selectDepartInfo(deptId, accessToken, true);
    }


    /**
     * An interrupt is logged, the interrupt status is restored, and the caller's walk ends with an
     * exception.
     */
    private void sleepThread() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("DingTalkWrapperService.sleepThread.Error", e);
            throw new IllegalStateException("DingTalkWrapperService.sleepThread interrupted", e);
        }
    }

    /**
     * Like the other pass-throughs, the token is looked up anew on each call and handed to the
     * process service together with both ids.
     */
    public String getProcessInstanceFile(String processInstanceId, String fileId) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return processService.getProcessInstanceFile(processInstanceId, fileId, accessToken);
    }

    /**
     * 根据工作流实例id，查询工作流实例详细信息
     *
     * @param processInstanceId
     * @return
     * @throws Exception
     */
    public OaProcessInstanceInfo selectProcessInstanceInfo(String processInstanceId) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return processService.selectProcessInstanceInfo(processInstanceId, accessToken);
    }

    public String selectUserIdByMobile(String mobile) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return userService.selectUserIdByMobile(mobile, accessToken);
    }

    /**
     * Two chained lookups share one token: mobile to user id, then user id to full info. No null
     * check sits between them, so whatever the first lookup returns for an unknown mobile goes
     * straight into the second.
     */
    public SystemUserInfo selectUserInfoByMobile(String mobile) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        String userId = userService.selectUserIdByMobile(mobile, accessToken);
        return userService.selectUserInfo(userId, accessToken);
    }

    public SystemUserInfo selectUserInfoByUserId(String userId) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return userService.selectUserInfo(userId, accessToken);
    }

    /**
     * Called once per department id by both membership helpers below, each time with its own token
     * lookup.
     */
    public SystemDepartInfo selectDepartInfoByDeptId(Long departId) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return departService.selectDepartInfo(departId, accessToken, true);
    }

    /**
     * 获取审批实例列表
     *
     * @param processCode  审批实例所属的审批模板唯一码
     * @param userIdList   发起人user_id列表
     * @param startTime    开始时间
     * @param endTime      结束时间
     * @param getSize      表示分页大小
     * @param getCursor    表示分页查询的游标
     * @return
     * @throws Exception
     */
    public SelectProcessInstanceInfoListResult selectProcessInstanceInfoList(String processCode, String userIdList, Date startTime, Date endTime, long getSize, long getCursor) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        // Paging is driven by the caller, which passes getSize and getCursor on each call; nothing
        // here loops over pages.
        return processService.selectProcessInstanceInfoList(processCode, userIdList, startTime, endTime, getSize, getCursor, accessToken);
    }

    /**
     * 获取审批实例ID列表
     *
     * @param processCode 审批实例所属的审批模板唯一码
     * @param userIdList  发起人user_id列表
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @param getSize     表示分页大小
     * @return
     * @throws Exception
     */
    public List<String> selectProcessInstanceIdList(String processCode, String userIdList, Date startTime, Date endTime, long getSize) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        // Takes a page size but no cursor, unlike selectProcessInstanceInfoList.
        return processService.selectProcessInstanceIdList(processCode, userIdList, startTime, endTime, getSize, accessToken);
    }

    /**
     * 对工作流实例执行同意或不同意操作
     *
     * @param executeUserId
     * @param processInstanceId
     * @param taskId
     * @param operationResult
     * @param remark
     * @return
     * @throws Exception
     */
    public boolean executeProcessInstance(String executeUserId, String processInstanceId, String taskId, OaProcessInstanceOperationResult operationResult, String remark) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        // The boolean comes straight from the process service for the action executeUserId takes
        // on taskId.
        return processService.executeProcessInstance(executeUserId, processInstanceId, taskId, operationResult, remark, accessToken);
    }

    /**
     * 发起工作流程审批
     *
     * @param processCode     流程code
     * @param createUserId    创建用户id
     * @param createDepartId  创建部门id
     * @param formValueVoList 表单值
     * @return
     * @throws Exception
     */
    public String createProcessInstance(String processCode, String createUserId, Long createDepartId, List<OapiProcessinstanceCreateRequest.FormComponentValueVo> formValueVoList) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return processService.createProcessInstance(processCode, createUserId, createDepartId, formValueVoList, accessToken);
    }

    /**
     * 获取用户待办事项
     *
     * @param userId 被查询人的userId
     * @param offset 待办事项偏移量
     * @param count  待办事项数量
     * @return
     * @throws Exception
     */
    public SelectTodoWorkRecordInfoListResult selectTodoProcessInstanceList(String userId, long offset, long count) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        // offset and count are passed through unchanged, so the caller pages through the to-do
        // list.
        return processService.selectTodoProcessInstanceList(userId, offset, count, accessToken);
    }

    /**
     * Unlike the other user lookups this also hands over the configured app key and secret, next
     * to the token, to resolve the code.
     */
    public SystemUserInfo selectUserInfoByCode(String code) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return userService.selectUserInfoByCode(code, accessToken, dingTalkConfig.getAppKey(), dingTalkConfig.getAppSecret());
    }


    /**
     * Resolves the user by mobile, then looks up each department id the user belongs to. Returns
     * null, not an empty list, when the user is not found or has no department ids; otherwise the
     * found departments in membership order, dropping any id whose lookup gives null. Example: ids
     * [10, 20] where 20 yields null give a one-element list holding department 10. n ids cost n +
     * 1 token lookups.
     */
    public List<SystemDepartInfo> selectUserInfoInDepartListByMobile(String mobile) throws Exception {
        SystemUserInfo userInfo = selectUserInfoByMobile(mobile);
        if (userInfo == null) {
            return null;
        }
        if (CollectionUtils.isEmpty(userInfo.getInDepartIdList())) {
            return null;
        }
        List<SystemDepartInfo> departInfoList = new ArrayList<>();
        for (Long departId : userInfo.getInDepartIdList()) {
            SystemDepartInfo departInfo = selectDepartInfoByDeptId(departId);
            if (departInfo != null) {
                departInfoList.add(departInfo);
            }
        }
        return departInfoList;
    }


    /**
     * Same as the mobile variant after the first step: null for a missing user or empty
     * membership, otherwise the non-null departments in order, with one token for the user plus
     * one per department id.
     */
    public List<SystemDepartInfo> selectUserInfoInDepartListByUserId(String userId) throws Exception {
        SystemUserInfo userInfo = selectUserInfoByUserId(userId);
        if (userInfo == null) {
            return null;
        }
        if (CollectionUtils.isEmpty(userInfo.getInDepartIdList())) {
            return null;
        }
        List<SystemDepartInfo> departInfoList = new ArrayList<>();
        for (Long departId : userInfo.getInDepartIdList()) {
            SystemDepartInfo departInfo = selectDepartInfoByDeptId(departId);
            if (departInfo != null) {
                departInfoList.add(departInfo);
            }
        }
        return departInfoList;
    }

    /**
     * 根据免登授权码查询用户信息
     *
     * @param authCode
     * @return
     * @throws Exception
     */
    public SystemUserInfo selectUserInfoByAuthCode(String authCode) throws Exception {
        // The union id comes from the third-party auth service before any app token is fetched; it
        // is then mapped to a user id and that to full user info, both with the same token.
        String unionId = dingTalkThirdAuthUserService.getUnionIdByAuthCode(authCode);
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        String userId = userService.selectUserIdByUnionId(unionId, accessToken);
        return userService.selectUserInfo(userId, accessToken);
    }


    /**
     * 关闭审批实例
     *
     * @param processInstanceId 审批实例ID
     * @return
     */
    public boolean terminateProcessInstance(String processInstanceId) throws Exception {

        String accessToken = accessTokenService.selectDingTalkAccessToken();
        // The boolean comes straight from the process service; no state here changes on success or
        // failure.
        return processService.terminateProcessInstance(processInstanceId, accessToken);
    }


    /**
     * 发送工作通知消息
     *
     * @param userIdList 用户id列表
     * @param message    消息内容
     * @return
     * @throws Exception
     */
    public BatchSendMsgResultDTO sendSmartBotMessage(String userIdList, String message) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        // The token goes first here, unlike the process calls where it is last, and the user ids
        // arrive as a single string.
        return dingTalkMessageService.sendSmartBotMessage(accessToken, userIdList, message);
    }

    /**
     * 批量发送机器人文本消息
     *
     * @param robotCode   机器人code
     * @param userIdList 用户id列表
     * @param content    消息内容
     * @return
     * @throws Exception
     */
    public BatchSendMsgResultDTO sendBatchRobotTextMessage(String robotCode, List<String> userIdList, String content) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        // userIdList is a List here, whereas sendSmartBotMessage takes the ids as one String.
        return dingTalkRobotService.sendBatchRobotTextMessage(accessToken, robotCode, userIdList, content);
    }

    /**
     * 批量发送机器人markdown消息
     *
     * @param robotCode   机器人code
     * @param userIdList 用户id列表
     * @param title      消息标题
     * @param content    消息内容
     * @return
     * @throws Exception
     */
    public BatchSendMsgResultDTO sendBatchRobotMarkDownMessage(String robotCode, List<String> userIdList, String title, String content) throws Exception {
        String accessToken = accessTokenService.selectDingTalkAccessToken();
        return dingTalkRobotService.sendBatchRobotMarkDownMessage(accessToken, robotCode, userIdList, title, content);
    }

    /**
     * 发送机器人群聊消息
     * @param title 标题
     * @param markdownContent 内容
     */
    public BatchSendMsgResultDTO sendRobotGroupMarkdownMessage(String title, String markdownContent) {
        // Group messages use the robot access token instead of the application token, and this
        // method and both action-card overloads declare no checked exceptions.
        String robotAccessToken = accessTokenService.selectDingTalkRobotAccessToken();
        return dingTalkRobotService.sendRobotGroupMarkdownMessage(title, markdownContent, robotAccessToken);
    }

    /**
     * 发送机器人群聊行动卡片消息
     * @param title
     * @param markdownContent
     * @param atUserMobileList
     * @param buttonTitle
     * @param buttonUrl
     * @return
     */
    public BatchSendMsgResultDTO sendRobotGroupActionCardMessage(String title, String markdownContent, List<String> atUserMobileList, String buttonTitle, String buttonUrl) {
        // Fetches the robot token and hands off to the overload below, which lets callers that
        // already hold a robot token skip the lookup.
        String robotAccessToken = accessTokenService.selectDingTalkRobotAccessToken();
        return sendRobotGroupActionCardMessage(robotAccessToken, title, markdownContent, atUserMobileList, buttonTitle, buttonUrl);
    }


    /**
     * 发送机器人群聊行动卡片消息
     * @param robotAccessToken
     * @param title
     * @param markdownContent
     * @param atUserMobileList
     * @param buttonTitle
     * @param buttonUrl
     * @return
     */
    public BatchSendMsgResultDTO sendRobotGroupActionCardMessage(String robotAccessToken, String title, String markdownContent, List<String> atUserMobileList, String buttonTitle, String buttonUrl) {
        // The caller's token is passed on unchanged with the other arguments; no token lookup
        // happens in this overload.
        return dingTalkRobotService.sendRobotGroupActionCardMessage(robotAccessToken, title, markdownContent, atUserMobileList, buttonTitle, buttonUrl);
    }

}
