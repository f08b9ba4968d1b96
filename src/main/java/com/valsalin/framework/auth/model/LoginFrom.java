/*
 * Enumerates login sources, each carrying a request code, a user type number and a description;
 * parseLoginFrom maps an incoming code back to a constant, ignoring case and falling back to
 * unknown.
 */
package com.valsalin.framework.auth.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 登陆来源
 */
public enum LoginFrom {
    /**
     * 后台管理端
     */
    xqy_dms("xqy_dms", 1, "后台管理端程序"),

    /**
     * 内部商城PC端,与后台管理端使用相同的登陆来源参数
     */
    xqy_neibu_mall_pc("xqy_dms", 1, "后台管理端程序"),

    /**
     * 商城-小程序端
     */
    xqy_mall_miniapp("xqy_mall_miniapp", 2, "商城小程序端"),

    /**
     * 商城-PC端
     */
    xqy_mall_pc("xqy_mall_pc", 2, "商城PC端"),

    /**
     * 后台API接口
     */
    xqy_api("xqy_api", 3, "后台API接口"),

    /**
     * 开发平台
     */
    xqy_dev_platform("xqy_dev_platform", 1, "开发平台"),

    /**
     * 钉钉登录集成
     */
    xqy_dingding("xqy_dingding", 1, "钉钉登录集成"),

    /**
     * 未知的登陆来源参数
     */
    unknown("unknown", 1, "未知系统"),
    ;

    /**
     * 登陆来源参数
     */
    private final String code;
    /**
     * 用户类型
     */
    private final Integer userType;

    /**
     * 描述
     */
    private final String desc;

    LoginFrom(String code, Integer userType, String desc) {
        this.code = code;
        this.userType = userType;
        this.desc = desc;
    }

    /**
     * 按登陆来源参数解析(忽略大小写),未匹配时返回unknown
     *
     * @param code 登陆来源参数
     * @return 登陆来源
     */
    public static LoginFrom parseLoginFrom(String code) {
        // Scans in declaration order and returns the first match, so the code "xqy_dms" always
        // yields xqy_dms and never xqy_neibu_mall_pc, which shares that code.
        for (LoginFrom em : LoginFrom.values()) {
            if (StringUtils.equalsIgnoreCase(em.getCode(), code)) {
                return em;
            }
        }
        // Reached for a null code or one matching no constant; "XQY_API" still matches xqy_api.
        return LoginFrom.unknown;
    }

    /**
     * 是否是商城端的登陆来源
     */
    public boolean isLoginFromMall() {
        // Only the two constants with user type 2 count; xqy_neibu_mall_pc is not included.
        return this == xqy_mall_pc || this == xqy_mall_miniapp;
    }



    public String getCode() {
        return code;
    }

    public Integer getUserType() {
        return userType;
    }

    public String getDesc() {
        return desc;
    }
}
