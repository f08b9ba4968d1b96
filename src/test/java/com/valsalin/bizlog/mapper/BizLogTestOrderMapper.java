/*
 * MyBatis-Plus mapper that gives the test order service its CRUD methods.
 */
package com.valsalin.bizlog.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.valsalin.bizlog.BizLogTestOrder;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BizLogTestOrderMapper extends BaseMapper<BizLogTestOrder> {
}
