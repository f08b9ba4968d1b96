/*
 * A MyBatis plugin that runs before a statement is prepared and rewrites SELECT SQL for users who
 * are not admin, when a data permission annotation applies to the call. JSqlParser parses the SQL,
 * and addSelectCondition walks set operations, parentheses and FROM or JOIN subqueries.
 * addPlainSelectCondition finds the annotated permission tables in each query, and buildCondition
 * turns the user's permission maps into SQL text for those tables. The result is ANDed onto the
 * existing WHERE and written back into the BoundSql.
 */
package com.valsalin.framework.datapermission.interceptor;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.valsalin.dynamicform.model.dto.DataPermissionConfig;
import com.valsalin.framework.datapermission.annotation.DataPermissionAnon;
import com.valsalin.framework.datapermission.enums.PermissionFieldTypeEnums;
import com.valsalin.framework.datapermission.model.UserDataPermission;
import com.valsalin.framework.datapermission.model.UserDataPermissionHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

/**
 * 数据权限拦截: 按 DataPermissionAspect 放入线程的用户权限, 给 SELECT 语句加上权限条件
 */
@Slf4j
@Intercepts(
    @Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})
)
public class DataPermissionInterceptor implements Interceptor {

  /**
   * 无权限: 查不到任何数据(DataPermissionUtil 的约定)
   */
  private static final String NOT_PERMISSION_CODE = "-9999";

  // A read-permission id list that contains this value grants every record of that code; see
  // buildCodeCondition.
  private static final Long TOTAL_PERMISSION = -1L;

  @Override
  public Object intercept(Invocation invocation) throws Throwable {
    // realTarget unwraps proxies made by other plugins, so the delegate's mapped statement and
    // bound SQL can be reached.
    MetaObject metaObject = SystemMetaObject.forObject(PluginUtils.realTarget(invocation.getTarget()));
    MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
    // Inserts, updates and deletes pass through untouched.
    if (mappedStatement.getSqlCommandType() == SqlCommandType.SELECT) {
      UserDataPermission userDataPermission = UserDataPermissionHelper.getUserDataPermission();
      DataPermissionAnon dataPermissionAnon = userDataPermission.getDataPermissionAnon();
      // With no annotation for the current call, or for an admin user, the SQL is left as it is.
      if (dataPermissionAnon != null && !userDataPermission.isAdmin()) {
        String sql = (String) metaObject.getValue(PluginUtils.DELEGATE_BOUNDSQL_SQL);
        String permissionSql = addPermissionCondition(sql, userDataPermission, dataPermissionAnon);
        if (log.isDebugEnabled()) {
          log.debug("DataPermissionInterceptor.intercept.sql={}", permissionSql);
        }
        // The SQL is replaced before proceed, so the statement that gets prepared carries the
        // permission condition.
        metaObject.setValue(PluginUtils.DELEGATE_BOUNDSQL_SQL, permissionSql);
      }
    }
    return invocation.proceed();
  }

  /**
   * 解析SQL, 在查询了权限表的每个 PlainSelect 的 WHERE 上追加权限条件.
   * 不能解析的语句不放行(否则会查出无权限的数据).
   */
  private String addPermissionCondition(String sql, UserDataPermission permission, DataPermissionAnon anon) throws JSQLParserException {
    Statement statement;
    try {
      statement = CCJSqlParserUtil.parse(sql);
    } catch (JSQLParserException ex) {
      log.error("DataPermissionInterceptor.addPermissionCondition.parse.ERROR sql={}", sql);
      throw ex;
    }
    // A SELECT mapped statement whose text does not parse as a Select is returned unchanged.
    if (!(statement instanceof Select)) {
      return sql;
    }
    boolean changed = addSelectCondition((Select) statement, permission, anon, true);
    // When no query needed a condition, the original text is returned instead of the reprinted
    // statement.
    return changed ? statement.toString() : sql;
  }

  private boolean addSelectCondition(Select select, UserDataPermission permission, DataPermissionAnon anon, boolean outermost) throws JSQLParserException {
    boolean changed = false;
    // Each branch of a UNION or similar operation is filtered on its own and keeps the caller's
    // outermost flag.
    if (select instanceof SetOperationList) {
      for (Select each : ((SetOperationList) select).getSelects()) {
        changed |= addSelectCondition(each, permission, anon, outermost);
      }
    } else if (select instanceof ParenthesedSelect) {
      changed = addSelectCondition(((ParenthesedSelect) select).getSelect(), permission, anon, outermost);
    } else if (select instanceof PlainSelect) {
      changed = addPlainSelectCondition((PlainSelect) select, permission, anon, outermost);
    }
    return changed;
  }

  private boolean addPlainSelectCondition(PlainSelect plainSelect, UserDataPermission permission, DataPermissionAnon anon, boolean outermost) throws JSQLParserException {
    boolean changed = false;
    // The candidates are the main FROM item plus the right side of each join, e.g. "from orders o
    // join customer c" gives [orders, customer].
    List<FromItem> fromItemList = new ArrayList<>();
    fromItemList.add(plainSelect.getFromItem());
    if (plainSelect.getJoins() != null) {
      plainSelect.getJoins().stream().map(Join::getRightItem).forEach(fromItemList::add);
    }
    String[] searchTableNames = anon.searchTableName();
    // 查询了哪些权限表(下标); 没有配置权限表时, 条件只加在最外层的查询上, 字段不带别名
    List<Integer> tableIndexList = new ArrayList<>();
    if (ArrayUtils.isEmpty(searchTableNames) && outermost && plainSelect.getFromItem() != null) {
      // buildCondition reads index -1 as no table, which means no alias and bare column names.
      tableIndexList.add(-1);
    }
    for (FromItem fromItem : fromItemList) {
      if (fromItem instanceof Select) {
        // Derived tables are filtered recursively as non-outermost, so they never get the no-table
        // condition.
        changed |= addSelectCondition((Select) fromItem, permission, anon, false);
      } else if (fromItem instanceof Table) {
        // Backticks are removed and names are compared ignoring case, so `ORDERS` matches
        // "orders". Each configured index is added once even in a self-join, and the alias used
        // later comes from the annotation, not from the SQL.
        String tableName = StringUtils.remove(((Table) fromItem).getName(), '`');
        for (int k = 0; k < searchTableNames.length; k++) {
          if (StringUtils.equalsIgnoreCase(tableName, searchTableNames[k]) && !tableIndexList.contains(k)) {
            tableIndexList.add(k);
          }
        }
      }
    }
    if (tableIndexList.isEmpty()) {
      // This query reads no permission table, so only changes inside nested queries are reported.
      return changed;
    }
    String condition = buildCondition(permission, anon, tableIndexList);
    // A blank condition, for example when every code grants all data, leaves the WHERE untouched.
    if (StringUtils.isBlank(condition)) {
      return changed;
    }
    Expression where = plainSelect.getWhere();
    // 原条件加括号, 保证其中的 OR 不改变含义
    String whereSql = where == null ? "(" + condition + ")" : "(" + where + ") AND (" + condition + ")";
    // E.g. WHERE "a = 1 OR b = 2" with condition "dept_id IN (3)" becomes "(a = 1 OR b = 2) AND
    // (dept_id IN (3))".
    plainSelect.setWhere(CCJSqlParserUtil.parseCondExpression(whereSql));
    return true;
  }

  /**
   * 组装权限条件: 数据权限编码字段 AND 业务员 AND 客户 AND (联合客户 OR 联合权限编码)
   */
  private String buildCondition(UserDataPermission permission, DataPermissionAnon anon, List<Integer> tableIndexList) {
    List<String> andList = new ArrayList<>();
    List<String> unionList = new ArrayList<>();
    // 联合权限编码为全部数据时, 联合条件恒成立
    boolean unionAll = false;
    for (Integer k : tableIndexList) {
      String tableName = k < 0 ? null : anon.searchTableName()[k];
      // The alias is the annotation's alias at the same index when it is present and not blank,
      // otherwise the table name; e.g. tables {"orders","customer"} with aliases {"o"} give "o"
      // and "customer".
      String alias = k < 0 ? null : (k < anon.tableAliasName().length && StringUtils.isNotBlank(anon.tableAliasName()[k]) ? anon.tableAliasName()[k] : tableName);
      for (String code : anon.dataPermissionCode()) {
        // Codes that have no configuration entry for this user add no condition.
        DataPermissionConfig config = permission.getPermissionConfigList().stream()
            .filter(x -> StringUtils.equals(x.getPermissionCode(), code)).findFirst().orElse(null);
        if (config == null) {
          continue;
        }
        // One config may name several comma-separated columns. Each is trimmed and can be skipped
        // by listing "table.column" in excludeTableColumn.
        for (String column : StringUtils.split(StringUtils.defaultString(config.getPermissionColumnName()), ",")) {
          column = column.trim();
          if (ArrayUtils.contains(anon.excludeTableColumn(), tableName + "." + column)) {
            continue;
          }
          String condition = buildCodeCondition(permission, code, alias == null ? column : alias + "." + column);
          // A null condition means full access with no exclusions. For a union code it makes the
          // whole union clause always true.
          if (condition == null) {
            unionAll |= anon.isUnionCustomerPermission() && ArrayUtils.contains(anon.unionPermissionCodes(), code);
            continue;
          }
          if (anon.allowFieldNull()) {
            // With allowFieldNull, rows whose column is NULL pass as well.
            condition = SqlWrapper.combineByRelation(SqlKeywordExt.OR, CollUtil.newArrayList(condition, SqlWrapper.isNull(alias == null ? column : alias + "." + column)));
          }
          // Union codes collect into the OR group; all other codes are ANDed.
          if (anon.isUnionCustomerPermission() && ArrayUtils.contains(anon.unionPermissionCodes(), code)) {
            unionList.add(condition);
          } else {
            andList.add(condition);
          }
        }
      }
    }
    // 业务员权限: 字段存的是逗号分隔的业务员id
    String salesManIds = permission.getSalesManIds();
    if (anon.isSalesManPermission() && StringUtils.isNotBlank(salesManIds)) {
      List<String> salesManList = new ArrayList<>();
      for (String column : anon.salesManColumn()) {
        // Each salesman column is tested against the id list and the columns are ORed, so a row
        // passes if any of them matches.
        salesManList.add("(" + SqlWrapper.inSet(column, salesManIds.split(",")) + ")");
      }
      addIfNotBlank(andList, SqlWrapper.combineByRelation(SqlKeywordExt.OR, salesManList));
    }
    // 客户权限
    String customerIds = permission.getCustomerIds();
    if (anon.isCustomerPermission() && StringUtils.isNotBlank(customerIds)) {
      List<String> customerList = new ArrayList<>();
      for (String column : anon.customerColumn()) {
        customerList.add(SqlWrapper.in(column, customerIds));
      }
      addIfNotBlank(andList, SqlWrapper.combineByRelation(SqlKeywordExt.OR, customerList));
    }
    // 客户联合权限: 联合客户 OR 联合权限编码的条件
    if (anon.isUnionCustomerPermission() && !unionAll) {
      if (StringUtils.isNotBlank(permission.getUnionCustomerIds())) {
        for (String column : anon.customerColumn()) {
          unionList.add(SqlWrapper.in(column, permission.getUnionCustomerIds()));
        }
      }
      addIfNotBlank(andList, SqlWrapper.combineByRelation(SqlKeywordExt.OR, unionList));
    }
    // Every collected group must hold: code conditions, salesman, customer and the union clause.
    return SqlWrapper.combineByRelation(SqlKeywordExt.AND, andList);
  }

  /**
   * 单个权限编码字段的条件; null 表示全部权限且没有排除
   */
  private String buildCodeCondition(UserDataPermission permission, String code, String column) {
    List<Long> ids = permission.getReadDataPermissionMap().get(code);
    // E.g. ids [-1] with exclusions [5, 7] give a NOT IN over "5,7"; with no exclusions the column
    // is unrestricted.
    if (CollUtil.contains(ids, TOTAL_PERMISSION)) {
      List<Long> excludeIds = permission.getReadExcludePermissionmap().get(code);
      return CollUtil.isEmpty(excludeIds) ? null : SqlWrapper.notIn(column, join(excludeIds));
    }
    if (CollUtil.isEmpty(ids)) {
      // An absent or empty id list yields IN -9999, which matches nothing.
      return SqlWrapper.in(column, NOT_PERMISSION_CODE);
    }
    if (StringUtils.equals(permission.getDataPermissionFieldTypeMap().get(code), PermissionFieldTypeEnums.CODE.getType())) {
      // CODE-typed fields are compared with the code values from readCodeDataPermissionMap instead
      // of the ids.
      return SqlWrapper.in(column, join(permission.getReadCodeDataPermissionMap().get(code)));
    }
    return SqlWrapper.in(column, join(ids));
  }

  private static String join(List<?> values) {
    // E.g. [3, 4] becomes "3,4".
    return values.stream().map(String::valueOf).collect(Collectors.joining(","));
  }

  private static void addIfNotBlank(List<String> list, String condition) {
    if (StringUtils.isNotBlank(condition)) {
      list.add(condition);
    }
  }

  @Override
  public Object plugin(Object target) {
    // Plugin.wrap proxies only targets that match the declared StatementHandler.prepare signature.
    return Plugin.wrap(target, this);
  }

  @Override
  public void setProperties(Properties properties) {
  }
}
