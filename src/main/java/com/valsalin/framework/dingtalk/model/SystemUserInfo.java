/*
 * A DingTalk user's profile: ids, name, mobile, job number, title and department ids.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Data;

import java.util.List;

/**
 * 钉钉用户信息
 */
@Data
public class SystemUserInfo {

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 姓名
     */
    private String name;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 工号
     */
    private String jobNumber;

    /**
     * 职位
     */
    private String title;

    private String unionId;

    private String loginId;

    /**
     * 所在部门ID列表
     */
    private List<Long> inDepartIdList;
}
