/*
 * Models a department as a tree node: parentDepartId and parentDepartInfo link upward,
 * childDepartInfoList links downward, and userInfoList holds the members; Lombok @Data generates
 * accessors, equals, hashCode and toString.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Data;

import java.util.List;

@Data
public class SystemDepartInfo {

    /**
     * 部门名称
     */
    private String name;

    /**
     * 部门ID
     */
    private Long departId;

    /**
     * 父部门ID
     */
    private Long parentDepartId;

    /**
     * 父部门信息
     */
    private SystemDepartInfo parentDepartInfo;

    /**
     * 子部门信息
     */
    private List<SystemDepartInfo> childDepartInfoList;

    /**
     * 部门成员信息
     */
    private List<SystemUserInfo> userInfoList;
}
