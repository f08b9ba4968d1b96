/*
 * Lombok @Data holder for a user's masking setup: column lists grouped by table, permission ids
 * and configs, and two flags. Every collection starts empty and every boolean false, so the
 * default instance the repository returns for an empty code list needs no null checks. Lombok
 * strips the "is" prefix on boolean fields, so isSensitivePermission gets the accessors
 * isSensitivePermission() and setSensitivePermission().
 */
package com.valsalin.framework.datapermission.model;

import com.valsalin.dynamicform.model.dto.DataPermissionConfig;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户脱敏字段模型
 */

@Data
public class UserSensitiveColumn {

    /**
     * Boxed Long, so it stays null unless set; the default instance leaves it unset.
     */
    private Long userId;

    /**
     * 是否需要截取字段
     */
    private boolean sensitiveIntercept;

    /**
     * 对应的数据库表名
     */
    private String tableName;

    /**
     * 需要脱敏的字段，按表分组
     */

    private Map<String, List<String>> sensitiveTableColumnMap = new HashMap<>();
    /**
     * 脱敏数据权限ID列表
     */
    private List<Long> sensitiveDataPermissionIdList = new ArrayList<>();

    /**
     * 该表的字段配置
     */
    private Map<String, List<String>> tableColumnListConfigMap = new HashMap<String, List<String>>();

    /**
     * 脱敏数据权限配置
     */
    private List<DataPermissionConfig> sensitivePermissionConfigList = new ArrayList<DataPermissionConfig>();


    /**
     * These two maps hold lists of Long ids keyed by string and start empty, like the other
     * collections, so the filler can put entries without creating them first.
     */
    private Map<String, List<Long>> readDataPermissionMap = new HashMap<>();
    private Map<String, List<Long>> readExcludePermissionmap = new HashMap<>();


    /**
     * 是否是全部脱敏权限
     */
    private boolean isSensitivePermissionSum = false;

    /**
     * 是否需要脱敏
     */
    private boolean isSensitivePermission = false;


}
