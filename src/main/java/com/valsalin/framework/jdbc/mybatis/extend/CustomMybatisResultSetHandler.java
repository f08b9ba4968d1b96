/*
 * Replaces MyBatis row mapping with a reflective one: each row of the first result set becomes a
 * new instance of the first result map's type, and columns are matched to fields by name, ignoring
 * case and underscores. Unmatched columns can be gathered into one JSONObject field marked
 * @ExtendColumn when the constructor flag is true. The constructor passes everything to
 * DefaultResultSetHandler and keeps the statement, the flag and the caller's handler. When a
 * ResultHandler is given, the mapped rows are pushed to it after reading and an empty list is
 * returned.
 */
package com.valsalin.framework.jdbc.mybatis.extend;

import cn.hutool.core.util.ReflectUtil;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.valsalin.framework.jdbc.mybatis.annotation.ExtendColumn;
import com.valsalin.framework.jdbc.mybatis.exception.ExtendFieldValueTypeException;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.result.DefaultResultContext;
import org.apache.ibatis.executor.resultset.DefaultResultSetHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * description: 将结果集映射到 @ExtendModel 类型; 未匹配的列放入 @ExtendColumn 字段(JSONObject)
 */
public class CustomMybatisResultSetHandler extends DefaultResultSetHandler {

    private final MappedStatement mappedStatement;

    /**
     * When false, unmatched columns are still collected per row but then discarded, and the extend
     * field's type is not checked.
     */
    private final boolean isSetExtendModelColumn;

    /**
     * Null means the mapped rows are returned directly from handleResultSets.
     */
    private final ResultHandler<?> resultHandler;

    public CustomMybatisResultSetHandler(Executor executor, MappedStatement mappedStatement, ParameterHandler parameterHandler,
                                         ResultHandler<?> resultHandler, BoundSql boundSql, RowBounds rowBounds,
                                         boolean isSetExtendModelColumn) {
        super(executor, mappedStatement, parameterHandler, resultHandler, boundSql, rowBounds);
        this.mappedStatement = mappedStatement;
        this.isSetExtendModelColumn = isSetExtendModelColumn;
        this.resultHandler = resultHandler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Object> handleResultSets(Statement stmt) throws SQLException {
        // Only the first result map's type is used, so each row maps flatly into that one class.
        Class<?> resultType = mappedStatement.getResultMaps().get(0).getType();
        Map<String, Field> columnFields = new HashMap<>();
        Field extendField = null;
        // Builds the lookup from lower-cased names to fields once per call; static fields are
        // skipped.
        for (Field field : ReflectUtil.getFields(resultType)) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // The @ExtendColumn field is never a column target; if several fields carry it, the
            // last one seen wins.
            if (field.isAnnotationPresent(ExtendColumn.class)) {
                extendField = field;
                continue;
            }
            JSONField jsonField = field.getAnnotation(JSONField.class);
            // A non-empty @JSONField name is registered first, so the putIfAbsent below cannot
            // replace it; the plain field name is added as well, so field idNumber named IdNum is
            // reached by both idnum and idnumber.
            if (jsonField != null && StringUtils.isNotEmpty(jsonField.name())) {
                columnFields.put(jsonField.name().toLowerCase(), field);
            }
            columnFields.putIfAbsent(field.getName().toLowerCase(), field);
        }
        // Checked before any row is read, so a wrongly typed extend field fails the whole query
        // with an SQLException wrapping ExtendFieldValueTypeException.
        if (isSetExtendModelColumn && extendField != null && !JSONObject.class.equals(extendField.getType())) {
            throw new SQLException(new ExtendFieldValueTypeException(
                    resultType.getName() + "." + extendField.getName() + " must be JSONObject"));
        }
        List<Object> results = new ArrayList<>();
        ResultSet rs = stmt.getResultSet();
        // Skips leading update counts until a result set appears or getUpdateCount returns -1, the
        // JDBC sign that no results remain; getMoreResults must be called first because it
        // advances the statement.
        while (rs == null && (stmt.getMoreResults() || stmt.getUpdateCount() != -1)) {
            rs = stmt.getResultSet();
        }
        // No result set at all gives an empty list, even when a ResultHandler was supplied.
        if (rs == null) {
            return results;
        }
        // The result set is closed once every row is read, before any handler sees the rows.
        try (ResultSet resultSet = rs) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Object model = ReflectUtil.newInstance(resultType);
                JSONObject extendValue = new JSONObject();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // Column labels are used, so an alias such as ct in SELECT create_time AS ct
                    // matches a field named ct.
                    String column = metaData.getColumnLabel(i);
                    Object value = resultSet.getObject(i);
                    Field field = columnFields.get(column.toLowerCase());
                    if (field == null) {
                        // Falls back to the label with underscores removed: CREATE_USER_ID becomes
                        // createuserid and finds field createUserId.
                        field = columnFields.get(StringUtils.remove(column, '_').toLowerCase());
                    }
                    if (field != null) {
                        // fastjson TypeUtils converts the JDBC value to the field's generic type,
                        // for example a BigDecimal into a Long field.
                        ReflectUtil.setFieldValue(model, field,
                                TypeUtils.cast(value, field.getGenericType(), ParserConfig.getGlobalInstance()));
                    } else {
                        // Keys keep the column label's original case.
                        extendValue.put(column, value);
                    }
                }
                if (isSetExtendModelColumn && extendField != null) {
                    // A fresh JSONObject is set on every row, even when empty, so the field is not
                    // left null while the flag is on.
                    ReflectUtil.setFieldValue(model, extendField, extendValue);
                }
                results.add(model);
            }
        }
        if (resultHandler == null) {
            return results;
        }
        // 调用方自带 ResultHandler 时逐行交给它, 与 mybatis 默认行为一致返回空列表
        DefaultResultContext<Object> resultContext = new DefaultResultContext<>();
        for (Object model : results) {
            // One context is reused, and each nextResultObject call moves it to the next row and
            // raises its count.
            resultContext.nextResultObject(model);
            ((ResultHandler<Object>) resultHandler).handleResult(resultContext);
        }
        return new ArrayList<>();
    }
}
