/*
 * Builds INSERT and UPDATE statements at call time from an entity's runtime class. The table comes
 * from @TableName, one column comes from each non-null field annotated with fastjson @JSONField,
 * and one more comes from each non-null entry of a JSONObject field annotated with ExtendColumn.
 * Values are never written into the SQL text: each column binds a #{} placeholder naming the
 * field, or the field and key, in the same parameter object, and MyBatis fills them in. Extend
 * keys are checked against an identifier pattern because they go into the SQL as raw column names.
 */
package com.valsalin.framework.jdbc.mybatis.extend;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.framework.jdbc.mybatis.annotation.ExtendColumn;
import com.valsalin.framework.jdbc.mybatis.exception.ExtendSqlProviderException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.jdbc.SQL;

/**
 * 为具备@TableName注解的动态列对象生成插入、更新 SQL
 */
@Slf4j
public class MybatisExtendSqlProvider<T> {

    /**
     * A letter or underscore followed by letters, digits or underscores: "ext_1" passes, while
     * "1ext", "a-b" and "a b" fail.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

    /**
     * 校验动态列名称是否为合法的列标识符
     *
     * @param columnName
     * @return
     * @throws ExtendSqlProviderException
     */
    private String checkColumnName(String columnName) throws ExtendSqlProviderException {
        if (columnName == null || !COLUMN_NAME_PATTERN.matcher(columnName).matches()) {
            throw new ExtendSqlProviderException("Invalid Extend Column Name: " + columnName);
        }
        return columnName;
    }

    /**
     * 获取class 的所有层级继承关系的 Field 集合
     *
     * @param clazz
     * @return
     */
    private List<Field> getAllFieldList(Class<?> clazz) {
        // Walks from the class up through every superclass to Object and collects each level's
        // declared fields, private and static ones included. Subclass fields come first, and a
        // shadowed field appears once per level.
        Field[] fields = clazz.getDeclaredFields();
        List<Field> allFieldList = new ArrayList<>(Arrays.asList(fields));
        Class<?> temp = clazz;
        while (temp.getSuperclass() != null) {
            Field[] parentFields = temp.getSuperclass().getDeclaredFields();
            allFieldList.addAll(Arrays.asList(parentFields));
            temp = temp.getSuperclass();
        }
        return allFieldList;
    }

    /**
     * 自动适配Extend Model 的插入方法
     *
     * @param obj
     * @return
     * @throws ExtendSqlProviderException
     */
    public String insertModelSql(T obj) throws ExtendSqlProviderException, IllegalAccessException {
        if (obj == null) {
            throw new ExtendSqlProviderException("Object Param Is Null!");
        }
        Class<?> clazz = obj.getClass();
        // The runtime class must carry @TableName, otherwise tableAnnotation is null and value()
        // throws NullPointerException.
        TableName tableAnnotation = clazz.getAnnotation(TableName.class);
        String tableName = tableAnnotation.value();
        // The anonymous SQL subclass builds the statement in its instance initializer.
        // IllegalAccessException and ExtendSqlProviderException thrown inside it propagate out of
        // this method.
        String sql = new SQL() {
            {
                INSERT_INTO(tableName);
                List<Field> fieldList = getAllFieldList(clazz);
                for (Field field : fieldList) {
                    field.setAccessible(true);
                    Object fieldValue = field.get(obj);
                    // @JSONField is checked first, so a field carrying both annotations counts as
                    // a plain column. A null value leaves the column out of the INSERT.
                    if (field.isAnnotationPresent(JSONField.class)) {
                        if (fieldValue != null) {
                            String jsonFieldName = field.getAnnotation(JSONField.class).name();
                            // Example: field userName with @JSONField(name = "user_name") and
                            // value "a" adds column user_name with value #{userName}.
                            VALUES(jsonFieldName, "#{" + field.getName() + "}");
                        }
                    } else if (field.isAnnotationPresent(ExtendColumn.class)) {
                        // A null or non-JSONObject value in an ExtendColumn field adds no columns.
                        if (fieldValue instanceof JSONObject) {
                            JSONObject extendJson = (JSONObject) fieldValue;
                            for (String keyName : extendJson.keySet()) {
                                Object extendColumnValue = extendJson.get(keyName);
                                if (extendColumnValue != null) {
                                    // The check runs before VALUES, so one bad key aborts the
                                    // whole statement with an exception.
                                    checkColumnName(keyName);
                                    // Example: field ext holding {"color":"red"} adds column color
                                    // with value #{ext.color}, which MyBatis resolves by looking
                                    // up the key in the JSONObject map.
                                    VALUES(keyName, "#{" + field.getName() + "." + keyName + "}");
                                }
                            }
                        }
                    }
                }
            }
        }.toString();
        if (log.isDebugEnabled()) {
            log.debug("MybatisExtendSqlProvider.InsertModelSQL.SQL={}", sql);
        }
        return sql;
    }

    /**
     * 自动适配动态列对象更新方法
     *
     * @param obj
     * @return
     */
    public String updateModelSql(T obj) throws IllegalAccessException, ExtendSqlProviderException {
        if (obj == null) {
            throw new ExtendSqlProviderException("Object Param Is Null!");
        }
        Class<?> clazz = obj.getClass();
        TableName tableAnnotation = clazz.getAnnotation(TableName.class);
        String tableName = tableAnnotation.value();
        String sql = new SQL() {
            {
                UPDATE(tableName);
                List<Field> fieldList = getAllFieldList(clazz);
                Field idField = null;
                for (Field field : fieldList) {
                    field.setAccessible(true);
                    Object fieldValue = field.get(obj);
                    // Columns follow the same rules as the insert. The one exception is a field
                    // whose JSONField name equals "ID" ignoring case: it is kept out of SET and
                    // remembered as the key.
                    if (field.isAnnotationPresent(JSONField.class)) {
                        if (fieldValue != null) {
                            String fieldName = field.getAnnotation(JSONField.class).name();
                            if (!StringUtils.equalsIgnoreCase("ID", fieldName)) {
                                SET(fieldName + "=#{" + field.getName() + "}");
                            } else {
                                // The key field is remembered only when its value is non-null. A
                                // null id leaves the placeholder at the default "id".
                                idField = field;
                            }
                        }
                    } else if (field.isAnnotationPresent(ExtendColumn.class)) {
                        Object extendObj = field.get(obj);
                        if (extendObj instanceof JSONObject) {
                            JSONObject extendJson = (JSONObject) extendObj;
                            for (String keyName : extendJson.keySet()) {
                                Object extendColumnValue = extendJson.get(keyName);
                                if (extendColumnValue != null) {
                                    checkColumnName(keyName);
                                    SET(keyName + "=#{" + field.getName() + "." + keyName + "}");
                                }
                            }
                        }
                    }
                }
                String idFieldName = "id";
                if (idField != null) {
                    idFieldName = idField.getName();
                }
                // The column is always ID, but the placeholder uses the Java field name. Example:
                // field recordId with @JSONField(name = "id") gives WHERE ID = #{recordId}; with
                // no such field it gives #{id}.
                WHERE("ID = #{" + idFieldName + "}");
            }
        }.toString();
        if (log.isDebugEnabled()) {
            log.debug("MybatisExtendSqlProvider.InsertModelSQL.SQL={}", sql);
        }
        return sql;
    }

    /**
     * 批量更新方法，目前返回固定的 SQL
     *
     * @param param
     * @return
     * @throws IllegalAccessException
     * @throws ExtendSqlProviderException
     */
    public String updateModelBathSql(Map<String, Object> param) throws IllegalAccessException, ExtendSqlProviderException {
        List<T> objList = (List<T>) param.getOrDefault("objList", null);
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE sys_notice \n" +
                "SET halt_switch = 0,\n" +
                "is_delete = 1 \n" +
                "WHERE\n" +
                "\tid = 4;");
        builder.append("UPDATE sys_notice \n" +
                "SET halt_switch = 0,\n" +
                "is_delete = 1 \n" +
                "WHERE\n" +
                "\tid = 3;");
        return builder.toString();
    }
}
