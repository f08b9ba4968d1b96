/*
 * User data for create, update and sync calls: local IDs, login and display names, phone,
 * password, status and role IDs, plus the other system's user ID and department ID.
 */
package com.valsalin.framework.ruoyi.request;

import lombok.Data;

/**
 * 若依用户的新增、修改与同步请求
 */
@Data
public class SyncUserRequest {

    private Long userId;

    private Long deptId;

    private String userName;

    private String nickName;

    private String phoneNumber;

    private String password;

    private Integer status;

    private int[] roleIds;

    /**
     * 第三方系统用户ID
     */
    private String thirdUserId;

    /**
     * 所属第三方系统部门ID
     */
    private String syncThirdDepartId;

}
