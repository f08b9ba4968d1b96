/*
 * How a search condition connects to the condition before it.
 */
package com.valsalin.framework.model.search;

/**
 * Mysql查询条件连接判断类型
 **/
public enum ConditionRelation {
    /**
     * and
     */
    AND,
    /**
     * or
     */
    OR,
    /**
     * 无连接关系（单个值）
     */
    NONE;

    public String toMySqlKeyword(){
        if(this == AND){
            return " AND ";
        }
        if(this == OR) {
            return " OR ";
        }
        // NONE yields a lone space, which still keeps adjacent tokens apart.
        return " ";
    }
}
