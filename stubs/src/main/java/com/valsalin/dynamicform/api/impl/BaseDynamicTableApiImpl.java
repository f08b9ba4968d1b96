// Stand-in for the dynamic-form product's table query API (com.valsalin.dynamicform), the two queries 008's aspect names.
package com.valsalin.dynamicform.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.dao.repository.DynamicFormRedisRepository;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.dynamicform.model.request.QueryDynamicFormDataRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.model.PageResponse;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Reads the rows of a form table (known in `dynamicform:form_table:{tableName}`) from the database.
 */
@Component
public class BaseDynamicTableApiImpl {

    @Autowired
    private DynamicFormRedisRepository dynamicFormRedisRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public ApiResponse<PageResponse<JSONObject>> queryGridDynamicFormData(QueryDynamicFormDataRequest queryDataRequest) {
        FormTable formTable = dynamicFormRedisRepository.selectFormTable(queryDataRequest.getTableName(), null);
        if (formTable == null) {
            return ApiResponse.failed("表不存在");
        }
        List<JSONObject> records = jdbcTemplate.queryForList("SELECT * FROM " + formTable.getTableName() + " ORDER BY id")
                .stream().map(JSONObject::new).collect(Collectors.toList());
        return ApiResponse.success(new PageResponse<>(records, records.size(), 1, (long) records.size(), 1L));
    }

    public ApiResponse<JSONObject> queryFormDataById(QueryDynamicFormDataRequest queryDataRequest) {
        FormTable formTable = dynamicFormRedisRepository.selectFormTable(queryDataRequest.getTableName(), null);
        if (formTable == null) {
            return ApiResponse.failed("表不存在");
        }
        List<JSONObject> records = jdbcTemplate.queryForList("SELECT * FROM " + formTable.getTableName() + " WHERE id = ?", queryDataRequest.getDataId())
                .stream().map(JSONObject::new).collect(Collectors.toList());
        return records.isEmpty() ? ApiResponse.failed("数据不存在") : ApiResponse.success(records.get(0));
    }
}
