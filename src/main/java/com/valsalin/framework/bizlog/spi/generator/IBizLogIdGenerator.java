package com.valsalin.framework.bizlog.spi.generator;

/**
 * @Description: 日志ID生成策略
 */
public interface IBizLogIdGenerator {

    /**
     * 按日志表名生成日志ID
     */
    Long generateLogId(String operateLogTableName);

    /**
     * 按日志实体类生成日志ID
     */
    Long generateLogId(Class<?> operateLogClass);

}
