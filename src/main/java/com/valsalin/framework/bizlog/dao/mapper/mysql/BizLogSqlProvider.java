/*
 * Builds the INSERT statement for BizLogMapper.insertBizLogInfo at call time. It reads the table
 * name and the log entity from the MyBatis parameter map and checks both. It then walks the
 * entity's fields by reflection. Each non-null field becomes a snake_case column paired with a
 * #{operateLog.field} placeholder, so MyBatis binds the values and null fields are simply left out
 * of the column list.
 */
package com.valsalin.framework.bizlog.dao.mapper.mysql;

import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;
import com.valsalin.framework.bizlog.entity.BizLogInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.jdbc.SQL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizLogSqlProvider {

    private final static Logger log = LoggerFactory.getLogger(BizLogSqlProvider.class);


    public String insertBizLogSql(Map<String, Object> param) throws IllegalArgumentException, IllegalAccessException {
        // An empty or null map is rejected before any key lookup.
        if (MapUtils.isEmpty(param))
            throw new IllegalArgumentException("Object.Param.IsNull!");

        String tableName = (String) param.getOrDefault("logTableName",null);
        BizLogInfo operateLog=(BizLogInfo) param.getOrDefault("operateLog",null);
        if (StringUtils.isEmpty(tableName))
            throw new IllegalArgumentException("LogTableName.IsNull!");
        if (operateLog == null)
            throw new IllegalArgumentException("operateLog.IsNull");

        Class<?> clazz = operateLog.getClass();
        SQL insertSql = new SQL();
        // The table name is wrapped in backticks but otherwise inserted as given.
        insertSql.INSERT_INTO("`" + tableName + "`");
        List<Field> fieldList = ReflectionKit.getFieldList(clazz);
        for (Field field : fieldList) {

            // Needed to read private fields; without it field.get throws IllegalAccessException.
            field.setAccessible(true);
            Object fieldValue=field.get(operateLog);
            // Column names come from camelToUnderline, e.g. operateDataId becomes operate_data_id.
            String fieldName=com.baomidou.mybatisplus.core.toolkit.StringUtils.camelToUnderline(field.getName());
            // Only non-null fields are inserted, so the column set can differ from one log row to
            // the next.
            if(fieldValue!=null){
                insertSql.VALUES(fieldName, "#{operateLog." + field.getName() + "}");
            }

        }
        return insertSql.toString();


    }


}
