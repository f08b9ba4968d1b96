/*
 * Plain mybatis-plus mapper for SeqDemo with only the inherited CRUD methods.
 */
package com.valsalin.base.sequence;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SeqDemoMapper extends BaseMapper<SeqDemo> {
}
