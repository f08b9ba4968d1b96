package com.valsalin.framework.datapermission.model;

import com.valsalin.dynamicform.model.dto.DataPermissionConfig;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 基础设置-用户-权限信息
 *
 */
@Data
public class UserPagePermission {

    /**
     * 当前是否是业务员
     */
    boolean isSalesManPermission;

    /**
     * 当前是否是客户权限
     */
    boolean isCustomerPermission;

    /**
     * 提交/审核页面permission code
     */
    List<String> permissionCodeList = new ArrayList<>();

    /**
     * 添加-禁用页面permissionConfig
     */
    private List<DataPermissionConfig> permissionConfigList = new ArrayList<>();

    /**
     * 对于某permissionCode 可读权限
     */
    private Map<String, List<Long>> readDataPermissionMap = new HashMap<>();

}
