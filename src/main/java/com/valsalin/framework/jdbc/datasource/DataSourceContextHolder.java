/*
 * Holds the per-thread routing key that DynamicDataSource reads, and a process-wide list of valid
 * keys that DynamicDataSourceRegister fills at startup. DynamicDataSourceAspect sets the key
 * before an annotated call and restores it afterwards. A null key routes to the default pool.
 */
package com.valsalin.framework.jdbc.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * description: 存放目标数据源key信息和数据源key列表
 */
public final class DataSourceContextHolder {

    /**
     * 数据源的 key, 默认为null，使用默认数据源
     */
    private static final ThreadLocal<String> CURRENT_THREAD_LOCAL_DATASOURCE_NAME =
        new ThreadLocal<>();

    /**
     * 多数据源 key 列表
     */
    private static final List<String> DATA_SOURCE_NAME_LIST =
        new ArrayList<>();

    private DataSourceContextHolder() {
    }

    public static ThreadLocal<String> getCurrentThreadLocalDatasourceName() {
        return CURRENT_THREAD_LOCAL_DATASOURCE_NAME;
    }

    /**
     * Returns the live list, not a copy, and DynamicDataSourceRegister adds to it directly.
     */
    public static List<String> getDataSourceNameList() {
        return DATA_SOURCE_NAME_LIST;
    }

    /**
     * 获取 当前线程的数据源key
     *
     * @return String
     */
    public static String getDataSourceName() {
        return CURRENT_THREAD_LOCAL_DATASOURCE_NAME.get();
    }

    /**
     * 设置当前线程的数据源
     *
     * @param dataSourceName String
     */
    public static void setDataSourceName(String dataSourceName) {
        CURRENT_THREAD_LOCAL_DATASOURCE_NAME.set(dataSourceName);
    }

    /**
     * 清空当前的数据源
     */
    public static void clearCurrentThreadDataSource() {
        // Afterwards get() returns null, which routes to the default pool.
        CURRENT_THREAD_LOCAL_DATASOURCE_NAME.remove();
    }

    /**
     * 判断当前数据源列表是否存在此数据源
     *
     * @param dataSourceName String
     * @return boolean
     */
    public static boolean containsDataSource(String dataSourceName) {
        // Uses an exact, case-sensitive equals match against the keys registered at startup;
        // before registration the list is empty, so this returns false.
        return DATA_SOURCE_NAME_LIST.contains(dataSourceName);
    }

}
