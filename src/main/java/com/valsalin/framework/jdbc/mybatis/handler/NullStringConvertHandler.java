/*
 * Type handler for String values in VARCHAR, CHAR and LONGVARCHAR columns. It turns the literal
 * text "null", in any letter case, read from the database into Java null. Its three read overloads
 * apply the same rule by column name, by column index and for callable statement outputs. Writes
 * pass the string through unchanged.
 */
package com.valsalin.framework.jdbc.mybatis.handler;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(value = String.class)
@MappedJdbcTypes(value = {JdbcType.VARCHAR, JdbcType.CHAR, JdbcType.LONGVARCHAR})
public class NullStringConvertHandler extends BaseTypeHandler<String> {

    // Compared ignoring case, so "NULL" and "Null" match, but " null " does not, since the value
    // is never trimmed.
    private static final String NULL_STRING_VALUE = "null";

    @Override
    public void setNonNullParameter(PreparedStatement preparedStatement, int i, String parameter, JdbcType jdbcType) throws SQLException {
        // BaseTypeHandler handles null parameters itself, so only non-null strings reach this
        // method.
        preparedStatement.setString(i, parameter);
    }

    @Override
    public String getNullableResult(ResultSet resultSet, String columnName) throws SQLException {
        String strValue = resultSet.getString(columnName);
        // Blank values are returned as read: "" stays "", and SQL NULL, which getString returns as
        // null, stays null.
        if (StringUtils.isNotBlank(strValue)) {
            if (NULL_STRING_VALUE.equalsIgnoreCase(strValue)) {
                return null;
            }
        }
        return strValue;
    }

    @Override
    public String getNullableResult(ResultSet resultSet, int columnIndex) throws SQLException {
        String strValue = resultSet.getString(columnIndex);
        if (StringUtils.isNotBlank(strValue)) {
            if (NULL_STRING_VALUE.equalsIgnoreCase(strValue)) {
                return null;
            }
        }
        return strValue;
    }

    @Override
    public String getNullableResult(CallableStatement callableStatement, int columnIndex) throws SQLException {
        String strValue = callableStatement.getString(columnIndex);
        if (StringUtils.isNotBlank(strValue)) {
            if (NULL_STRING_VALUE.equalsIgnoreCase(strValue)) {
                return null;
            }
        }
        return strValue;
    }
}
