/*
 * Stand-in for the dynamic-form product's Redis repository (com.valsalin.dynamicform, not available here).
 * Form tables live in the local Redis as FormTable JSON under dynamicform:form_table:{tableName}.
 * Data permission configs: DataPermissionConfig JSON under dynamicform:permission_config:{permissionCode};
 * a user's sensitive columns: hash dynamicform:sensitive:{type}:{userId}, field tableName, value "col1,col2".
 */
package com.valsalin.dynamicform.dao.repository;

import com.alibaba.fastjson.JSON;
import com.valsalin.dynamicform.model.dto.DataPermissionConfig;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.framework.redis.RedisHelper;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Component
public class DynamicFormRedisRepository {

    public static final String FORM_TABLE_KEY = "dynamicform:form_table:";

    public static final String PERMISSION_CONFIG_KEY = "dynamicform:permission_config:";

    public static final String SENSITIVE_KEY = "dynamicform:sensitive:";

    /**
     * The form table with its columns; null when unknown. The second argument is not used.
     */
    public FormTable selectFormTable(String tableName, String unused) {
        String json = RedisHelper.getRedisTemplate().opsForValue().get(FORM_TABLE_KEY + tableName);
        return StringUtils.isBlank(json) ? null : JSON.parseObject(json, FormTable.class);
    }

    /**
     * The data permission config of a code; null when unknown.
     */
    public DataPermissionConfig selectDataPermissionConfigByCode(String permissionCode) {
        String json = RedisHelper.getRedisTemplate().opsForValue().get(PERMISSION_CONFIG_KEY + permissionCode);
        return StringUtils.isBlank(json) ? null : JSON.parseObject(json, DataPermissionConfig.class);
    }

    /**
     * The user's sensitive columns of the type, table to columns; never null.
     */
    public Map<String, List<String>> selectSensitiveColumnByUserId(Long userId, String type) {
        Map<String, List<String>> result = new HashMap<>();
        RedisHelper.getRedisTemplate().<String, String>opsForHash().entries(SENSITIVE_KEY + type + ":" + userId)
                .forEach((tableName, columns) -> result.put(tableName, Arrays.asList(StringUtils.split(columns, ","))));
        return result;
    }

    /**
     * The user's sensitive columns of the type in one table, comma list; null when none.
     */
    public String selectUserSensitiveColumn(String type, String tableName, Long userId) {
        return RedisHelper.getRedisTemplate().<String, String>opsForHash().get(SENSITIVE_KEY + type + ":" + userId, tableName);
    }
}
