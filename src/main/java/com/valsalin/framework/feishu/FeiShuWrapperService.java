/*
 * Offers one entry point that forwards user, department and message calls to three delegate
 * services. It also adds a recursive walk that builds a department tree with each department's
 * users: it lists a parent's children, pauses for the configured sleep time, then fetches each
 * child's users and optionally recurses into it. Sending by mobile first resolves the mobile to an
 * OpenId and then sends to it.
 */
package com.valsalin.framework.feishu;

import com.valsalin.framework.feishu.config.FeiShuConfiguration;
import com.valsalin.framework.feishu.model.FeiShuSystemDepartInfo;
import com.valsalin.framework.feishu.model.FeiShuSystemUserInfo;
import com.valsalin.framework.feishu.service.FeiShuDepartService;
import com.valsalin.framework.feishu.service.FeiShuMessageService;
import com.valsalin.framework.feishu.service.FeiShuUserService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * @description: 飞书Wrapper服务,对外提供统一的服务
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class FeiShuWrapperService {

    /**
     * 用户信息服务
     */
    private final FeiShuUserService feiShuUserService;

    /**
     * 部门信息服务
     */
    private final FeiShuDepartService feiShuDepartService;

    /**
     * 消息服务
     */
    private final FeiShuMessageService feiShuMessageService;

    /**
     * 飞书相关配置信息，包含AppId和AppSecret
     */
    private final FeiShuConfiguration feiShuConfiguration;

    /**
     * 查找用户OpenId
     *
     * @param mobile 手机号
     * @return 用户OpenId
     */
    public String selectUserOpenIdByMobile(String mobile) throws Exception {
        return feiShuUserService.selectUserOpenIdByMobile(mobile);
    }

    /**
     * 查找用户信息
     *
     * @param mobile 手机号
     * @return 用户信息
     */
    public FeiShuSystemUserInfo selectUserInfoByMobile(String mobile) throws Exception {
        return feiShuUserService.selectUserInfoByMobile(mobile);
    }

    /**
     * 查找用户信息
     *
     * @param openId openId
     * @return 用户信息
     */
    public FeiShuSystemUserInfo selectUserInfoByOpenId(String openId) throws Exception {
        return feiShuUserService.selectUserInfoByOpenId(openId);
    }

    /**
     * 查找部门信息
     *
     * @param departId 部门id
     * @return 部门信息
     */
    public FeiShuSystemDepartInfo selectDepartInfoByDeptId(String departId) throws Exception {
        // True is always passed as the second argument; what that flag controls is decided by the
        // department service.
        return feiShuDepartService.selectDepartInfoByDeptId(departId, true);
    }

    /**
     * 查找子部门基本信息
     *
     * @param departId 父部门
     * @return 部门列表
     */
    public List<FeiShuSystemDepartInfo> selectChildDepartList(String departId) throws Exception {
        return feiShuDepartService.selectChildDepartList(departId);
    }

    /**
     * 查找部门用户信息
     *
     * @param departId 部门ID
     * @return 用户信息
     */
    public List<FeiShuSystemUserInfo> selectUserInfoList(String departId) throws Exception {
        return feiShuUserService.selectUserInfoList(departId);
    }

    /**
     * 查找从根部门开始的（所有）子部门以及这些部门的用户信息
     *
     * @return 部门信息
     * @throws Exception 异常
     */
    public List<FeiShuSystemDepartInfo> selectDepartAndUserInfo() throws Exception {
        // "0" is used as the starting parent ID, with subdepartments always walked, so the full
        // tree below it is fetched.
        return selectDepartAndUserInfo("0", true);
    }

    /**
     * 执行Sleep
     */
    private void sleepThread() {
        try {
            // The pause is sleepThread milliseconds read from configuration, 100 by default.
            Thread.sleep(feiShuConfiguration.getSleepTime());
        } catch (InterruptedException e) {
            log.error("FeiShuWrapperService.sleepThread.Error", e);
            // Re-setting the interrupt flag after logging lets the caller detect the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 查找从根部门开始的（所有）子部门以及这些部门的用户信息
     *
     * @param parentDeptId    部门ID[标识父部门]
     * @param selectSubDepart 是否查找子部门相关信息
     * @return 部门信息
     * @throws Exception 异常
     */
    public List<FeiShuSystemDepartInfo> selectDepartAndUserInfo(String parentDeptId, boolean selectSubDepart) throws Exception {
        // Each call pauses once, so a full walk over 50 departments makes 51 calls and about 5.1
        // seconds of sleep at the default.
        List<FeiShuSystemDepartInfo> departInfoList = feiShuDepartService.selectChildDepartList(parentDeptId);

        // 控制飞书调用频率
        sleepThread();
        // This clears the flag restored by sleepThread and turns an interrupted pause into an
        // exception that ends the whole walk.
        if (Thread.interrupted()) {
            throw new InterruptedException("FeiShuWrapperService.selectDepartAndUserInfo.Interrupted");
        }

        // On a null or empty child list the loop is skipped and that same value is returned.
        if (CollectionUtils.isNotEmpty(departInfoList)) {
            for (FeiShuSystemDepartInfo departInfo : departInfoList) {
                String openDepartId = departInfo.getOpenDepartId();
                if (log.isDebugEnabled()) {
                    log.debug("Start.SelectUserInfo.OpenDepartId={}", openDepartId);
                }
                List<FeiShuSystemUserInfo> userInfoList = feiShuUserService.selectUserInfoList(openDepartId);
                departInfo.setUserInfoList(userInfoList);
                if (selectSubDepart) {
                    if (log.isDebugEnabled()) {
                        log.debug("Start.SelectChildDepartUserInfo.OpenDepartId={}", openDepartId);
                    }
                    // Recursion depth follows the department hierarchy's depth, so the call stack
                    // grows with it.
                    List<FeiShuSystemDepartInfo> subDepartInfoList = selectDepartAndUserInfo(openDepartId, true);
                    // Leaf departments are given no empty child list, leaving childDepartInfoList
                    // unset.
                    if (CollectionUtils.isNotEmpty(subDepartInfoList)) {
                        departInfo.setChildDepartInfoList(subDepartInfoList);
                    }
                }
            }
        }
        return departInfoList;
    }

    /**
     * 发送消息到指定用户
     *
     * @param receiverMobile 接收人手机号
     * @param message        消息内容
     * @return 响应结果
     */
    public String sendMessage(String receiverMobile, String message) throws Exception {
        // The OpenId is passed to the send exactly as the lookup returned it.
        String userOpenId = selectUserOpenIdByMobile(receiverMobile);
        return sendMessageByUserOpenId(userOpenId, message);
    }

    /**
     * 发送消息到指定用户
     *
     * @param userOpenId 接收人OpenId
     * @param message    消息内容
     * @return 响应结果
     */
    public String sendMessageByUserOpenId(String userOpenId, String message) throws Exception {
        return feiShuMessageService.sendMessage(userOpenId, message);
    }
}
