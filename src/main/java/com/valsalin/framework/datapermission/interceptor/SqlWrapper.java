/*
 * Builds SQL condition fragments as plain strings, each written as column, keyword text from
 * SqlKeywordExt, then value, with values inserted verbatim and no quoting or escaping. The and, or
 * and bracket helpers append to a caller-owned StringBuilder, so a clause is assembled by calling
 * them in reading order.
 */
package com.valsalin.framework.datapermission.interceptor;

import cn.hutool.core.collection.CollUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 拼接SQL语句工具
 */
public class SqlWrapper {

  private static String combineSQLCondition(String column, SqlKeywordExt sqlKeyword, Object val) {
    StringBuilder cndBuilder = new StringBuilder();
    // The value goes in through toString, so a null value throws; isNull passes an empty string,
    // which leaves a trailing space.
    cndBuilder.append(column).append(" ").append(sqlKeyword.getKeyword()).append(" ").append(val.toString());
    return cndBuilder.toString();
  }

  public static String combineByRelation(SqlKeywordExt keyword, List<String> conditionList) {
    if (CollUtil.isEmpty(conditionList)) {
      return "";
    }
    if (conditionList.size() == 1) {
      return conditionList.get(0);
    }
    // Two conditions c1, c2 give (c1 K c2), with K the keyword text; a single condition comes back
    // unbracketed.
    return conditionList.stream().collect(Collectors.joining(" " + keyword.getKeyword() + " ", "(", ")"));
  }

  public static String in(String column, String val) {
    // val must already be a joined list; it is only wrapped, so 1,2 becomes (1,2).
    return combineSQLCondition(column, SqlKeywordExt.IN, inExpression(val));
  }

  public static String notIn(String column, String val) {
    return combineSQLCondition(column, SqlKeywordExt.NOT_IN, inExpression(val));
  }

  public static String eq(String column, String val) {
    return combineSQLCondition(column, SqlKeywordExt.EQ, val);
  }

  public static String isNull(String column) {
    return combineSQLCondition(column, SqlKeywordExt.IS_NULL, "");
  }

  public static String inSet(String column, String... vals) {
    List<String> valueList = Arrays.asList(vals);
    StringBuilder builder = new StringBuilder();
    // FIND_IN_SET goes in through the constant's toString, not getKeyword; removeEnd strips only
    // the final OR keyword, leaving one trailing space, and no values give an empty string.
    valueList.stream().forEach(val -> builder.append(SqlKeywordExt.FIND_IN_SET + "(" + val + "," + column + ") " + SqlKeywordExt.OR.getKeyword() + " "));
    String result = builder.toString();
    result = StringUtils.removeEnd(result, SqlKeywordExt.OR.getKeyword() + " ");
    return result;
  }

  public static void and(StringBuilder sqlBuilder) {
    sqlBuilder.append(" ").append(SqlKeywordExt.AND.getKeyword()).append(" ");
  }

  public static void leftBracket(StringBuilder sqlBuilder) {
    sqlBuilder.append("(");
  }

  public static void rightBracket(StringBuilder sqlBuilder) {
    sqlBuilder.append(")");
  }

  public static void or(StringBuilder sqlBuilder) {
    sqlBuilder.append(" ").append(SqlKeywordExt.OR.getKeyword()).append(" ");
  }

  private static String inExpression(String val) {
    return "(" + val + ")";
  }

  public static void main(String[] args) {
    String[] ids = new String[]{"1", "5", "7", "8"};
    String res = SqlWrapper.inSet("sales_man_id", ids);
    System.out.println(res);
  }
}
