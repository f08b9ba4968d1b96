package com.valsalin.framework.datapermission.model;

import com.valsalin.dynamicform.model.dto.DataPermissionConfig;
import com.valsalin.framework.datapermission.annotation.DataPermissionAnon;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 用户权限
 */
@Data
public class UserDataPermission {

    /**
     * 当前登录用户数据库
     */
    private String dbName;

    /**
     * 是否拥有所有权限用户
     */
    private boolean isAdmin;

    /**
     * 业务员id,逗号分开
     */
    private String salesManIds;

    /**
     * 客户id,逗号分开
     */
    private String customerIds;

    /**
     * 客户code,逗号分开
     */
    private String customerCodes;

    /**
     * 联合客户id,逗号分开
     */
    private String unionCustomerIds;

    /**
     * 联合客户code,逗号分开
     */
    private String unionCustomerCodes;

    /**
     * 是否脱敏处理
     */
    private boolean sensitiveIntercept;

    /**
     * 通用可读权限fieldName, value里面为主体+“.”+权限数据id
     */
    private Map<String, List<Long>> readDataPermissionMap = new HashMap<>();
    /**
     * 通用可读权限fieldName, value里面为主体code
     */
    private Map<String, List<String>> readCodeDataPermissionMap = new HashMap<>();

    /**
     * 通用可写权限fieldName, value里面为主体+“.”+权限数据id
     */
    private Map<String, List<Long>> writeDataPermissionMap = new HashMap<>();

    /**
     * 可读排除权限fieldName, value里面为主体+“.”+权限数据id
     */
    private Map<String, List<Long>> readExcludePermissionmap = new HashMap<>();

    /**
     * 权限fieldName对应的字段类型
     */
    private Map<String, String> dataPermissionFieldTypeMap = new HashMap<>();

    /**
     * 权限控制字段对象
     */
    private List<DataPermissionConfig> permissionConfigList = new ArrayList<>();

    /**
     * 用于脱敏的字段
     * 表数据库编码 ->表字段数据库/实体类字段
     */
    private Map<String, List<String>> sensitiveTableColumnMap = new HashMap<>();

    /**
     * 表数据库编码 ->表字段数据库/实体类字段
     */
    private Map<String, List<String>> tableColumnMap = new HashMap<>();

    /**
     * 查询且可见的列
     */
    private List<String> columnPermissionList = new ArrayList<>();

    /**
     * 数据脱敏对象
     */
    private DataPermissionAnon dataPermissionAnon;

}
