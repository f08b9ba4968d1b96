/*
 * Routes an incoming message to a handler. The processors held by the bean manager are asked in
 * turn, and the first whose check accepts the message processes it and returns its result. When
 * none accepts, a warning is logged and a failed result is returned instead of an exception.
 */
package com.valsalin.framework.mq;

import com.valsalin.framework.mq.exception.ProcessMqException;
import com.valsalin.framework.mq.spi.MqProcessorBeanManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MqProcessorFactory {

    private final static Logger log = LoggerFactory.getLogger(MqProcessorFactory.class);

    private final MqProcessorBeanManager processorBeanManager;

    @Autowired
    public MqProcessorFactory(MqProcessorBeanManager processorBeanManager) {
        this.processorBeanManager = processorBeanManager;

    }

    /**
     * Returns the first accepting processor in the order the manager's map yields its values, or
     * null when none accepts or the map is empty.
     */
    private AbstractMqProcessor selectMqProcessor(String messageTopic, String messageKey, String messageBody, String messageTag){

        for(AbstractMqProcessor msgProcessor : processorBeanManager.getAllProcessor().values()){
            if(msgProcessor.checkCanExecuteProcess(messageTopic, messageKey, messageBody, messageTag)){
                return msgProcessor;
            }
        }
        return null;
    }

    public MqProcessResult startProcess(String messageTopic, String messageKey,
                                        String messageBody, String messageTag) throws ProcessMqException {
        AbstractMqProcessor processor = selectMqProcessor(messageTopic, messageKey, messageBody, messageTag);
        if(processor != null){
            return processor.startProcess(messageTopic, messageKey, messageBody, messageTag);
        }

        // Only the tag and topic are logged, not the key or body.
        log.warn("Receive Message. But Not Found Processor. MessageTag="+messageTag+";MessageTopic="+messageTopic);
        return new MqProcessResult(false, "未找到对应的Tag消费者");
    }
}
