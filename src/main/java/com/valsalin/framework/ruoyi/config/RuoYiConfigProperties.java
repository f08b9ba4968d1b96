package com.valsalin.framework.ruoyi.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * RuoYiConfig 配置信息
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.ruoyi")
public class RuoYiConfigProperties {

    /**
     * 若依服务器地址,例如: http://xxxxx:8888
     */
    private String ruoYiServerUrl;

    /**
     * 若依管理用户名
     */
    private String ruoYiAdminUserName;

    /**
     * 若依管理用户密码
     */
    private String ruoYiAdminPassword;

    /**
     * 若依同步生成的普通用户密码
     */
    private String ruoYiNormalUserPassword;

    /**
     * 若依令牌超时时间
     */
    private int ruoYiTokenTimeout;

    /**
     * 同步用户的角色id
     */
    private int ruoYiSyncUserRoleId;
}
