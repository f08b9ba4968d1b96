/*
 * Decrypts values in query results after MyBatis maps them, by wrapping handleResultSets.
 * intercept reads the BoundSql from the handler and an optional formTable property from the query
 * parameter, runs the query, then hands the row list to handleDecrypt. That method decides the
 * path from the first row. JSONObject rows with a formTable have the table's decrypt-configured
 * columns decrypted; any other row type has its String fields marked EnDecryptField(decrypt =
 * true) decrypted. Column lists, field lists and per-column fallback values are kept in static
 * synchronized maps shared by every instance and thread; entries are only ever added.
 */
package com.valsalin.framework.datapermission.interceptor;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.valsalin.dynamicform.model.dto.FormColumn;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.dynamicform.service.DynamicPropertiesConvert;
import com.valsalin.framework.model.anntation.EnDecryptField;
import com.valsalin.framework.security.encrypt.config.EncryptConfig;
import com.valsalin.framework.util.AesUtil;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.executor.resultset.DefaultResultSetHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound to handleResultSets(Statement), so the plugin sees the finished list of mapped rows rather
 * than the raw JDBC result set.
 */
@Intercepts(
    @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})
)
public class ResultSetInterceptor implements Interceptor {

  private static final Logger log = LoggerFactory.getLogger(ResultSetInterceptor.class);

  private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
  private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
  private static final ReflectorFactory REFLECTOR_FACTORY = new DefaultReflectorFactory();

  // Class name to the declared fields that need decryption; an empty list is cached too, so a
  // class with no such field is skipped at once on later queries.
  private static Map<String, List<Field>> decryptListCacheMap = Collections.synchronizedMap(new HashMap<>());
  // Table name to its decrypt-configured columns, built from the first FormTable seen for that
  // name and reused for every later query on the same name.
  private static Map<String, List<FormColumn>> decryptColumnCacheMap = Collections.synchronizedMap(new HashMap<>());
  // Fallback values keyed as table.column, written in place of a decryption result that comes back
  // blank.
  private static Map<String, String> decryptDefaultValue = Collections.synchronizedMap(new HashMap<>());

  @Override
  public Object intercept(Invocation invocation) throws Throwable {
    // realTarget unwraps plugin proxies so the cast reaches the concrete handler whose private
    // boundSql field is read below; this line sits outside the try, so a failed cast propagates.
    DefaultResultSetHandler resultSetHandler = (DefaultResultSetHandler) PluginUtils.realTarget(invocation.getTarget());
    Object result = null;
    boolean proceeded = false;
    try {
      MetaObject metaResultSetHandler = MetaObject.forObject(resultSetHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
      BoundSql boundSql = (BoundSql) metaResultSetHandler.getValue("boundSql");
      Object parameter = boundSql.getParameterObject();

      MetaObject parameterObj = MetaObject.forObject(parameter, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, REFLECTOR_FACTORY);
      FormTable formTable = null;
      // A parameter with no formTable property, or one of another type, lands in the empty catch
      // and leaves formTable null, which routes every row through the class-based path.
      try {
        formTable = (FormTable) parameterObj.getValue("formTable");
      } catch (Exception e) {
      }

      // Set just before proceeding so the catch can tell whether the statement has run: a failure
      // inside proceed leaves result null and is rethrown, while a failure during decryption
      // returns the rows as they stand, so the statement never runs twice.
      proceeded = true;
      result = invocation.proceed();
      this.handleDecrypt(result, formTable);
      return result;
    } catch (Exception e) {
      if (proceeded && result == null) {
        throw e;
      }
      log.error("ResultSetInterceptor.intercept.ERROR", e);
      if (proceeded) {
        return result;
      }
    }
    // Reached only when the block above throws before proceeding; the result returned from here
    // has no decryption applied.
    return invocation.proceed();
  }

  /**
   * 加密解密处理
   */
  private Object handleDecrypt(Object result, FormTable formTable) {
    Object one = null;
    // The first row picks the path for the whole list, e.g. three JSONObject rows with a formTable
    // all go through the column path.
    if (result instanceof List && CollectionUtils.isNotEmpty((List) result)) {
      one = ((List) result).get(0);
      // A null first row ends processing for the whole list, even when later rows hold data.
      if (one == null) {
        return result;
      }
      Class sourceClass = one.getClass();
      boolean isCommonQuery = true;

      List<Field> fieldList = new ArrayList<>();
      List<FormColumn> formColumnList = new ArrayList<>();
      // JSONObject rows without a formTable fall to the else branch and are looked up by
      // JSONObject's own class name.
      if (sourceClass == JSONObject.class && formTable != null) {
        // 获取自定义架构的列
        formColumnList = decryptColumnCacheMap.get(formTable.getTableName());
        if (formColumnList == null) {
          formColumnList = formTable.getFormColumnList().stream().filter(formColumn -> {
            DynamicPropertiesConvert.ColumnEncryptDecrypt decrypt = DynamicPropertiesConvert.getColumnEncryptType(formColumn.getColumnConfig());
            return decrypt.isDecrypt();
          }).collect(Collectors.toList());
          decryptColumnCacheMap.put(formTable.getTableName(), formColumnList);
          if (CollUtil.isNotEmpty(formColumnList)) {
            formColumnList.stream().forEach(x -> {
              DynamicPropertiesConvert.ColumnEncryptDecrypt decryptConfig = DynamicPropertiesConvert.getColumnEncryptType(x.getColumnConfig());
              if (StringUtils.isNotBlank(decryptConfig.getDecryptDefaultValue())) {
                // Keyed by table and column name; it is only recorded when a table's
                // column list is first built.
                decryptDefaultValue.put(formTable.getTableName() + "." + x.getColumnName(), decryptConfig.getDecryptDefaultValue());
              }
            });
          }
        }
        isCommonQuery = false;
        if (CollUtil.isEmpty(formColumnList)) {
          return result;
        }
      } else { // 普通查询
        fieldList = decryptListCacheMap.get(sourceClass.getName());
        if (fieldList == null) {
          // getDeclaredFields sees only fields declared on the row class itself, not ones
          // inherited from a superclass.
          fieldList = Stream.of(sourceClass.getDeclaredFields())
              .filter(Field -> Field.isAnnotationPresent(EnDecryptField.class))
              .filter(Field -> Field.getAnnotation(EnDecryptField.class).decrypt())
              .collect(Collectors.toList());
          decryptListCacheMap.put(sourceClass.getName(), fieldList);
        }
        if (CollUtil.isEmpty(fieldList)) {
          return result;
        }
      }

      List<Object> records = (List<Object>) result;
      for (Object record : records) {
        if (isCommonQuery) {
          MetaObject metaObject = SystemMetaObject.forObject(record);
          fieldList.stream().forEach(field -> doDecrypt(metaObject, field));

        } else {
          JSONObject resultObj = (JSONObject) record;
          // Fallbacks are read with the same table.column key used when the column cache was
          // filled.
          formColumnList.stream().forEach(formColumn -> doDecrypt(resultObj, formColumn.getColumnName(), decryptDefaultValue.get(formTable.getTableName() + "." + formColumn.getColumnName())));
        }
      }
    }

    return result;
  }

  /**
   * 解密
   */
  private void doDecrypt(MetaObject metaObject, Field field) {
    // Decrypts one bean property in place through its getter and setter; only a non-null value
    // with a String getter type is touched, and a failed decryption is logged and leaves the
    // stored text in the property.
    String name = field.getName();
    Object value = metaObject.getValue(name);
    //get类型 & 本身有值
    if (String.class == metaObject.getGetterType(name) && value != null) {
      // The key comes from the encryptConfig bean, fetched from the Spring context once per
      // decrypted field per row.
      EncryptConfig encryptConfig = (EncryptConfig) ApplicationContextHelper.getApplicationContext().getBean("encryptConfig");
      try {
        String decryptValue = AesUtil.decryptMysql(value.toString(), encryptConfig.getKey());
        //对象设置
        metaObject.setValue(name, decryptValue);
      } catch (Exception e) {
        log.error("ResultSetInterceptor.doDecrypt.Object.ERROR", e);
      }
    }
  }

  private void doDecrypt(JSONObject object, String key, String decryptErrorDefaultVal) {
    // A key that is absent is left absent rather than added.
    if (!object.keySet().contains(key)) {
      return;
    }
    EncryptConfig encryptConfig = (EncryptConfig) ApplicationContextHelper.getApplicationContext().getBean("encryptConfig");
    try {
      String decryptValue = AesUtil.decryptMysql(object.getString(key), encryptConfig.getKey());
      // The fallback replaces only a blank decryption result; if decryptMysql throws, the catch
      // logs it and the entry keeps its original text.
      if (StringUtils.isBlank(decryptValue) && StringUtils.isNotBlank(decryptErrorDefaultVal)) {
        decryptValue = decryptErrorDefaultVal;
      }
      object.put(key, decryptValue);
    } catch (Exception e) {
      log.error("ResultSetInterceptor.doDecrypt.JSONObject.ERROR", e);
    }
  }

  @Override
  public Object plugin(Object o) {
    // Plugin.wrap proxies only targets that implement an intercepted interface, here
    // ResultSetHandler; anything else is returned unwrapped.
    return Plugin.wrap(o, this);
  }

  @Override
  public void setProperties(Properties properties) {
  }
}
