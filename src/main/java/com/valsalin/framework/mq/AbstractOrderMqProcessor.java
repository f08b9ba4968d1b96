/*
 * Same handler contract as the plain processor type, except that processing also receives a
 * sharding key, while acceptance is still decided from topic, key, body and tag alone.
 */
package com.valsalin.framework.mq;

import com.valsalin.framework.mq.exception.ProcessMqException;

import org.springframework.context.ApplicationContext;

public abstract class AbstractOrderMqProcessor {
    public abstract MqProcessResult startProcess(String messageTopic, String messageKey,
                                                 String messageBody, String messageTag,String shardingKey) throws ProcessMqException;

    public abstract boolean checkCanExecuteProcess(String messageTopic, String messageKey,
                                                   String messageBody, String messageTag) ;

    public abstract void initialMqOrderProcessor(ApplicationContext context);
}
