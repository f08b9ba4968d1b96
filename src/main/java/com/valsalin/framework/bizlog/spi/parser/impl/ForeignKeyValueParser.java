/*
 * Turns a stored foreign-key value, either one ID or a comma-separated list, into the display text
 * of the referenced rows by querying the owning service over Feign. Parse parameters are JSON
 * naming the target service, table, key column and display column. A count call runs first to size
 * the page, then a data call fetches the rows, whose display values are joined with commas. Bad or
 * incomplete parameters, or an empty result, return the raw value string unchanged.
 */
package com.valsalin.framework.bizlog.spi.parser.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.api.DynamicThirdApi;
import com.valsalin.dynamicform.model.request.QueryDynamicFormDataRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.bizlog.spi.annotation.BizLogFieldValueParser;
import com.valsalin.framework.bizlog.spi.parser.IBizLogFieldValueParser;
import com.valsalin.framework.bizlog.spi.parser.ParserDefinitionNames;
import com.valsalin.framework.model.PageResponse;
import com.valsalin.framework.model.search.CommonSearchRequest;
import com.valsalin.framework.model.search.ConditionRelation;
import com.valsalin.framework.model.search.SearchCondition;
import com.valsalin.framework.model.search.SearchType;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.stereotype.Component;

/**
 * @Description: 外键字段解析器
 */
@Component
@BizLogFieldValueParser(name = ParserDefinitionNames.FOREIGN_KEY_PARSER_NAME)
public class ForeignKeyValueParser implements IBizLogFieldValueParser {

    private static final Logger log = LoggerFactory.getLogger(ForeignKeyValueParser.class);

    private static final String COMMA = ",";

    @Autowired
    private DynamicThirdApi dynamicThirdApi;

    @Override
    public String parse(Object obj, String parseParams) {
        //解析值字符串
        String parsedValue = obj == null ? "" : obj.toString();
        //解析参数
        JSONObject thirdParamObj = null;
        try {
            // Malformed JSON is logged and leaves the raw value as the result.
            thirdParamObj = JSON.parseObject(parseParams);
        } catch (JSONException jsonEx) {
            log.error("ServiceLogFieldValueParser.parse.ERROR", jsonEx);
            return parsedValue;
        }
        // A null parse result also falls back to the raw value.
        if (thirdParamObj == null) {
            return parsedValue;
        }

        //服务应用名称
        String applicationName = thirdParamObj.getString("applicationName");
        //显示字段名
        String showColumnName = thirdParamObj.getString("showColumnName");
        //主表名
        String tableName = thirdParamObj.getString("tableName");
        //主键id
        String columnName = thirdParamObj.getString("id");
        // The center name is the second hyphen-separated part of the application name and is used
        // in the request path. For example, a-order-svc gives order and the path
        // /api/order/relation. Without a hyphen it stays empty.
        String centerName = "";
        if (StringUtils.contains(applicationName, "-")) {
            centerName = StringUtils.split(applicationName, "-")[1];
        }

        // Only the service, display column and table must be non-blank. The key column name is not
        // checked.
        if (StringUtils.isBlank(applicationName) || StringUtils.isBlank(showColumnName) || StringUtils.isBlank(tableName)) {
            log.error("ServiceLogFieldValueParser.parse.ERROR applicationName={},showColumnName={},tableName={}",
                    applicationName, showColumnName, tableName);
            return parsedValue;
        }
        //通过Feign调用对应服务查询主表数据
        CommonSearchRequest commonSearchRequest = new CommonSearchRequest();
        List<SearchCondition> searchConditionList = new ArrayList<>();

        SearchCondition cnd = new SearchCondition();
        //主键id
        cnd.setColumnName(columnName);
        cnd.setSearchType(SearchType.IN);
        // A trailing comma is dropped, so a list such as 12,15, reaches the IN condition as 12,15.
        cnd.setSearchValue(StringUtils.removeEnd(parsedValue, COMMA));
        cnd.setPreConditionRelation(ConditionRelation.AND);

        searchConditionList.add(cnd);
        commonSearchRequest.setSearchCondition(searchConditionList);
        // Requests page one; the page size is set from the count below.
        commonSearchRequest.setPageIndex(1L);
        QueryDynamicFormDataRequest queryDynamicFormDataRequest = new QueryDynamicFormDataRequest();

        queryDynamicFormDataRequest.setTableName(tableName);
        queryDynamicFormDataRequest.setJsonData(commonSearchRequest);
        //先获取总数，然后再查出数据
        ApiResponse<Long> selectMindDataCountResponse = new FeignClientBuilder(ApplicationContextHelper.getApplicationContext()).
                forType(DynamicThirdApi.class, applicationName).path("/api/" + centerName + "/relation").build().
                selectDataCount(queryDynamicFormDataRequest);
        // A new Feign client is built for each call, addressed by application name with the
        // relation path. A successful count above zero becomes the page size, so one page holds
        // every match. A successful null or zero count uses 9999, and a failed count leaves the
        // size unset.
        if (selectMindDataCountResponse != null && selectMindDataCountResponse.isSuccess()) {
            if (selectMindDataCountResponse.getContent() != null && selectMindDataCountResponse.getContent() > 0) {
                commonSearchRequest.setPageSize(selectMindDataCountResponse.getContent());
            } else {
                commonSearchRequest.setPageSize(9999L);
            }
        }

        List<JSONObject> mainTableResult = new ArrayList<>();
        ApiResponse<PageResponse<JSONObject>> selectMindDataResponse = new FeignClientBuilder(ApplicationContextHelper.getApplicationContext()).
                forType(DynamicThirdApi.class, applicationName).path("/api/" + centerName + "/relation").build().
                selectRelationData(queryDynamicFormDataRequest);
        if (selectMindDataResponse != null && selectMindDataResponse.isSuccess()) {
            // Only a successful response supplies records; otherwise the list stays empty.
            mainTableResult = selectMindDataResponse.getContent().getRecords();
        }

        if (CollUtil.isEmpty(mainTableResult)) {
            return parsedValue;
        }

        StringBuilder resultBuilder = new StringBuilder();
        // Each row adds its display column value and a comma, in response order, and the final
        // comma is trimmed: rows showing A and B give A,B.
        mainTableResult.stream().forEach(searchResult -> {
            resultBuilder.append(searchResult.getString(showColumnName)).append(COMMA);
        });

        return StringUtils.removeEnd(resultBuilder.toString(), COMMA);
    }
}
