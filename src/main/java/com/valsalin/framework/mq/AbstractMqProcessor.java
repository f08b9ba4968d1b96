/*
 * Base type for message handlers: the dispatcher asks each one whether it accepts a message from
 * its topic, key, body and tag, and the first that does processes it.
 */
package com.valsalin.framework.mq;

import com.valsalin.framework.mq.exception.ProcessMqException;

import org.springframework.context.ApplicationContext;

/**
 * @Description MQ消息处理抽象器
 */
public abstract  class AbstractMqProcessor {
    public abstract MqProcessResult startProcess(String messageTopic, String messageKey,
                                                 String messageBody, String messageTag) throws ProcessMqException;

    /**
     * A false answer lets the dispatcher move on and ask the next handler.
     */
    public abstract boolean checkCanExecuteProcess(String messageTopic, String messageKey,
                                                   String messageBody, String messageTag);

    public abstract void initialMqOrderProcessor(ApplicationContext context);
}
