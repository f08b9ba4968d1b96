package com.valsalin.framework.model.search;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * Mysql通用查询实体
 */
@Data
@EqualsAndHashCode
@ToString
public class CommonSearchRequest  implements Serializable {
    /**
     * 单表查询条件
     */
    private List<SearchCondition> searchCondition;

    /**
     * 多表查询条件
     */
    private List<JoinCondition> joinCondition;

    /**
     * 查询页码
     */
    private Long pageIndex;

    /**
     * 查询一页数据量
     */
    private Long pageSize;

    /**
     * 排序字段名称
     */
    private String orderByColumnName;

    /**
     * 是否降序
     */
    private Boolean isOrderByDesc;

}
