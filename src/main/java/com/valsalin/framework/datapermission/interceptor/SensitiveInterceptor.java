/*
 * Blanks sensitive data in query results for the user bound to the current thread, by wrapping
 * handleResultSets. intercept reads a UserSensitiveColumn from UserDataPermissionHelper, lets the
 * query run unchanged when interception is off, and otherwise passes the rows to
 * handleSensitiveColumn. Dynamic-form queries, marked by a table name on that object, get
 * row-level checks in dealJSONSensitive that overwrite columns with empty strings. Entity results
 * instead get their SensitiveColumn fields, matched by getSensitiveFields against the user's
 * table-column map, set to null. The thread's setting is removed after every intercepted call, so
 * it must be set again before each query it should affect.
 */
package com.valsalin.framework.datapermission.interceptor;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.valsalin.framework.datapermission.model.UserDataPermissionHelper;
import com.valsalin.framework.datapermission.model.UserSensitiveColumn;
import com.valsalin.framework.model.anntation.SensitiveColumn;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.executor.resultset.DefaultResultSetHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 敏感字段拦截
 */
@Intercepts(
    @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})
)
public class SensitiveInterceptor implements Interceptor {

  private static final Logger log = LoggerFactory.getLogger(SensitiveInterceptor.class);

  private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
  private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
  private static final ReflectorFactory REFLECTOR_FACTORY = new DefaultReflectorFactory();

  private static Map<String, List<String>> tableSensitiveMap = new HashMap<>();
  private static Map<String, List<Field>> sensitiveFieldMap = new HashMap<>();

  // A value of -1 in a permission's read-id list grants read on every id; rows are then blanked
  // only when their id is on that permission's exclude list.
  private static final Long TOTAL_PERMISSION = -1L;

  // Masks sensitive columns for the current thread's user after the query runs; an error is logged
  // and fails the query, so no unmasked result is returned.
  @Override
  public Object intercept(Invocation invocation) throws Throwable {
    // realTarget unwraps plugin proxies so the concrete handler's private mappedStatement field
    // can be read through MyBatis reflection below.
    DefaultResultSetHandler resultSetHandler = (DefaultResultSetHandler) PluginUtils.realTarget(invocation.getTarget());
    Object result = null;

    try {
      //从线程获取敏感字段是否要拦截，
      UserSensitiveColumn userSensitiveColumn = UserDataPermissionHelper.getUserSensitiveColumn();
      if (!userSensitiveColumn.isSensitiveIntercept()) {
        return invocation.proceed();
      }
      MetaObject metaResultSetHandler = MetaObject.forObject(resultSetHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
      MappedStatement mappedStatement = (MappedStatement) metaResultSetHandler.getValue("mappedStatement");

      result = invocation.proceed();
      if (mappedStatement == null) {
        return result;
      }
      List<ResultMap> resultMaps = mappedStatement.getResultMaps();
      // Without result maps there is no result type to inspect, since handleSensitiveColumn reads
      // the first one.
      if (!ArrayUtils.isNotEmpty(invocation.getArgs()) || !CollectionUtils.isNotEmpty(resultMaps)) {
        return result;
      }

      // 处理敏感字段信息
      result = this.handleSensitiveColumn(userSensitiveColumn, mappedStatement, result);

      return result;
    } catch (Exception e) {
      log.error("SensitiveInterceptor.intercept.ERROR", e);
      throw e;
    } finally {
      // Runs on every exit, including the early return when interception is off and any rethrown
      // error, so one setting covers one result set only.
      UserDataPermissionHelper.removeUserSensitiveColumn();
    }
  }

  /**
   * 处理敏感字段信息包含JSON格式
   */
  private Object handleSensitiveColumn(UserSensitiveColumn userSensitiveColumn, MappedStatement mappedStatement, Object result) {
    List<ResultMap> resultMaps = mappedStatement.getResultMaps();
    // Only the first result map's type is consulted, even for a statement that declares several.
    Class resultType = resultMaps.get(0).getType();

    // 动态表单处理
    if (StringUtils.isNotBlank(userSensitiveColumn.getTableName())) {
      result = dealJSONSensitive(userSensitiveColumn, result);
    } else if (!StringUtils.endsWith(resultType.getTypeName(), JSONObject.class.getSimpleName())) {
      Field[] resultClassFields = ReflectUtil.getFields(resultType);
      /**
       * 获取用户配置的敏感字段,和敏感字段配置的表和字段：用于判断传入的字段是否需要脱敏
       */
      Map<String, List<String>> sensitiveTableColumnMap = userSensitiveColumn.getSensitiveTableColumnMap();
      List<Field> sensitiveFieldList = this.getSensitiveFields(sensitiveTableColumnMap, resultClassFields);
      if (log.isDebugEnabled()) {
        log.debug("SensitiveInterceptor.handleSensitiveColumn.sensitiveFieldList.not.null.userId={}..tableName={},sensitiveFieldList={}", userSensitiveColumn.getUserId(), resultType.getTypeName(), JSON.toJSONString(sensitiveFieldList.stream().map(x -> x.getName()).collect(Collectors.toList())));
      }
      result = this.dealClassSensitive(result, sensitiveFieldList);
    }

    return result;
  }

  /**
   * 对象处理敏感字段
   */
  private Object dealClassSensitive(Object result, List<Field> sensitiveFieldList) {
    // Masking happens in place; a non-list or empty result comes back untouched.
    if (result instanceof List && CollectionUtils.isNotEmpty((List<?>) result)) {

      if (log.isDebugEnabled()) {
        log.debug("SensitiveInterceptor.dealClassSensitive.resultListSize={}", ((List<?>) result).size());
      }

      if (CollUtil.isEmpty(sensitiveFieldList)) {
        if (log.isDebugEnabled()) {
          log.debug("SensitiveInterceptor.dealClassSensitive.sensitiveFieldList.empty");
        }
        return result;
      }

      List<Object> resultList = (List<Object>) result;
      for (int i = 0; i < resultList.size(); i++) {
        Object dto = resultList.get(i);
        // MyBatis gives null for a row whose columns are all null; there is nothing to mask.
        if (dto == null) {
          continue;
        }
        // Matched fields are set to null on each row whatever their value; a field listed twice is
        // simply cleared twice.
        sensitiveFieldList.forEach(field -> ReflectUtil.setFieldValue(dto, field, null));
      }
    }
    return result;
  }

  /**
   * 处理动态表单的敏感信息
   */
  private Object dealJSONSensitive(UserSensitiveColumn userSensitiveColumn, Object result) {
    // No table name, no column config, or no sensitive columns for this table each leave the rows
    // unmasked.
    String tableName = userSensitiveColumn.getTableName();
    if (StringUtils.isBlank(tableName)) {
      return result;
    }
    Map<String, List<String>> tableColumnListConfigMap = userSensitiveColumn.getTableColumnListConfigMap();
    if (CollUtil.isEmpty(tableColumnListConfigMap)) {
      return result;
    }
    List<String> sensitiveColumnList = tableColumnListConfigMap.get(tableName);
    if (CollUtil.isEmpty(sensitiveColumnList)) {
      return result;
    }

    // Without sensitive-field permission the rows are returned unmasked, even though sensitive
    // columns are configured for the table.
    if (userSensitiveColumn.isSensitivePermission()) {
      //敏感字段权限
      userSensitiveColumn.getSensitivePermissionConfigList().stream().forEach(dataPermissionConfig -> {
        String dataPermissionCode = dataPermissionConfig.getPermissionCode();
        Map<String, List<Long>> sensitivePermissionReadMap = userSensitiveColumn.getReadDataPermissionMap();
        String dataPermissionColumnName = dataPermissionConfig.getPermissionColumnName();
        // A permission may name several id columns, comma-separated; each is checked on every row,
        // so a row is blanked when any one of them fails.
        String[] dataPermissionColumnNameArray = StringUtils.split(dataPermissionColumnName, ",");
        // Same lookup as sensitiveColumnList above, so every branch below blanks the same columns.
        List<String> sensitiveTableColumnList = tableColumnListConfigMap.get(tableName);
        List<Long> sensitiveIdList = sensitivePermissionReadMap.get(dataPermissionCode);
        //看看该dataPermissionConfig是否有不查询需要排除的权限
        Map<String, List<Long>> readExcludePermissionMap = userSensitiveColumn.getReadExcludePermissionmap();
        List<Long> excludeSensitiveIdList = new ArrayList<>();
        // A code with no exclude entry keeps the empty list, so CollUtil.contains below is false
        // for it.
        if (CollUtil.isNotEmpty(readExcludePermissionMap) && readExcludePermissionMap.get(dataPermissionCode) != null) {
          excludeSensitiveIdList = readExcludePermissionMap.get(dataPermissionCode);
        }
        // Full read with no exclusions means nothing under this permission is masked, so the
        // config is skipped.
        if (CollUtil.isNotEmpty(sensitiveIdList) && sensitiveIdList.contains(TOTAL_PERMISSION) && CollUtil.isEmpty(excludeSensitiveIdList)) {
          return;
        }
        for (String dataPermissionColumn : dataPermissionColumnNameArray) {
          if (result instanceof List<?>) {
            List<?> resultList = (List<?>) result;
            for (Object obj : resultList) {
              if (obj == null) {
                continue;
              }
              JSONObject json = (JSONObject) obj;
              // getLong converts the row's value in this id column; a missing column yields null.
              Long sensitiveDataId = json.getLong(dataPermissionColumn);
              // With read ids [-1] and exclude [4], a row whose id column holds 4 has its
              // sensitive columns set to empty strings, while a row holding 9 is kept.
              if (CollUtil.contains(sensitiveIdList, TOTAL_PERMISSION)) {
                //如果排除的列表不为空说明当前得敏感表权限，需要过滤掉该对象的权限
                if (CollUtil.contains(excludeSensitiveIdList, sensitiveDataId)) {
                  sensitiveTableColumnList.stream().forEach(column -> {
                    json.put(column, "");
                  });
                }
              } else if (CollUtil.isEmpty(sensitiveIdList)) {
                sensitiveColumnList.stream().forEach(column -> {
                  json.put(column, "");
                });
              } else if (sensitiveDataId != null && !sensitiveIdList.contains(sensitiveDataId)) {
                sensitiveColumnList.stream().forEach(column -> {
                  json.put(column, "");
                });
              }
            }
          }
        }
      });
    }
    return result;
  }

  /**
   * 获取敏感字段的Field对象
   *
   * @param sensitiveTableColumnMap : <table, <column>>
   */
  private List<Field> getSensitiveFields(Map<String, List<String>> sensitiveTableColumnMap, Field[] resultClassFields) {
    List<Field> sensitiveFieldList = new ArrayList<>();
    Arrays.asList(resultClassFields).forEach(field -> {
      SensitiveColumn sensitiveColumn = field.getAnnotation(SensitiveColumn.class);
      // Each annotation entry has the form table.column; with the user map {orders: [phone]}, a
      // field annotated orders.phone is selected and one annotated orders.email is not.
      if (sensitiveColumn != null && sensitiveColumn.tableColumn() != null) {
        String[] sensitiveTableColumns = sensitiveColumn.tableColumn();
        Arrays.asList(sensitiveTableColumns).forEach(tableColumn -> {
          // Entries without a dot are ignored, and a field matching several entries is added once
          // per match.
          if (StringUtils.contains(tableColumn, ".")) {
            String[] tableNameColumn = StringUtils.split(tableColumn, ".");
            String tableName = tableNameColumn[0];
            String column = tableNameColumn[1];
            List<String> sensitiveList = sensitiveTableColumnMap.get(tableName);
            if (CollUtil.contains(sensitiveList, column)) {
              sensitiveFieldList.add(field);
            }
          }
        });
      }
    });
    return sensitiveFieldList;
  }

  @Override
  public Object plugin(Object o) {
    // Only ResultSetHandler targets are proxied; other objects pass through unwrapped.
    return Plugin.wrap(o, this);
  }

  @Override
  public void setProperties(Properties properties) {
  }
}
