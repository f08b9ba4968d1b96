package com.valsalin.framework.datapermission.interceptor;

/**
 * SQL 关键字, MyBatis-Plus SqlKeyword 加上 FIND_IN_SET
 */
public enum SqlKeywordExt {

    AND("AND"),
    OR("OR"),
    IN("IN"),
    NOT_IN("NOT IN"),
    EQ("="),
    IS_NULL("IS NULL"),
    // SqlWrapper.inSet concatenates the constant itself, so its name is what the SQL gets.
    FIND_IN_SET("FIND_IN_SET");

    private final String keyword;

    SqlKeywordExt(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
