/*
 * Wraps the DingTalk open API user endpoints and maps their responses onto SystemUserInfo. Each
 * public method gets a client for one endpoint URL from the injected builder and runs one typed
 * request. On success it copies the fields it needs. On failure it logs the error code and message
 * and returns null, an empty string or a partial list. The only state shared across calls is a
 * synchronized list of user ids whose detail lookup failed with code 60121, which cuts later
 * detail lookups for those ids short. Code-based login chains three calls: the auth code resolves
 * a unionId, the unionId resolves a userId, and the userId resolves the full detail.
 */
package com.valsalin.framework.dingtalk.service;

import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiSnsGetuserinfoBycodeRequest;
import com.dingtalk.api.request.OapiUserGetbyunionidRequest;
import com.dingtalk.api.request.OapiV2UserGetRequest;
import com.dingtalk.api.request.OapiV2UserGetbymobileRequest;
import com.dingtalk.api.request.OapiV2UserListRequest;
import com.dingtalk.api.response.OapiSnsGetuserinfoBycodeResponse;
import com.dingtalk.api.response.OapiUserGetbyunionidResponse;
import com.dingtalk.api.response.OapiV2UserGetResponse;
import com.dingtalk.api.response.OapiV2UserGetbymobileResponse;
import com.dingtalk.api.response.OapiV2UserListResponse;
import com.taobao.api.ApiException;
import com.valsalin.framework.dingtalk.DingTalkClientBuilder;
import com.valsalin.framework.dingtalk.model.SystemUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DingTalkUserService {
    private static final Logger log = LoggerFactory.getLogger(DingTalkUserService.class);

    /**
     * Supplies a DingTalkClient for a given endpoint URL; every method asks for one at the start
     * of each call instead of keeping a client in a field.
     */
    private final DingTalkClientBuilder dingTalkClientBuilder;

    /**
     * Ids whose detail lookup returned error code 60121, checked first in selectUserInfo so those
     * ids are not sent again. Nothing in this class removes entries, so an id stays skipped for
     * the life of this bean, which is a singleton under Spring's default scope. It is wrapped with
     * Collections.synchronizedList because the bean can be called from several threads.
     */
    private final List<String> errorUserIdList = Collections.synchronizedList(new ArrayList<>());

    /**
     * 获取企业员工列表
     */
    private static final String DINGTALK_USER_LIST_URL = "https://oapi.dingtalk.com/topapi/v2/user/list";

    /**
     * 获取用户详情
     */
    private static final String DINGTALK_USER_GET_URL = "https://oapi.dingtalk.com/topapi/v2/user/get";

    /**
     * 根据手机号获取员工 UserId
     */
    private static final String DINGTALK_USER_GET_BY_MOBILE_URL = "https://oapi.dingtalk.com/topapi/v2/user/getbymobile";
    /**
     * 免登授权码查询用户信息
     */
    private static final String DINGTALK_USER_GET_BY_CODE_URL = "https://oapi.dingtalk.com/sns/getuserinfo_bycode";

    /**
     * 根据unionId获取用户ID
     */
    private static final String DINGTALK_USER_GET_BY_UNION_ID_URL = "https://oapi.dingtalk.com/topapi/user/getbyunionid";

    /**
     * Page size for the paged user list; a department of 250 users takes three calls, returning
     * 100, 100 and 50.
     */
    private static final Long DEFAULT_SELECT_USER_SIZE = 100L;

    @Autowired
    public DingTalkUserService(DingTalkClientBuilder dingTalkClientBuilder) {
        this.dingTalkClientBuilder = dingTalkClientBuilder;
    }

    /**
     * 查询公司员工列表
     */
    public List<SystemUserInfo> selectUserList(Long deptId, String accessToken, Long userCursor) throws ApiException {
        // Holds this page's users first, with every later page appended after them, so the order
        // follows the cursor sequence.
        List<SystemUserInfo> userInfoList = new ArrayList<>();

        DingTalkClient client = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_USER_LIST_URL);
        OapiV2UserListRequest req = new OapiV2UserListRequest();
        req.setDeptId(deptId);
        req.setCursor(userCursor);
        req.setSize(DEFAULT_SELECT_USER_SIZE);
        req.setOrderField("modify_asc");
        req.setContainAccessLimit(false);
        req.setLanguage("zh_CN");
        OapiV2UserListResponse rsp = client.execute(req, accessToken);

        if (rsp.isSuccess()) {
            // List entries are mapped without department ids, so users built here leave
            // inDepartIdList unset, unlike selectUserInfo.
            for (OapiV2UserListResponse.ListUserResponse userResponse : rsp.getResult().getList()) {
                SystemUserInfo userInfo = new SystemUserInfo();
                userInfo.setUserId(userResponse.getUserid());
                userInfo.setMobile(userResponse.getMobile());
                userInfo.setJobNumber(userResponse.getJobNumber());
                userInfo.setTitle(userResponse.getTitle());
                userInfo.setName(userResponse.getName());
                userInfo.setUnionId(userResponse.getUnionid());
                userInfo.setLoginId(userResponse.getLoginId());
                userInfoList.add(userInfo);
            }

            // Each further page adds one HTTP call and one stack frame. If a later page fails,
            // that call logs and returns an empty list, so the caller still gets the pages already
            // read. An ApiException from any page propagates and discards them all.
            if (rsp.getResult().getHasMore()) {
                // 递归查询下一页的员工数据
                List<SystemUserInfo> nextUserInfoList = this.selectUserList(deptId, accessToken, rsp.getResult().getNextCursor());
                if (CollectionUtils.isNotEmpty(nextUserInfoList)) {
                    userInfoList.addAll(nextUserInfoList);
                }
            }
        } else {
            log.error("DingTalk.ListUserService.Error.Code={},Message={}", rsp.getErrcode(), rsp.getErrmsg());
        }
        return userInfoList;
    }

    /**
     * 查询用户信息详情
     *
     * @param userId      用户 userId
     * @param accessToken accessToken
     * @return userInfo
     * @throws ApiException apiException
     */
    public SystemUserInfo selectUserInfo(String userId, String accessToken) throws ApiException {
        // Cached 60121 ids return null with no network call, which callers cannot tell apart from
        // a fresh failure.
        if (this.errorUserIdList.contains(userId)) {
            // 此userId之前查询失败(60121),不再查询
            return null;
        }

        DingTalkClient client = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_USER_GET_URL);
        OapiV2UserGetRequest req = new OapiV2UserGetRequest();
        req.setUserid(userId);
        req.setLanguage("zh_CN");
        OapiV2UserGetResponse rsp = client.execute(req, accessToken);

        if (rsp.isSuccess() && rsp.getResult() != null) {
            SystemUserInfo userInfo = new SystemUserInfo();
            userInfo.setUserId(rsp.getResult().getUserid());
            userInfo.setMobile(rsp.getResult().getMobile());
            userInfo.setJobNumber(rsp.getResult().getJobNumber());
            userInfo.setTitle(rsp.getResult().getTitle());
            userInfo.setName(rsp.getResult().getName());
            userInfo.setUnionId(rsp.getResult().getUnionid());
            userInfo.setLoginId(rsp.getResult().getLoginId());
            // Copies the department ids into a new ArrayList rather than storing the response's
            // list object.
            List<Long> inDepartIdList = new ArrayList<>(rsp.getResult().getDeptIdList());
            userInfo.setInDepartIdList(inDepartIdList);
            return userInfo;
        }
        // Only code 60121 is remembered; any other failure returns null but is retried on the next
        // call for the same id.
        if (rsp.getErrcode() == 60121L) {
            this.errorUserIdList.add(userId);
        }
        log.error("DingTalk.GetUserService.Error.Code={},Message={};UserId={}", rsp.getErrcode(), rsp.getErrmsg(), userId);
        return null;
    }

    /**
     * 根据mobile查询用户ID
     *
     * @param mobile      手机号
     * @param accessToken accessToken
     * @return userId
     * @throws ApiException apiException
     */
    public String selectUserIdByMobile(String mobile, String accessToken) throws ApiException {
        DingTalkClient client = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_USER_GET_BY_MOBILE_URL);
        OapiV2UserGetbymobileRequest req = new OapiV2UserGetbymobileRequest();
        req.setMobile(mobile);
        OapiV2UserGetbymobileResponse rsp = client.execute(req, accessToken);

        // Returns null when the call fails or has no result, while selectUserIdByUnionId returns
        // an empty string, so callers must handle each convention.
        if (rsp.isSuccess() && rsp.getResult() != null) {
            return rsp.getResult().getUserid();
        }
        log.error("DingTalk.selectUserInfoByMobile.Error.Code={},Message={};Mobile={}", rsp.getErrcode(), rsp.getErrmsg(), mobile);
        return null;
    }

    /**
     * 根据 unionId查询员工的userId
     * @param unionId 员工的unionId
     * @param accessToken accessToken
     * @return userId
     * @throws ApiException apiException
     */
    public String selectUserIdByUnionId(String unionId, String accessToken) throws ApiException {
        DingTalkClient client = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_USER_GET_BY_UNION_ID_URL);
        OapiUserGetbyunionidRequest getRequest = new OapiUserGetbyunionidRequest();
        getRequest.setUnionid(unionId);
        OapiUserGetbyunionidResponse rsp = client.execute(getRequest, accessToken);
        if (rsp.isSuccess() && rsp.getResult() != null) {
            return rsp.getResult().getUserid();
        }
        log.error("DingTalk.selectUserIdByUnionId.Error.Code={},Message={};UnionId={}", rsp.getErrcode(), rsp.getErrmsg(), unionId);
        // This empty string goes straight into selectUserInfoByCode's detail lookup, which does
        // not check for it.
        return "";
    }

    /**
     * 临时授权码 换取用户信息
     * @param code 免登授权码
     * @param accessToken accessToken
     * @param appKey 应用appKey
     * @param appSecret 应用appSecret
     * @return userInfo
     * @throws ApiException apiException
     */
    public SystemUserInfo selectUserInfoByCode(String code, String accessToken, String appKey, String appSecret) throws ApiException {
        DingTalkClient client = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_USER_GET_BY_CODE_URL);
        OapiSnsGetuserinfoBycodeRequest req = new OapiSnsGetuserinfoBycodeRequest();
        req.setTmpAuthCode(code);
        // This request is signed with the app key and secret instead of the access token; the
        // token is used only by the two follow-up lookups.
        OapiSnsGetuserinfoBycodeResponse rsp = client.execute(req, appKey, appSecret);

        if (rsp.isSuccess() && rsp.getUserInfo() != null) {
            String unionId = rsp.getUserInfo().getUnionid();
            // The unionId lookup result is not checked: an empty string from a failed lookup is
            // passed on, and this method returns whatever the detail lookup returns.
            String userId = this.selectUserIdByUnionId(unionId, accessToken);
            return this.selectUserInfo(userId, accessToken);
        }
        log.error("DingTalk.selectUserInfoByCode.Error.Code={},Message={};Code={}", rsp.getErrcode(), rsp.getErrmsg(), code);
        return null;
    }
}
