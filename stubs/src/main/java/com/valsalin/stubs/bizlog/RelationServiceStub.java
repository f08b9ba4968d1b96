// Stands in for the relation service of other centers (outside server) that 005's
// ForeignKeyValueParser calls over Feign: served on the program's own port under
// /api/{center}/relation, answering from the program's MariaDB tables.
package com.valsalin.stubs.bizlog;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.api.DynamicThirdApi;
import com.valsalin.dynamicform.model.request.QueryDynamicFormDataRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.model.PageResponse;
import com.valsalin.framework.model.search.CommonSearchRequest;
import com.valsalin.framework.model.search.SearchCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/{center}/relation")
public class RelationServiceStub implements DynamicThirdApi {

    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public ApiResponse<Long> selectDataCount(QueryDynamicFormDataRequest request) {
        List<Object> args = new ArrayList<>();
        String where = buildWhere(request, args);
        if (where == null) {
            return ApiResponse.failed("Identifier.Invalid");
        }
        return ApiResponse.success(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + request.getTableName() + where, Long.class, args.toArray()));
    }

    @Override
    public ApiResponse<PageResponse<JSONObject>> selectRelationData(QueryDynamicFormDataRequest request) {
        List<Object> args = new ArrayList<>();
        String where = buildWhere(request, args);
        if (where == null) {
            return ApiResponse.failed("Identifier.Invalid");
        }
        CommonSearchRequest search = request.getJsonData();
        long pageIndex = search.getPageIndex() == null ? 1L : search.getPageIndex();
        long pageSize = search.getPageSize() == null ? 9999L : search.getPageSize();
        long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + request.getTableName() + where, Long.class, args.toArray());
        args.add((pageIndex - 1) * pageSize);
        args.add(pageSize);
        List<JSONObject> records = jdbcTemplate.queryForList("SELECT * FROM " + request.getTableName() + where + " LIMIT ?, ?", args.toArray())
                .stream().map(JSONObject::new).collect(Collectors.toList());
        int pages = (int) ((total + pageSize - 1) / pageSize);
        return ApiResponse.success(new PageResponse<>(records, total, pages, pageSize, pageIndex));
    }

    /**
     * WHERE column IN (values split on ',') for each condition, joined with AND; null on a bad name
     */
    private String buildWhere(QueryDynamicFormDataRequest request, List<Object> args) {
        if (!isIdentifier(request.getTableName())) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        List<SearchCondition> conditions = request.getJsonData() == null || request.getJsonData().getSearchCondition() == null
                ? Collections.emptyList() : request.getJsonData().getSearchCondition();
        for (SearchCondition condition : conditions) {
            if (!isIdentifier(condition.getColumnName())) {
                return null;
            }
            List<String> values = Arrays.asList(String.valueOf(condition.getSearchValue()).split(","));
            args.addAll(values);
            parts.add(condition.getColumnName() + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    private static boolean isIdentifier(String name) {
        return name != null && IDENTIFIER.matcher(name).matches();
    }
}
