/*
 * Log ID generator registered as a Spring component under the generator name "Default", because
 * the annotation sets no name. Both overloads pass the table name or entity class straight to the
 * injected IdSequenceGenerator and return its ID.
 */
package com.valsalin.framework.bizlog.spi.generator.impl;

import com.valsalin.framework.bizlog.spi.annotation.BizLogIdGenerator;
import com.valsalin.framework.bizlog.spi.generator.IBizLogIdGenerator;
import com.valsalin.framework.sequence.IdSequenceGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 默认日志ID生成策略
 */
@Component
@BizLogIdGenerator
public class DefaultBizLogIdGenerator implements IBizLogIdGenerator {

    /**
     * Set once through the constructor and final, so the delegate cannot change after
     * construction.
     */
    private final IdSequenceGenerator sequenceGenerator;

    @Autowired
    public DefaultBizLogIdGenerator(IdSequenceGenerator sequenceGenerator) {
        this.sequenceGenerator = sequenceGenerator;
    }

    /**
     * 按日志表名生成日志ID
     */
    @Override
    public Long generateLogId(String operateLogTableName) {
        return this.sequenceGenerator.generateId(operateLogTableName);
    }

    /**
     * 按日志实体类生成日志ID
     */
    @Override
    public Long generateLogId(Class<?> operateLogClass) {
        return this.sequenceGenerator.generateId(operateLogClass);
    }

}
