// Stands in for the dynamic-form service's database repository (outside code): real writes into
// the named table with JdbcTemplate; 005's DynamicTableOperateMapperAspect wraps its two methods.
package com.valsalin.dynamicform.dao.repository;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.model.enums.OperateType;
import com.valsalin.framework.sequence.IdSequenceGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DynamicFormDbRepository {

    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IdSequenceGenerator idSequenceGenerator;

    /**
     * INSERT (an id is taken from the table sequence and put back into data when absent) or
     * UPDATE ... WHERE id = data.id; keys are snake_case column names.
     */
    public int saveDynamicFormData(String tableName, OperateType operateType, JSONObject data) {
        checkIdentifier(tableName);
        data.keySet().forEach(DynamicFormDbRepository::checkIdentifier);
        if (operateType == OperateType.INSERT) {
            if (data.getLong("id") == null) {
                data.put("id", idSequenceGenerator.generateId(tableName));
            }
            List<String> columns = new ArrayList<>(data.keySet());
            String sql = "INSERT INTO " + tableName + " (" + String.join(",", columns) + ") VALUES ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
            return jdbcTemplate.update(sql, columns.stream().map(data::get).toArray());
        }
        if (operateType == OperateType.UPDATE) {
            List<String> columns = data.keySet().stream().filter(key -> !"id".equals(key)).collect(Collectors.toList());
            List<Object> args = columns.stream().map(data::get).collect(Collectors.toList());
            args.add(data.getLong("id"));
            String sql = "UPDATE " + tableName + " SET " + columns.stream().map(column -> column + " = ?").collect(Collectors.joining(","))
                    + " WHERE id = ?";
            return jdbcTemplate.update(sql, args.toArray());
        }
        throw new IllegalArgumentException("OperateType.NotSupported=" + operateType);
    }

    /**
     * 逻辑删除：UPDATE table SET is_delete = 1 WHERE id IN (..)
     */
    public int deleteDynamicFormData(String tableName, OperateType operateType, List<Long> ids) {
        checkIdentifier(tableName);
        String sql = "UPDATE " + tableName + " SET is_delete = 1 WHERE id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return jdbcTemplate.update(sql, ids.toArray());
    }

    private static void checkIdentifier(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Identifier.Invalid=" + name);
        }
    }
}
