package com.valsalin.framework.sequence.repository.mysql.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * The interface Table sequence mapper.
 *
 */
@Mapper
public interface TableSequenceMapper {

    /**
     * Select max id from table long.
     *
     * @param tableName the table name
     * @return the long
     */
    @Select("SELECT MAX(ID) FROM `${tableName}`")
    Long selectMaxIdFromTable(String tableName);

}
