package com.valsalin.framework.model.search;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

/**
 * Mysql查询字段的判断条件
 **/
@Data
@EqualsAndHashCode
@ToString
public class SearchCondition implements Serializable {

    /**
     * 查询字段名
     */
    private String columnName;
    /**
     * 查询字段的值
     */
    private String searchValue;
    /**
     * Mysql查询字段的类型
     */
    private SearchType searchType;
    /**
     * 该查询条件与上一个查询条件之间的连接条件
     */
    private ConditionRelation preConditionRelation;
}
