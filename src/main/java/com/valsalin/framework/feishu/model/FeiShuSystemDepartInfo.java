package com.valsalin.framework.feishu.model;

import java.util.List;

import lombok.Data;

/**
 * @description: 飞书系统部门信息
 */
@Data
public class FeiShuSystemDepartInfo {

    /**
     * 部门名称
     */
    private String name;

    /**
     * 系统部门ID
     */
    private String departId;

    /**
     * 部门ID
     */
    private String openDepartId;

    /**
     * 父部门ID
     */
    private String parentDepartId;

    /**
     * 显示排序
     */
    private String showOrder;

    /**
     * 父部门
     */
    private FeiShuSystemDepartInfo parentDepartInfo;

    /**
     * 子部门
     */
    private List<FeiShuSystemDepartInfo> childDepartInfoList;

    /**
     * 部门相关用户信息
     */
    private List<FeiShuSystemUserInfo> userInfoList;
}
