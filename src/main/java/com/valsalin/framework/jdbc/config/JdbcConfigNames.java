/*
 * Non-instantiable holder for the property prefix under which slaver data sources are configured.
 */
package com.valsalin.framework.jdbc.config;

public final class JdbcConfigNames {

    /** 从数据源 配置项前缀 */
    public static final String DATABASE_SLAVER_DATASOURCE_PREFIX =
        "valsalin.database.slaver.datasource";

    private JdbcConfigNames() {
    }
}
