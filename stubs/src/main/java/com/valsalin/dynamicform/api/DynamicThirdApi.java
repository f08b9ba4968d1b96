// Stands in for the dynamic-form service's relation API (outside code): the Feign interface that
// 005's ForeignKeyValueParser builds clients for. Served by com.valsalin.stubs.bizlog.RelationServiceStub.
package com.valsalin.dynamicform.api;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.model.request.QueryDynamicFormDataRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.model.PageResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface DynamicThirdApi {

    /**
     * 查询关联数据条数
     */
    @PostMapping("/v1/select_data_count")
    ApiResponse<Long> selectDataCount(@RequestBody QueryDynamicFormDataRequest request);

    /**
     * 查询关联数据
     */
    @PostMapping("/v1/select_relation_data")
    ApiResponse<PageResponse<JSONObject>> selectRelationData(@RequestBody QueryDynamicFormDataRequest request);
}
