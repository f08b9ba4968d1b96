package com.valsalin.framework.model.search;

import lombok.Data;

import java.io.Serializable;

/**
 * 多表查询条件
 */
@Data
public class JoinCondition implements Serializable {
}
