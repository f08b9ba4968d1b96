/*
 * Mapper offering the inherited extend-model writes plus one annotated select that reads a whole
 * row by id.
 */
package com.valsalin.base.jdbc;

import com.valsalin.framework.jdbc.mybatis.extend.ExtensionMapper;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ExtDemoMapper extends ExtensionMapper<ExtDemo> {

    @Select("SELECT * FROM base_ext_demo WHERE id = #{id}")
    ExtDemo selectExt(Long id);
}
