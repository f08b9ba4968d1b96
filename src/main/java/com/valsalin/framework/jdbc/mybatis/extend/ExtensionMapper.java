/*
 * Adds to the MyBatis-Plus BaseMapper a batch insert and two methods whose SQL
 * MybatisExtendSqlProvider builds on each call. That SQL is built from the entity's annotated
 * fields, including the keys of its ExtendColumn JSON map.
 */
package com.valsalin.framework.jdbc.mybatis.extend;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.UpdateProvider;

public interface ExtensionMapper<T> extends BaseMapper<T> {
    /**
     * 批量插入
     *
     * @param objList 实体对象列表
     * @return the int
     */
    int batchInsert(@Param("collection") Collection<T> objList);

    /**
     * 可以自动适配动态列对象插入
     * @param obj
     * @return
     */
    @InsertProvider(type = MybatisExtendSqlProvider.class, method = "insertModelSql")
    int insertExtendModel(T obj);


    /**
     *  可以自动适配动态列
     * @param obj
     * @return
     */
    @UpdateProvider(type = MybatisExtendSqlProvider.class, method = "updateModelSql")
    int updateExtendModelById(T obj);

}
