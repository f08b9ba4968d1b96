/*
 * Reads rows as JSONObject from any table the caller names. Table names, column names and
 * customParam are pasted into the SQL as text through ${}. Id values are bound as parameters
 * through #{}.
 */
package com.valsalin.framework.bizlog.dao.mapper.mysql;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface StandardDataMapper extends BaseMapper<JSONObject> {

    @Select("select * from ${tableName} where id = #{dataId}")
    JSONObject selectDataById(@Param("tableName") String tableName, @Param("dataId") Long dataId);

    /**
     * customParam is inserted verbatim as the whole WHERE condition, e.g. "status = 1". Because
     * the return type is a single object, a condition matching several rows makes MyBatis fail.
     */
    @Select("select * from ${tableName} where ${customParam}")
    JSONObject selectDataByCustomParam(@Param("tableName") String tableName, @Param("customParam") String customParam);

    /**
     * Like selectDataById, but the key column is named by the caller instead of fixed to id.
     */
    @Select("select * from ${tableName} where ${columnName} = #{dataId}")
    JSONObject selectDataBySpecifyColumnName(@Param("tableName") String tableName, @Param("columnName") String columnName, @Param("dataId") Long dataId);


    /**
     * dataIds must hold at least one id; an empty list would render "in ( )".
     */
    @Select("<script>select * from ${tableName} where id in (<foreach collection='dataIds' item='valueId' separator=','> #{valueId} </foreach> ) </script>")
    List<JSONObject> selectDataByIds(@Param("tableName") String tableName, @Param("dataIds") List<Long> dataIds);

}
