/*
 * Stand-in for the dynamic-form product's Redis repository (com.valsalin.dynamicform, not available here).
 * Form tables live in the local Redis as FormTable JSON under dynamicform:form_table:{tableName}.
 */
package com.valsalin.dynamicform.dao.repository;

import com.alibaba.fastjson.JSON;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.framework.redis.RedisHelper;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DynamicFormRedisRepository {

    public static final String FORM_TABLE_KEY = "dynamicform:form_table:";

    /**
     * The form table with its columns; null when unknown. The second argument is not used.
     */
    public FormTable selectFormTable(String tableName, String unused) {
        String json = RedisHelper.getRedisTemplate().opsForValue().get(FORM_TABLE_KEY + tableName);
        return StringUtils.isBlank(json) ? null : JSON.parseObject(json, FormTable.class);
    }
}
