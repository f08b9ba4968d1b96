/*
 * Builds the INSERT used by BusinessLogMapper.insertBusinessLogInfo, with the target table named
 * at call time and only the log's non-null fields as columns.
 */
package com.valsalin.framework.bizlog.mapper;

import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;
import com.valsalin.framework.bizlog.entity.BusinessLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.jdbc.SQL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessLogSqlProvider {

	private static final Logger log = LoggerFactory.getLogger(BusinessLogSqlProvider.class);
	/**
	 * 插入日志表SQL
	 *
	 * @param param
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public String insertBusinessLogSql(Map<String, Object> param) throws IllegalArgumentException, IllegalAccessException {
		// MyBatis passes the @Param values in this map. An empty map, a blank table name or a null
		// log each fail with IllegalArgumentException.
		if (MapUtils.isEmpty(param)) {
			throw new IllegalArgumentException("Object.Param.IsNull!");
		}

		String tableName = (String) param.getOrDefault("logTableName", null);
		BusinessLog operateLog= (BusinessLog) param.getOrDefault("businessLog", null);

		if (StringUtils.isEmpty(tableName)) {
			throw new IllegalArgumentException("LogTableName.IsNull!");
		}
		if (operateLog == null) {
			throw new IllegalArgumentException("businessLog.IsNull");
		}

		Class<?> clazz = operateLog.getClass();
		SQL insertSql = new SQL();
		insertSql.INSERT_INTO(tableName);
		List<Field> fieldList = ReflectionKit.getFieldList(clazz);
		for (Field field : fieldList) {
			field.setAccessible(true);
			Object fieldValue = field.get(operateLog);
			// Column names come from camel-to-underscore conversion, e.g. createUserName becomes
			// create_user_name. Values are written as #{businessLog.field} placeholders, so
			// MyBatis binds them rather than putting them into the text.
			String fieldName = com.baomidou.mybatisplus.core.toolkit.StringUtils.camelToUnderline(field.getName());
			// Null fields are left out of the column list entirely.
			if (fieldValue != null) {
				insertSql.VALUES(fieldName, "#{businessLog." + field.getName() + "}");
			}
		}
		String sql = insertSql.toString();
		if (log.isDebugEnabled()) {
			log.debug("BusinessOperateLogSqlProvider.InsertModelSQL.SQL={}", sql);
		}
		return sql;
	}
}
