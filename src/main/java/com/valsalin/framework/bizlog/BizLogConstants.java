/*
 * Holds the default business operation log table name; never instantiated.
 */
package com.valsalin.framework.bizlog;

public class BizLogConstants {
    /**
     * 业务日志表名称
     */
    public static final String DEFAULT_BIZ_LOG_TABLE_NAME="sys_business_operate_log";

    private BizLogConstants(){

    }
}
