/*
 * Reads DingTalk department data through the top-API client and maps it to SystemDepartInfo
 * objects that start with empty child and user lists. selectDepartList lists sub-departments
 * straight from the server, with no caching. selectDepartInfo checks an in-memory list of failed
 * ids, then a one-hour Redis JSON cache, and only then the server, optionally attaching the parent
 * one level up. Every call needs an access token from the caller.
 */
package com.valsalin.framework.dingtalk.service;

import com.alibaba.fastjson.JSON;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiV2DepartmentGetRequest;
import com.dingtalk.api.request.OapiV2DepartmentListsubRequest;
import com.dingtalk.api.response.OapiV2DepartmentGetResponse;
import com.dingtalk.api.response.OapiV2DepartmentListsubResponse;
import com.taobao.api.ApiException;
import com.valsalin.framework.dingtalk.DingTalkClientBuilder;
import com.valsalin.framework.dingtalk.model.SystemDepartInfo;
import com.valsalin.framework.dingtalk.redis.DingTalkRedisKeyBuilder;
import com.valsalin.framework.redis.RedisHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 钉钉部门服务 <br>
 */
@Component
public class DingTalkDepartService {
    private static final Logger log = LoggerFactory.getLogger(DingTalkDepartService.class);
    private final DingTalkClientBuilder dingTalkClientBuilder;

    /**
     * 部门ID错误列表
     */
    private final List<Long> errorDepartIdList = Collections.synchronizedList(new ArrayList<>());
    /**
     * 获取部门列表URL
     */
    private static final String DINGTALK_DEPART_LIST_URL = "https://oapi.dingtalk.com/topapi/v2/department/listsub";
    /**
     * 钉钉获取部门详情URL地址
     */
    private static final String DINGTALK_DEPART_GET_URL = "https://oapi.dingtalk.com/topapi/v2/department/get";
    /**
     * 部门REDIS缓存过期时间
     */
    private static final Long DEPART_REDIS_CACHE_TIME_OUT = 3600L;

    /**
     * Instantiates a new Valsalin ding talk depart service.
     * @param dingTalkClientBuilder the dingTalk client builder
     */
    @Autowired
    public DingTalkDepartService(DingTalkClientBuilder dingTalkClientBuilder) {
        this.dingTalkClientBuilder = dingTalkClientBuilder;
    }

    /**
     * Select depart list list.
     * @param parentDepartId the parent depart id
     * @param accessToken    the access token
     * @return the list
     * @throws ApiException the api exception
     */
    public List<SystemDepartInfo> selectDepartList(Long parentDepartId, String accessToken) throws ApiException {
        List<SystemDepartInfo> departInfoList = new ArrayList<>();
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_DEPART_LIST_URL);
        OapiV2DepartmentListsubRequest req = new OapiV2DepartmentListsubRequest();
        // When parentDepartId is null no deptId is set, and the request goes out with whatever the
        // server uses by default.
        if (parentDepartId != null){
            req.setDeptId(parentDepartId);
        }
        req.setLanguage("zh_CN");
        OapiV2DepartmentListsubResponse rsp = dingTalkClient.execute(req, accessToken);
        // A failed call is logged and yields an empty list rather than an exception, so callers
        // cannot tell an error from a department with no children.
        if (rsp.isSuccess()) {
            for (OapiV2DepartmentListsubResponse.DeptBaseResponse dept : rsp.getResult()) {
                SystemDepartInfo departInfo = new SystemDepartInfo();
                departInfo.setDepartId(dept.getDeptId());
                departInfo.setName(dept.getName());
                departInfo.setParentDepartId(dept.getParentId());
                // Both lists start empty so callers can add to them without null checks; nothing
                // in this class fills them.
                departInfo.setChildDepartInfoList(new ArrayList<>());
                departInfo.setUserInfoList(new ArrayList<>());
                departInfoList.add(departInfo);
            }
        }
        else{
            log.error("DingTalk.ListSubDepartInfo.Code={},ErrorMsg={}", rsp.getErrcode(), rsp.getErrmsg());
        }
        return departInfoList;
    }

    /**
     * selectDepartInfoFromRedis.从REDIS中获取。<br>
     * @param departId the depart id
     * @return the system depart info, or null
     */
    private SystemDepartInfo selectDepartInfoFromRedis(Long departId) {
        String departRedisKey = DingTalkRedisKeyBuilder.buildDingTalkDepartInfoKey(departId);
        //从REDIS中获取数据
        String jsonValue = RedisHelper.getRedisTemplate().opsForValue().get(departRedisKey);
        // Unparsable JSON is logged and treated like a cache miss, so selectDepartInfo then
        // fetches from the server and overwrites the entry.
        try {
            if (StringUtils.isEmpty(jsonValue)) {
                return null;
            }  else {
                return JSON.parseObject(jsonValue,SystemDepartInfo.class);
            }
        } catch (Exception ex) {
            log.error("DepartInfoFromRedis.JSONParse.Error", ex);
            return null;
        }
    }

    /**
     * Select depart info system depart info.
     * @param departId           the depart id
     * @param accessToken        the access token
     * @param selectParentDepart 是否获取父部门
     * @return the system depart info
     * @throws ApiException the api exception
     */
    public SystemDepartInfo selectDepartInfo(Long departId, String accessToken, boolean selectParentDepart) throws ApiException {
        // The checks run cheapest first: an invalid id, then a known-bad id in memory, then Redis,
        // and only then the remote call.
        if (departId == null || departId <= 0L) {
            return null;
        }
        else if (errorDepartIdList.contains(departId)){
            return null;
        }
        // The cache key ignores selectParentDepart. An entry stored by a parent lookup has no
        // parentDepartInfo, so it is looked up here when the caller asks for it.
        SystemDepartInfo redisDepartInfo = selectDepartInfoFromRedis(departId);
        if (redisDepartInfo != null){
            Long parentDepartId = redisDepartInfo.getParentDepartId();
            if (selectParentDepart && redisDepartInfo.getParentDepartInfo() == null && parentDepartId != null && parentDepartId > 0L) {
                // Passing false limits the recursion to one level, so the parent never loads its
                // own parent. The parent attached here is not written back to Redis.
                redisDepartInfo.setParentDepartInfo(selectDepartInfo(parentDepartId, accessToken, false));
            }
            return  redisDepartInfo;
        }
        DingTalkClient dingTalkClient = dingTalkClientBuilder.buildDingTalkClient(DINGTALK_DEPART_GET_URL);
        OapiV2DepartmentGetRequest req = new OapiV2DepartmentGetRequest();
        req.setDeptId(departId);
        req.setLanguage("zh_CN");
        OapiV2DepartmentGetResponse rsp = dingTalkClient.execute(req, accessToken);
        if (rsp.isSuccess() && rsp.getResult() != null) {
            SystemDepartInfo departInfo = new SystemDepartInfo();
            departInfo.setDepartId(rsp.getResult().getDeptId());
            departInfo.setName(rsp.getResult().getName());
            departInfo.setParentDepartId(rsp.getResult().getParentId());
            // Example: department 5 with parent 2 and selectParentDepart true loads 2 with false.
            // That caches 2 without a parent, then caches 5 with parent 2 nested in its JSON. A
            // parent id of null or 0 attaches nothing.
            if (rsp.getResult().getParentId() != null && rsp.getResult().getParentId() > 0L && selectParentDepart){
                SystemDepartInfo parentDepartInfo = selectDepartInfo(rsp.getResult().getParentId(), accessToken, false);
                departInfo.setParentDepartInfo(parentDepartInfo);
            }
            departInfo.setChildDepartInfoList(new ArrayList<>());
            departInfo.setUserInfoList(new ArrayList<>());
            // The key uses the requested departId, not the id in the response, so later lookups
            // with the same argument hit this entry.
            String departRedisKey = DingTalkRedisKeyBuilder.buildDingTalkDepartInfoKey(departId);
            //REDIS中缓存部门信息
            RedisHelper.getRedisTemplate().opsForValue().set(departRedisKey, JSON.toJSONString(departInfo), DEPART_REDIS_CACHE_TIME_OUT, TimeUnit.SECONDS);
            return departInfo;
        }
        else{
            //当部门ID不存在时，添加到Error
            if (rsp.getErrcode() == 40009){
                // Only this one error code marks the id as bad. Other failures are logged and
                // retried on the next call.
                errorDepartIdList.add(departId);
            }
            log.error("DingTalk.GetDepartInfo.Code={},ErrorMsg={},DepartId={}",  rsp.getErrcode(), rsp.getErrmsg(),departId);
        }
        // Reached only on failure: either the call did not succeed or it returned no result.
        return null;
    }
}
