package com.valsalin.framework.ruoyi.model;

import lombok.Data;

import java.util.List;

/**
 * 若依用户信息
 */
@Data
public class RuoYiUserInfo {
    /**
     * 用户ID
     */
    private String userId;

    /**
     * 用户名称
     */
    private String userName;

    /**
     * 手机号
     */
    private String userPhoneNumber;

    /**
     * 所在部门列表
     */
    private List<RuoYiDeptInfo> deptList;
}
