package com.valsalin.framework.jdbc.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * @description: Spring 多数据源实现, 通过这个类来选择各个 DataSource
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * description: 获取currentThreadLocalDatasourceName
     * if null --> AbstractRoutingDataSource 选择 defaultTargetDataSource 否则选择 targetDataSources
     * @return java.lang.String
     */
    @Override
    protected Object determineCurrentLookupKey() {
        // The returned key must equal a targetDataSources key, such as "dataSource" or a slaver
        // name.
        return DataSourceContextHolder.getDataSourceName();
    }
}
