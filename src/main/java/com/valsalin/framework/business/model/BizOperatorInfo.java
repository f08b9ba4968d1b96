/*
 * Holds details of the current operator: ids, company and department, request origin, admin flag
 * and data-permission strings. Lombok's @Data supplies getters, setters, equals, hashCode and
 * toString, so the class is a plain mutable holder.
 */
package com.valsalin.framework.business.model;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/**
 * Primitive long and boolean fields start at 0 and false, so an unset id looks like zero. systemId
 * is a boxed Long and may be null, and internalPurchaseCustomer starts as an empty JSONObject
 * rather than null. Lombok names the accessors for the boolean isAdmin isAdmin() and setAdmin().
 */
@Data
public class BizOperatorInfo {
    /**
     * 当前操作人ID
     */
    private long id;

    /**
     * 当前操作人所属公司ID
     */
    private long companyId;

    /**
     * 当前操作人所属公司名称
     */
    private String companyName;

    /**
     * 当前操作人所属部门ID
     */
    private long departId;

    /**
     * 当前操作人所属部门主数据ID
     */
    private String mdmDepartId;

    /**
     * 当前操作人所属部门名称
     */
    private String departName;

    /**
     * 当前操作人用户ID
     */
    private long userId;

    /**
     * 当前操作人用户账号
     */
    private String userName;

    /**
     * 当前操作人用户姓名
     */
    private String fullName;

    /**
     * 远程操作地址
     */
    private String remoteAddr;

    /**
     * userAgent
     */
    private String userAgent;

    /**
     * 是否为超级管理员
     */
    private boolean isAdmin;

    /**
     * 业务人员权限: 业务员;id;id
     */
    private String salesManIds;

    /**
     * 客户数据权限： 客户;id;id
     */
    private String customerIds;

    /**
     * 客户数据权限： 客户;code;code
     */
    private String customerCodes;

    /**
     * 客户权限标记
     */
    private boolean needCustomerPermission;

    /**
     * 微信ID
     */
    private String openId;

    /**
     * 支付宝ID
     */
    private String alipayUserId;



    /**
     * 操作人所属系统
     */
    private Long systemId;

    /**
     * 内部购买默认客户
     */
    private JSONObject internalPurchaseCustomer = new JSONObject();

    /**
     * 账号手机号
     */
    private String phoneNumber;

}
