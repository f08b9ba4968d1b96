/*
 * Wraps the HTTP API of a remote admin and workflow server so the rest of the application can look
 * up and sync users and departments, and can start, query and cancel approval process instances.
 * Each public operation first gets a token through getAccessToken. That method reuses a token
 * cached in Redis for each user after checking it against the check endpoint, and logs in again
 * when the cache is empty or the check answers 401. Requests then go through one of four private
 * helpers (POST, PUT, DELETE, GET). Each helper builds a new HTTP client per call, puts the token
 * in the Authorization header, and returns the body on HTTP 200 or a synthetic JSON error with
 * code 999 otherwise. Responses are parsed with fastjson into the response models or read field by
 * field. A process instance is named by a combined procInsId:::taskId string that
 * createProcessInstance builds and that the cancel and detail lookups split again.
 */
package com.valsalin.framework.ruoyi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.ruoyi.config.RuoYiConfigProperties;
import com.valsalin.framework.ruoyi.model.RuoYiDeptInfo;
import com.valsalin.framework.ruoyi.model.RuoYiProcessInstanceInfo;
import com.valsalin.framework.ruoyi.model.RuoYiUserInfo;
import com.valsalin.framework.ruoyi.request.CreateProcessInstanceRequest;
import com.valsalin.framework.ruoyi.request.LoginRequest;
import com.valsalin.framework.ruoyi.request.SyncDeptRequest;
import com.valsalin.framework.ruoyi.request.SyncUserRequest;
import com.valsalin.framework.ruoyi.resource.RedisKeyBuilder;
import com.valsalin.framework.ruoyi.response.LoginResponse;
import com.valsalin.framework.ruoyi.response.RuoYiResponse;
import com.valsalin.framework.ruoyi.response.SelectDeptResponse;
import com.valsalin.framework.ruoyi.response.SelectUserResponse;
import com.valsalin.framework.ruoyi.response.SelectWorkflowDefinitionResponse;
import com.valsalin.framework.ruoyi.response.SyncDeptInfoResponse;
import com.valsalin.framework.ruoyi.response.SyncUserInfoResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A Spring singleton whose only field is the injected configuration, so callers share no in-memory
 * state and meet only in the Redis token cache. If two threads miss the cache at once, both log
 * in, and the later Redis write overwrites the earlier token.
 */
@Component
public class RuoYiClient {
    private static final Logger log = LoggerFactory.getLogger(RuoYiClient.class);

    /**
     * Source of every setting read here: the server base URL, the admin user name and password,
     * the shared password for non-admin logins, the single role ID given to synced users, and the
     * token lifetime in seconds.
     */
    private final RuoYiConfigProperties ruoYiConfigProperties;

    /**
     * Admin login endpoint; getAccessToken picks it only when the requested user equals the
     * configured admin name, ignoring case.
     */
    private String getRuoYiLoginUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/login";
    }

    /**
     * Login endpoint for every user ID other than the admin, used with the shared normal-user
     * password.
     */
    private String getRuoYiLoginByUserIdUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/loginByUserId";
    }

    /**
     * userPhone goes through String.valueOf, so a null phone is sent as the literal text null in
     * the query rather than throwing.
     */
    private String getRuoYiSelectUserUrl(String userPhone) {
        // The phone number is URL-encoded as UTF-8 so a leading plus reaches the server intact.
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/user/v1/selectUserByPhone?phoneNumber=" + URLEncoder.encode(String.valueOf(userPhone), StandardCharsets.UTF_8);
    }

    /**
     * The ID is appended to the path without encoding, so it must already be a plain path segment.
     */
    private String getRuoYiSelectUserByIdUrl(String userId) {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/user/" + userId;
    }

    private String getRuoYiCheckUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/check";
    }

    /**
     * Shared by createUserInfo, which POSTs to it, and updateUserInfo, which PUTs to it; only the
     * HTTP method differs between the two calls.
     */
    private String getRuoYiCreateUserUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/user";
    }

    private String getRuoYiSyncUserUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/user/v1/syncUser";
    }
    /**
     * syncDepartInfo posts here with third-party department IDs instead of server department IDs.
     */
    private String getRuoYiSyncDeptUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/user/v1/syncDepart";
    }

    /**
     * 批量删除用户信息
     */
    private String getRuoYiDeleteUserUrl(List<Long> userIdList) {
        // IDs are comma-joined into one path segment, e.g. [3, 7] gives /system/user/3,7. An empty
        // list leaves a trailing slash with no IDs, and a null list throws a NullPointerException
        // at toArray.
        String userIds = StringUtils.join(userIdList.toArray(), ",");
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/user/" + userIds;
    }

    /**
     * 删除部门
     */
    private String getRuoYiDeleteDeptUrl(Long deptId) {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/dept/" + deptId;
    }

    /**
     * Also the target of the PUT in updateDeptInfo, so create and update differ only in method and
     * in whether a deptId is sent.
     */
    private String getRuoYiCreateDeptUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/dept";
    }

    private String getRuoYiCreateProcessInstanceUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/flowable/definition/start";
    }

    private String getRuoYiCancelTaskUrl() {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/flowable/task/cancelTask";
    }

    private String getRuoYiFlowableDetailUrl(String processInstanceId) {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/flowable/instance/selectProcessInstance/" + processInstanceId;
    }

    /**
     * Unlike the ID-based paths, the workflow key is URL-encoded as UTF-8 into the
     * processDefinitionId query parameter; a null key fails with a NullPointerException inside
     * URLEncoder.
     */
    private String getSelectNewWorkflowDefinitionUrl(String workflowKeyword) {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/flowable/definition/selectProcessDefinition?processDefinitionId=" + URLEncoder.encode(workflowKeyword
                , StandardCharsets.UTF_8);
    }

    /**
     * Same path as the delete-department URL; here it is read with GET by
     * selectDepartInfoByDepartId.
     */
    private String getRuoYiSelectDeptInfoUrl(String departId) {
        return this.ruoYiConfigProperties.getRuoYiServerUrl() + "/system/dept/" + departId;
    }

    /**
     * 获取通用访问令牌
     */
    public String getAccessToken() {
        // Admin token shortcut. Every public operation except createProcessInstance ends up with
        // the admin token, either through this overload or through an empty user ID.
        return getAccessToken(this.ruoYiConfigProperties.getRuoYiAdminUserName());
    }

    public String getAccessToken(String createUserId) {
        // Cache-first lookup: a Redis hit is checked before use, and a new login happens only when
        // the cache is empty or the check reports 401.
        return getAccessToken(createUserId, false);
    }

    public String getAccessToken(String createUserId, boolean refreshToken) {
        // Null or empty user IDs fall back to the admin account, so getAccessToken("") and
        // getAccessToken(null) both yield the admin token.
        if (StringUtils.isEmpty(createUserId)) {
            createUserId = this.ruoYiConfigProperties.getRuoYiAdminUserName();
        }
        // The key is built per user, so each user ID keeps its own cached token and its own
        // expiry.
        String accessTokenRedisKey = RedisKeyBuilder.buildAccessTokenRedisKey(createUserId);
        String accessTokenValue = "";
        if (!refreshToken) {
            // Null when the key is absent or has expired; the check below is still sent with that
            // value.
            accessTokenValue = RedisHelper.getRedisTemplate().opsForValue().get(accessTokenRedisKey);
            // 1.1 先检查Token是否还有效
            String checkUrl = getRuoYiCheckUrl();
            try {
                // On an HTTP-level failure the helper returns the fallback body with code 999,
                // which is not 401, so the cached value is kept as is. A thrown exception is
                // logged in the catch below and keeps it too.
                String result = callHttpGetMethod(checkUrl, accessTokenValue);
                RuoYiResponse<SelectUserResponse> checkResponse = JSON.parseObject(result, new TypeReference<RuoYiResponse<SelectUserResponse>>() {
                });
                // The recursive call passes refreshToken true, which skips this block and goes
                // straight to login, so the recursion is at most one level deep. Its result,
                // possibly empty, replaces the cached token.
                if (checkResponse.getCode() == 401) {
                    // 1.2 如果有问题，则调用getAccessToken
                    accessTokenValue = getAccessToken(createUserId, true);
                }
            } catch (Exception ex) {
                log.error("GetAccessToken.Error", ex);
            }
        }

        // Reached on a cache miss, when refreshToken is true, or when a recursive refresh came
        // back empty; in that last case a second login attempt follows. A non-empty value skips
        // login entirely.
        if (StringUtils.isEmpty(accessTokenValue)) {
            if (log.isDebugEnabled()) {
                log.debug("RuoYi.AccessToken.Redis.Value.Null.RedisKey={};Start.Http", accessTokenRedisKey);
            }
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                String loginUrl = getRuoYiLoginByUserIdUrl();
                String password = ruoYiConfigProperties.getRuoYiNormalUserPassword();
                // The admin logs in at /login with the admin password; every other user ID goes to
                // /loginByUserId with the shared normal-user password.
                if (StringUtils.equalsIgnoreCase(createUserId, ruoYiConfigProperties.getRuoYiAdminUserName())) {
                    // 管理员账号使用用户名密码登录
                    loginUrl = getRuoYiLoginUrl();
                    password = ruoYiConfigProperties.getRuoYiAdminPassword();
                }
                HttpPost httpPost = new HttpPost(loginUrl);
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setUserId(createUserId);
                // The username field always carries the admin name, even for user-ID logins, while
                // userId carries the requested user; both travel in the same JSON body.
                loginRequest.setUsername(ruoYiConfigProperties.getRuoYiAdminUserName());
                loginRequest.setPassword(password);
                if (log.isDebugEnabled()) {
                    log.debug("RuoYi.GetLoginAccessToken.Url={},UserId={}", loginUrl, createUserId);
                }
                ContentType contentType = ContentType.create("application/json", StandardCharsets.UTF_8);
                StringEntity se = new StringEntity(JSON.toJSONString(loginRequest), contentType);
                httpPost.setEntity(se);
                CloseableHttpResponse response = httpClient.execute(httpPost);
                // Only HTTP 200 is handled; any other status leaves accessTokenValue unchanged,
                // and the method falls through to return it.
                if (response.getCode() == 200) {
                    String res = EntityUtils.toString(response.getEntity());
                    LoginResponse loginResponse = JSON.parseObject(res, LoginResponse.class);
                    if(log.isDebugEnabled()) {
                        log.debug("RuoYi.AccessToken.Response.Code={}", loginResponse.getCode());
                    }
                    // An HTTP 200 can still carry a failing application code. This
                    // RuntimeException with the server message is caught just below and only
                    // logged, so callers get an empty or null token instead of the exception.
                    if (loginResponse.getCode() != 200) {
                        throw new RuntimeException(loginResponse.getMsg());
                    }
                    accessTokenValue = loginResponse.getToken();
                    // Caches the token under the user's key with the configured lifetime in
                    // seconds. For example, 1800 lets it expire from Redis after thirty minutes,
                    // and the next call then logs in again.
                    RedisHelper.getRedisTemplate().opsForValue().set(accessTokenRedisKey, accessTokenValue, ruoYiConfigProperties.getRuoYiTokenTimeout(), TimeUnit.SECONDS);
                    return accessTokenValue;
                }
            } catch (Exception e) {
                log.error("getAccessToken.Error", e);
            }
        }
        // Null or empty when no token could be obtained; most public callers test it with
        // StringUtils.isEmpty and throw.
        return accessTokenValue;
    }

    /**
     * Shared contract of the four HTTP helpers. Each builds and closes a new client per call and
     * sends the token in the Authorization header exactly as given. HTTP 200 returns the body
     * text; any other status returns a synthetic JSON body whose code is the string 999 and whose
     * message holds the real status. I/O errors propagate as exceptions.
     */
    private String callHttpPostMethod(String url, String accessToken, String postJsonValue) throws Exception {
        int responseCode = 200;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Authorization", accessToken);
            ContentType contentType = ContentType.create("application/json", StandardCharsets.UTF_8);
            if (log.isDebugEnabled()) {
                log.debug("CallHttpPostMethod.Url={},PostValue={}", url, postJsonValue);
            }
            // Query-style callers pass an empty postJsonValue, which still sends a JSON content
            // type with a zero-length body.
            StringEntity se = new StringEntity(postJsonValue, contentType);
            httpPost.setEntity(se);
            CloseableHttpResponse response = httpClient.execute(httpPost);
            if (response.getCode() == 200) {
                String res = EntityUtils.toString(response.getEntity());
                if(log.isDebugEnabled()) {
                    log.debug("RuoYi.callHttpPostMethod.Response={}", res);
                }
                return res;
            }
            responseCode = response.getCode();
            log.error("callHttpPostMethod.Error.Code={}", response.getCode());
        }
        // responseCode is always overwritten before this line is reached, so the initial 200 never
        // shows here; e.g. a 500 reply yields the message response.error=500.
        return "{\"code\": \"999\", \"message\":\"response.error=" + responseCode + "\"}";
    }

    /**
     * Same contract as callHttpPostMethod but with PUT; used by the user and department update
     * operations.
     */
    private String callHttpPutMethod(String url, String accessToken, String postJsonValue) throws Exception {
        int responseCode = 200;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPut httpPut = new HttpPut(url);
            httpPut.addHeader("Authorization", accessToken);
            ContentType contentType = ContentType.create("application/json", StandardCharsets.UTF_8);
            if (log.isDebugEnabled()) {
                log.debug("callHttpPutMethod.Url={},PostValue={}", url, postJsonValue);
            }
            StringEntity se = new StringEntity(postJsonValue, contentType);
            httpPut.setEntity(se);
            CloseableHttpResponse response = httpClient.execute(httpPut);
            if (response.getCode() == 200) {
                String res = EntityUtils.toString(response.getEntity());
                if(log.isDebugEnabled()) {
                    log.debug("RuoYi.callHttpPutMethod.Response={}", res);
                }
                return res;
            }
            responseCode = response.getCode();
            log.error("callHttpPutMethod.Error.Code={}", response.getCode());
        }
        return "{\"code\": \"999\", \"message\":\"response.error=" + responseCode + "\"}";
    }

    /**
     * DELETE with no body; otherwise follows the same 200-or-fallback contract.
     */
    private String callHttpDeleteMethod(String url, String accessToken) throws Exception {
        int responseCode = 200;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpDelete httpDelete = new HttpDelete(url);
            httpDelete.addHeader("Authorization", accessToken);
            CloseableHttpResponse response = httpClient.execute(httpDelete);
            if (response.getCode() == 200) {
                String res = EntityUtils.toString(response.getEntity());
                if(log.isDebugEnabled()){
                    log.debug("RuoYi.callHttpDeleteMethod.Response={}", res);
                }
                return res;
            }
            responseCode = response.getCode();
            log.error("CallHttpDeleteMethod.Error.Code={}", response.getCode());
        }
        return "{\"code\": \"999\", \"message\":\"response.error=" + responseCode + "\"}";
    }

    /**
     * GET with no body; serves the token check and the ID lookups under the same 200-or-fallback
     * contract.
     */
    private String callHttpGetMethod(String url, String accessToken) throws Exception {
        int responseCode = 200;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", accessToken);
            CloseableHttpResponse response = httpClient.execute(httpGet);
            if (response.getCode() == 200) {
                String res = EntityUtils.toString(response.getEntity());
                if (log.isDebugEnabled()) {
                    log.debug("RuoYi.callHttpGetMethod.Response={}", res);
                }
                return res;
            }
            responseCode = response.getCode();
            log.error("CallHttpGetMethod.Error.Code={}", response.getCode());
        }
        return "{\"code\": \"999\", \"message\":\"response.error=" + responseCode + "\"}";
    }

    /**
     * 根据电话号码查询RuoYi的用户信息
     *
     * @param userPhone 手机号
     **/
    public RuoYiUserInfo selectUserInfoByMobile(String userPhone) throws Exception {
        // An empty user ID resolves to the admin token inside getAccessToken.
        String accessToken = getAccessToken("");
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        String httpUrl = getRuoYiSelectUserUrl(userPhone);
        if (log.isDebugEnabled()) {
            log.debug("SelectUserInfoByMobile.Url={}", httpUrl);
        }
        // The lookup is a POST with an empty body; the phone travels only in the query string.
        String res = this.callHttpPostMethod(httpUrl, accessToken, "");
        RuoYiResponse<SelectUserResponse> selectUserResponse = JSON.parseObject(res, new TypeReference<RuoYiResponse<SelectUserResponse>>() {
        });
        // Any non-200 code, including the 999 fallback, or a missing data object gives null rather
        // than an exception.
        if (selectUserResponse.getCode() == 200 && selectUserResponse.getData() != null) {
            RuoYiUserInfo userModel = new RuoYiUserInfo();
            List<RuoYiDeptInfo> deptModelList = new ArrayList<>();
            userModel.setUserName(selectUserResponse.getData().getUserName());
            // Numeric IDs from the response become strings in the client-side models. Departments
            // from inSysDepartList are copied in order, and an empty or absent list leaves an
            // empty dept list rather than null.
            userModel.setUserId(String.valueOf(selectUserResponse.getData().getUserId()));
            userModel.setUserPhoneNumber(selectUserResponse.getData().getPhonenumber());
            if (CollectionUtils.isNotEmpty(selectUserResponse.getData().getInSysDepartList())) {
                for (SelectDeptResponse deptItem : selectUserResponse.getData().getInSysDepartList()) {
                    RuoYiDeptInfo deptModel = new RuoYiDeptInfo();
                    deptModel.setDeptName(deptItem.getDeptName());
                    deptModel.setDeptId(String.valueOf(deptItem.getDeptId()));
                    deptModelList.add(deptModel);
                }
            }
            userModel.setDeptList(deptModelList);
            return userModel;
        }
        return null;
    }

    /**
     * 根据UserId查询RuoYi的用户信息
     *
     * @param userId 用户ID
     **/
    public RuoYiUserInfo selectUserInfoByUserId(String userId) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        String httpUrl = getRuoYiSelectUserByIdUrl(userId);
        if (log.isDebugEnabled()) {
            log.debug("selectUserInfoByUserId.Url={}", httpUrl);
        }
        // This first lookup is used only to learn the user's phone number.
        String res = callHttpGetMethod(httpUrl, accessToken);
        RuoYiResponse<SelectUserResponse> selectUserResponse = JSON.parseObject(res, new TypeReference<RuoYiResponse<SelectUserResponse>>() {
        });
        if (selectUserResponse.getCode() == 200 && selectUserResponse.getData() != null) {
            // The result comes from a second lookup by that phone, since the user and department
            // mapping lives in selectUserInfoByMobile; a failure in either call gives null.
            return selectUserInfoByMobile(selectUserResponse.getData().getPhonenumber());
        }
        return null;
    }

    /**
     * 权限系统-创建用户
     *
     * @param userName       登陆账号
     * @param nickName       昵称
     * @param phoneNumber    手机号
     * @param password       密码
     * @param parentDeptId   部门ID
     **/
    public SyncUserInfoResponse createUserInfo(String userName, String nickName, String phoneNumber, String password, Long parentDeptId, int status) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        SyncUserRequest syncUserRequest = new SyncUserRequest();
        syncUserRequest.setUserName(userName);
        syncUserRequest.setPassword(password);
        syncUserRequest.setNickName(nickName);
        syncUserRequest.setPhoneNumber(phoneNumber);
        syncUserRequest.setDeptId(parentDeptId);
        syncUserRequest.setStatus(status);
        // Each created user gets exactly one role, the configured sync role ID; the method takes
        // no roles from the caller.
        int[] roleIds = {ruoYiConfigProperties.getRuoYiSyncUserRoleId()};
        syncUserRequest.setRoleIds(roleIds);
        String res = callHttpPostMethod(getRuoYiCreateUserUrl(), accessToken, JSON.toJSONString(syncUserRequest));
        // The raw body, including the 999 fallback on HTTP errors, is parsed as it is, so callers
        // must inspect the response code themselves.
        return JSON.parseObject(res, SyncUserInfoResponse.class);
    }

    /**
     * 权限系统-修改用户信息
     */
    public SyncUserInfoResponse updateUserInfo(SyncUserRequest syncUserRequest) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }

        return updateUserInfo(syncUserRequest, accessToken);
    }

    /**
     * Overwrites roleIds on the caller's own request object with the single configured role before
     * the PUT. Any roles the caller set are replaced, and the object stays modified after the
     * call.
     */
    public SyncUserInfoResponse updateUserInfo(SyncUserRequest syncUserRequest, String accessToken) throws Exception {

        int[] roleIds = {ruoYiConfigProperties.getRuoYiSyncUserRoleId()};
        syncUserRequest.setRoleIds(roleIds);
        String res = callHttpPutMethod(getRuoYiCreateUserUrl(), accessToken, JSON.toJSONString(syncUserRequest));
        return JSON.parseObject(res, SyncUserInfoResponse.class);
    }

    /**
     * 权限系统-修改用户信息
     *
     * @param userId         用户ID
     * @param userName       登陆账号
     * @param nickName       昵称
     * @param phoneNumber    手机号
     * @param parentDeptId   部门ID
     **/
    public SyncUserInfoResponse updateUserInfo(long userId, String userName, String nickName, String phoneNumber, Long parentDeptId, int status) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        // No password is set here, so this overload sends only the ID, names, phone, department
        // and status.
        SyncUserRequest syncUserRequest = new SyncUserRequest();
        syncUserRequest.setUserId(userId);
        syncUserRequest.setUserName(userName);
        syncUserRequest.setNickName(nickName);
        syncUserRequest.setPhoneNumber(phoneNumber);
        syncUserRequest.setDeptId(parentDeptId);
        syncUserRequest.setStatus(status);
        int[] roleIds = {ruoYiConfigProperties.getRuoYiSyncUserRoleId()};
        syncUserRequest.setRoleIds(roleIds);
        // Passes the token already fetched, so the delegated method does no second token lookup.
        return updateUserInfo(syncUserRequest, accessToken);
    }

    /**
     * 权限系统-批量删除用户信息
     *
     * @param userIdList 用户ID列表
     **/
    public SyncUserInfoResponse deleteUserInfo(List<Long> userIdList) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        // All IDs go in one DELETE request, joined as the URL builder shows.
        String res = callHttpDeleteMethod(getRuoYiDeleteUserUrl(userIdList), accessToken);
        return JSON.parseObject(res, SyncUserInfoResponse.class);
    }

    /**
     * 权限系统-新增修改部门
     *
     * @param deptName     部门名称
     * @param thirdDepartId  第三方部门系统的ID
     * @param parentThirdDepartId  第三方部门系统的父ID
     * @param deptStatus     部门状态
     **/
    public SyncDeptInfoResponse syncDepartInfo(String deptName, String thirdDepartId, String parentThirdDepartId, int deptStatus) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        SyncDeptRequest syncDeptRequest = new SyncDeptRequest();
        syncDeptRequest.setDeptName(deptName);
        syncDeptRequest.setThirdDepartId(thirdDepartId);
        syncDeptRequest.setParentThirdDepartId(parentThirdDepartId);
        // Status is sent as its decimal string, e.g. 0 becomes "0".
        syncDeptRequest.setStatus(String.valueOf(deptStatus));
        String res = callHttpPostMethod(getRuoYiSyncDeptUrl(), accessToken, JSON.toJSONString(syncDeptRequest));
        return JSON.parseObject(res, SyncDeptInfoResponse.class);
    }


    /**
     * 权限系统-同步用户
     *
     * @param userName          登陆账号
     * @param nickName          昵称
     * @param phoneNumber       手机号
     * @param password          密码
     * @param thirdUserId       第三方系统用户ID
     * @param syncThirdDepartId 所属第三方系统部门ID
     **/
    public SyncUserInfoResponse syncUserInfo(String userName, String nickName, String phoneNumber, String password, int status, String thirdUserId, String syncThirdDepartId) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        SyncUserRequest syncUserRequest = new SyncUserRequest();
        syncUserRequest.setUserName(userName);
        syncUserRequest.setPassword(password);
        syncUserRequest.setNickName(nickName);
        syncUserRequest.setPhoneNumber(phoneNumber);
        syncUserRequest.setStatus(status);
        int[] roleIds = {ruoYiConfigProperties.getRuoYiSyncUserRoleId()};
        syncUserRequest.setRoleIds(roleIds);
        // Unlike createUserInfo, no server department ID is set; the user is linked to its
        // department through the third-party user and department IDs instead.
        syncUserRequest.setThirdUserId(thirdUserId);
        syncUserRequest.setSyncThirdDepartId(syncThirdDepartId);
        String res = callHttpPostMethod(getRuoYiSyncUserUrl(), accessToken, JSON.toJSONString(syncUserRequest));
        return JSON.parseObject(res, SyncUserInfoResponse.class);
    }

    /**
     * 权限系统-创建部门
     *
     * @param deptName     部门名称
     * @param parentDeptId 父部门ID
     **/
    public SyncDeptInfoResponse createDeptInfo(String deptName, Long parentDeptId, int deptStatus) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        SyncDeptRequest createDeptRequest = new SyncDeptRequest();
        createDeptRequest.setDeptName(deptName);
        createDeptRequest.setParentId(parentDeptId);
        // New departments always get sort order 0; updateDeptInfo is the only method here that
        // sets another value.
        createDeptRequest.setOrderNum(0);
        createDeptRequest.setStatus(String.valueOf(deptStatus));
        String res = callHttpPostMethod(getRuoYiCreateDeptUrl(), accessToken, JSON.toJSONString(createDeptRequest));
        return JSON.parseObject(res, SyncDeptInfoResponse.class);
    }


    /**
     * 权限系统-修改部门
     *
     * @param deptName     部门名称
     * @param deptId       部门id
     * @param parentDeptId 父部门ID
     **/
    public SyncDeptInfoResponse updateDeptInfo(Long deptId, String deptName, Long parentDeptId, int showOrder, int deptStatus) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        SyncDeptRequest createDeptRequest = new SyncDeptRequest();
        createDeptRequest.setDeptName(deptName);
        createDeptRequest.setDeptId(deptId);
        createDeptRequest.setParentId(parentDeptId);
        createDeptRequest.setOrderNum(showOrder);
        createDeptRequest.setStatus(String.valueOf(deptStatus));
        // PUT to the same URL used for creation; the deptId in the body selects which department
        // changes.
        String res = callHttpPutMethod(getRuoYiCreateDeptUrl(), accessToken, JSON.toJSONString(createDeptRequest));
        return JSON.parseObject(res, SyncDeptInfoResponse.class);
    }

    /**
     * 权限系统-删除部门
     *
     * @param deptId 部门ID
     */
    public SyncDeptInfoResponse deleteDeptInfo(Long deptId) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        // The ID is concatenated into the path, so a null ID becomes the text null in the URL.
        String res = callHttpDeleteMethod(getRuoYiDeleteDeptUrl(deptId), accessToken);
        return JSON.parseObject(res, SyncDeptInfoResponse.class);
    }

    /**
     * 查询工作流信息
     *
     * @param workflowDefinitionId 工作流ID
     **/
    public SelectWorkflowDefinitionResponse selectWorkflowDefinition(String workflowDefinitionId) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        return selectWorkflowDefinition(workflowDefinitionId, accessToken);
    }

    public SelectWorkflowDefinitionResponse selectWorkflowDefinition(String workflowDefinitionId, String accessToken) throws Exception {
        // Looked up by POST with an empty body and whatever token the caller supplies, which lets
        // createProcessInstance reuse the submitting user's token.
        String httpUrl = getSelectNewWorkflowDefinitionUrl(workflowDefinitionId);
        String res = callHttpPostMethod(httpUrl, accessToken, "");

        // 使用 FastJSON 解析 JSON
        JSONObject jsonResponse = JSONObject.parseObject(res);

        // 获取 code 字段
        int code = jsonResponse.getIntValue("code");

        // 判断 code 值
        if (code == 200) {
            // 获取 data 字段
            JSONObject dataJson = jsonResponse.getJSONObject("data");

            // 如果 data 字段存在，继续解析
            if (dataJson != null) {
                SelectWorkflowDefinitionResponse definitionResponse = new SelectWorkflowDefinitionResponse();
                // 提取所需的字段
                definitionResponse.setId(dataJson.getString("id"));
                definitionResponse.setName(dataJson.getString("name"));
                definitionResponse.setFlowKey(dataJson.getString("flowKey"));
                definitionResponse.setDeploymentId(dataJson.getString("deploymentId"));
                return definitionResponse;
            }
            // A 200 reply without data yields null, which createProcessInstance turns into its own
            // not-found exception.
            return null;
        } else {
            // Any other code, including 999 from a failed HTTP call, is raised as an exception
            // rather than returned.
            throw new Exception("获取工作流定义信息失败");
        }
    }

    /**
     * 创建流程实例
     *
     * @param processCode      流程编码
     * @param oaFormJsonValue  流程参数
     **/
    public String createProcessInstance(String processCode, String createUserId, Long createDepartId, JSONObject oaFormJsonValue) throws Exception {
        // Both the definition lookup and the start request are sent with the submitting user's
        // token; an empty createUserId falls back to the admin token.
        String accessToken = getAccessToken(createUserId);
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        SelectWorkflowDefinitionResponse definitionResponse = selectWorkflowDefinition(processCode, accessToken);
        if (definitionResponse == null) {
            throw new Exception("未查询到Code=" + processCode + "工作流信息，请确认信息！");
        } else {
            System.out.println(definitionResponse);
        }
        CreateProcessInstanceRequest createProcessInstanceRequest = new CreateProcessInstanceRequest();
        // The comment is the current local time in yyyyMMdd HH:mm:ss form followed by a fixed
        // suffix.
        String comment = FastDateFormat.getInstance("yyyyMMdd HH:mm:ss").format(new Date()) + "提交审批订单";
        createProcessInstanceRequest.setComment(comment);
        JSONObject formVariables = new JSONObject();
        // variables gets a shallow copy of the form's top-level entries, while formData holds the
        // original object, so nested values are shared by both fields and by the caller's object.
        // A null form fails here.
        formVariables.putAll(oaFormJsonValue);
        createProcessInstanceRequest.setVariables(formVariables);
        createProcessInstanceRequest.setFormData(oaFormJsonValue);
        // The start request names the process by the definition's id and deploymentId, not by the
        // processCode the caller passed.
        createProcessInstanceRequest.setProcDefId(definitionResponse.getId());
        createProcessInstanceRequest.setDeployId(definitionResponse.getDeploymentId());
        String httpUrl = getRuoYiCreateProcessInstanceUrl();

        String res = callHttpPostMethod(httpUrl, accessToken, JSON.toJSONString(createProcessInstanceRequest));
        if(log.isDebugEnabled()) {
            log.debug("CallHttpPostMethod.Response={}", res);
        }
        // 使用 FastJSON 解析 JSON
        JSONObject jsonResponse = JSONObject.parseObject(res);

        // 获取 code 字段
        int code = jsonResponse.getIntValue("code");

        // 判断 code 值
        if (code == 200) {
            // 获取 data 字段
            JSONObject dataJson = jsonResponse.getJSONObject("data");

            // 如果 data 字段存在，继续解析
            if (dataJson != null) {
                // 提取所需的字段
                String taskId = dataJson.getString("taskId");
                // The two IDs are joined as procInsId:::taskId, e.g. p1 and t9 give p1:::t9, and a
                // missing taskId leaves the text null after the separator.
                // terminateProcessInstance and selectProcessInstanceInfo split this string on :::,
                // so neither ID can contain that sequence.
                String procInsId = dataJson.getString("procInsId");
                // 保存完整的 ID，用 ::: 分隔
                return procInsId + ":::" + taskId;
            }

            // A 200 reply without data returns null rather than a combined ID.
            return null;
        } else {
            // Any other code, including the 999 fallback, throws with a fixed message; the
            // server's own message is not passed on.
            throw new Exception("启动OA审批流发生错误，请稍后再试或者请联系IT服务人员！");
        }
    }

    /**
     * 取消流程
     *
     * @param processInstanceId 流程ID
     * @return boolean
     **/
    public boolean terminateProcessInstance(String processInstanceId) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        String httpUrl = getRuoYiCancelTaskUrl();
        // Expects the combined procInsId:::taskId form. split drops trailing empty parts, so p1:::
        // gives one element and fails the check below.
        String[] params = processInstanceId.split(":::");
        // Anything other than exactly two parts returns false without calling the server, although
        // the token has already been fetched above.
        if(params.length != 2) {
            return false;
        }
        JSONObject terminateJson = new JSONObject();
        // The second part is the task ID and the first the process instance ID, matching the order
        // createProcessInstance joins them in.
        terminateJson.put("taskId", params[1]);
        terminateJson.put("procInsId", params[0]);
        String res = callHttpPostMethod(httpUrl, accessToken, JSON.toJSONString(terminateJson));
        // 使用 FastJSON 解析 JSON
        JSONObject jsonResponse = JSONObject.parseObject(res);

        // 获取 code 字段
        int code = jsonResponse.getIntValue("code");

        // 判断 code 值
        if (code == 200) {
            return true;
        } else {
            // Any non-200 code, including the 999 fallback, reports false; exceptions from the
            // HTTP call or from parsing still propagate.
            return false;
        }
    }

    /**
     * 根据ProcessInstanceId获取流程实例信息
     *
     * @param processInstanceId 流程ID
     **/
    public RuoYiProcessInstanceInfo selectProcessInstanceInfo(String processInstanceId) throws Exception {
        String accessToken = getAccessToken();
        if (StringUtils.isEmpty(accessToken)) {
            throw new Exception("未获取到正确AccessToken,请稍后再试！");
        }
        // Only the part before ::: is used, so both the combined form and a bare process instance
        // ID work; a null ID throws a NullPointerException.
        String[] params = processInstanceId.split(":::");
        String httpUrl = getRuoYiFlowableDetailUrl(params[0]);
        String res = callHttpPostMethod(httpUrl, accessToken, "");
        RuoYiResponse<RuoYiProcessInstanceInfo> response = JSON.parseObject(res, new TypeReference<RuoYiResponse<RuoYiProcessInstanceInfo>>() {
        });
        if (response.isSuccess() && response.getData() != null) {
            // The caller's full string, not just the instance part, is written back, so the result
            // carries the same key the caller used.
            response.getData().setProcessInstanceId(processInstanceId);
            return response.getData();
        }
        // Reached when isSuccess is false, which includes the 999 fallback, or when data is
        // absent.
        return null;
    }

    /**
     * 根据部门ID，获取部门信息
     */
    public RuoYiDeptInfo selectDepartInfoByDepartId(String departId) throws Exception {
        // No empty-token check is made here, unlike the other operations; whatever getAccessToken
        // returns is sent.
        String accessToken = getAccessToken();
        String httpUrl = getRuoYiSelectDeptInfoUrl(departId);
        String res = callHttpGetMethod(httpUrl, accessToken);
        RuoYiResponse<RuoYiDeptInfo> response = JSON.parseObject(res, new TypeReference<RuoYiResponse<RuoYiDeptInfo>>() {
        });
        // Returns the department data only when isSuccess holds and data is present, otherwise
        // null.
        if (response.isSuccess() && response.getData() != null) {
            return response.getData();
        }
        return null;
    }

    /**
     * Spring injects the configuration through this constructor; the field is final and set only
     * here.
     */
    public RuoYiClient(final RuoYiConfigProperties ruoYiConfigProperties) {
        this.ruoYiConfigProperties = ruoYiConfigProperties;
    }
}
