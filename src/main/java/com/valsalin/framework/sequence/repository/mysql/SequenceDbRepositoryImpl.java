package com.valsalin.framework.sequence.repository.mysql;

import com.valsalin.framework.jdbc.datasource.DataSourceContextHolder;
import com.valsalin.framework.sequence.repository.mysql.mapper.TableSequenceMapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class Sequence db repository.
 *
 */
@Component
public class SequenceDbRepositoryImpl {

    private final TableSequenceMapper sequenceMapper;

    /**
     * Instantiates a new Sequence db repository.
     *
     * @param sequenceMapper the sequence mapper
     */
    @Autowired
    public SequenceDbRepositoryImpl(TableSequenceMapper sequenceMapper) {
        this.sequenceMapper = sequenceMapper;
    }

    /**
     * Select max id from table long.
     *
     * @param tableName the table name
     * @return the long
     */
    public long selectMaxIdFromTableName(final String tableName) {
        // 表名在反引号内直接拼接到SQL中,需转义反引号
        final Long value = this.sequenceMapper.selectMaxIdFromTable(StringUtils.replace(tableName, "`", "``"));
        // MAX(ID) on an empty table is null, which is reported as 0.
        if (value == null) {
            return 0;
        } else {
            return value;
        }
    }

    /**
     * 当sequence表设置了多数据源时,需要动态切换数据源从数据库中获取最大id。
     *
     * @param tableName    the table name
     * @param dbConfigName the db config name
     * @return the long
     */
    public long selectMaxIdFromTableName(final String tableName, final String dbConfigName) {
        // A null or empty dbConfigName keeps whatever data source the thread already uses.
        if (StringUtils.isNotEmpty(dbConfigName)) {
            DataSourceContextHolder.setDataSourceName(dbConfigName);
        }
        try {
            final Long value = this.sequenceMapper.selectMaxIdFromTable(StringUtils.replace(tableName, "`", "``"));

            if (value == null) {
                return 0;
            } else {
                return value;
            }
        } finally {
            // Runs in finally so the switched source does not stay on a pooled thread after a
            // failed query. It clears the source rather than restoring any earlier one.
            if (StringUtils.isNotEmpty(dbConfigName)) {
                DataSourceContextHolder.clearCurrentThreadDataSource();
            }
        }
    }
}
