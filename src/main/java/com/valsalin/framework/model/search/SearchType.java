/*
 * Lists the comparison kinds a search condition can apply to a column and translates each into the
 * MySQL operator or keyword text, padded with spaces, that goes between the column and its value.
 */
package com.valsalin.framework.model.search;

/**
 * Mysql查询字段的判断类型
 **/
public enum SearchType {
    /**
     * 字符串的模糊查询
     */
    LIKE,
    /**
     * 对象相等的比较
     */
    EQUALS,
    /**
     * 字符串包含
     */
    IN,
    /**
     * 不包含字符串
     */
    NOT_IN,
    /**
     * 对象不相等
     */
    NOT_EQUALS,
    /**
     * 数字大于等于
     */
    GE,
    /**
     * 数字小于等于
     */
    LE,

    /**
     * 数字为空
     */
    IS_NULL,
    /**
     * 数字不为空
     */
    IS_NOT_NULL,
    /**
     * 数字大于
     */
    GT,
    /**
     * 数字小于
     */
    LT,
    /**
     * 字符串集合精准匹配
     */
    SET,

    SUBQUERY,
    MATCH_AGAINST,
    /**
     * 不匹配
     */
    NOT_LIKE;

    /**
     * Tests each constant in turn; SUBQUERY and MATCH_AGAINST have no branch of their own and fall
     * through to the final " = ".
     */
    public String toMySqlKeyword(){
        if(this == LIKE){
            return " LIKE ";
        }
        if(this == NOT_EQUALS){
            return " != ";
        }
        if(this == EQUALS){
            return " = ";
        }
        if(this == IN){
            return " IN ";
        }
        if(this == GE){
            return " >=";
        }
        if(this == LE){
            return " <= ";
        }
        if(this == GT){
            return " > ";
        }
        if(this == LT){
            return " < ";
        }
        if(this == IS_NULL){
            return " IS NULL ";
        }
        if(this == IS_NOT_NULL){
            return " IS NOT NULL ";
        }
        if(this == SET){
            // FIND_IN_SET is a MySQL function rather than an infix operator, so the column and
            // value go inside its parentheses instead of on either side of it.
            return " FIND_IN_SET";
        }
        if(this == NOT_LIKE){
            return " NOT LIKE";
        }
        if(this == NOT_IN){
            return " NOT IN ";
        }
        return " = ";
    }
}
