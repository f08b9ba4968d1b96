/*
 * Holds one Feishu user's profile as a Lombok data holder: name, title, mobile without the +86
 * prefix, three separate user identifiers, job number, email, a gender code where 1 is male,
 * department IDs, a departure flag and display order.
 */
package com.valsalin.framework.feishu.model;

import java.util.List;

import lombok.Data;

/**
 * @description: 飞书系统用户信息
 */
@Data
public class FeiShuSystemUserInfo {

    /**
     * 姓名
     */
    private String name;

    /**
     * 职务
     */
    private String title;

    /**
     * 手机号(去掉+86)
     */
    private String mobile;

    private String userId;

    private String openId;

    private String unionId;

    /**
     * 工号
     */
    private String jobNumber;

    private String email;

    /**
     * 性别：1 男，其他 0
     */
    private Integer gender;

    /**
     * 所在部门ID列表
     */
    private List<String> inDepartIdList;

    /**
     * 是否已离职
     */
    private boolean disabled;

    /**
     * 显示排序
     */
    private Integer showOrder;
}
