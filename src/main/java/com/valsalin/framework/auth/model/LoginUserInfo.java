package com.valsalin.framework.auth.model;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/**
 * 登录用户信息
 */
@Data
public class LoginUserInfo {

  /**
   * 主键ID
   */
  private long id;

  /**
   * 用户ID
   */
  private long userId;
  /**
   * 职员ID
   */
  private Long employeeId;

  /**
   * 用户显示名
   */
  private String name;

  /**
   * 用户姓名
   */
  private String fullName;

  /**
   * 用户登录名
   */
  private String userName;

  /**
   * 用户昵称
   */
  private String nickName;

  /**
   * 客户code编码
   */
  private String customerCode;

  /**
   * 部门ID
   */
  private long departId;

  /**
   * mdm部门id
   */
  private String mdmDepartId;

  /**
   * 用户电话
   */
  private String phoneNumber;

  /**
   * 第三方应用部门id
   */
  private String thirdDepartId;

  /**
   * 用户所属部门名称
   */
  private String departName;

  /**
   * 用户所属公司id
   */
  private long companyId;

  /**
   * 其他属性
   */
  private String otherProperties;

  /**
   * 远程ip地址
   */
  private String remoteAddr;

  /**
   * 用户客户端远程agent
   */
  private String userAgent;

  /**
   * 本次会话token
   */
  private String token;

  /**
   * 登录来自于哪个客户端
   */
  private LoginFrom loginFrom;

  /**
   * 是否是超级管理员
   */
  private boolean isAdmin;

  /**
   * 关联销售员ids
   */
  private String salesManIds;

  /**
   * 关联客户ids
   */
  private String customerIds;

  /**
   * 关联客户codes
   */
  private String customerCodes;

  /**
   * 客户id
   */
  private Long customerId;

  /**
   * 客户名称
   */
  private String customerName;

  /**
   * 是否需要客户权限
   */
  private boolean needCustomerPermission;

  /**
   * openId
   */
  private String openId;

  /**
   * 支付宝用户id
   */
  private String alipayUserId;

  /**
   * 系统id
   */
  private Long systemId;

  /**
   * 内部采购客户信息
   */
  private JSONObject internalPurchaseCustomer = new JSONObject();

  /**
   * 用户类型
   */
  private Integer type;

  /**
   * 父级用户id
   */
  private Long parentUserId;

  /**
   * 当前本地化语言
   */
  private String currentLocale;

  /**
   * 发起部门id
   */
  private Long causeDepartmentId;

  /**
   * mdm的公司id
   */
  private Long mdmCompanyId;

  /**
   * 客户主体表id
   */
  private Long customerSubjectId;
}
