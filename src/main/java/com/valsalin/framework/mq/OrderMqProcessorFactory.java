/*
 * Dispatch counterpart for processors that take a sharding key. Each processor from the order bean
 * manager is checked against topic, key, body and tag, and the first that accepts receives the
 * message plus the sharding key. An unmatched message produces a logged warning and a failed
 * result, not an exception.
 */
package com.valsalin.framework.mq;

import com.valsalin.framework.mq.exception.ProcessMqException;
import com.valsalin.framework.mq.spi.OrderMqProcessorBeanManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderMqProcessorFactory {

    private final static Logger log = LoggerFactory.getLogger(OrderMqProcessorFactory.class);

    private final OrderMqProcessorBeanManager processorBeanManager;

    @Autowired
    public OrderMqProcessorFactory(OrderMqProcessorBeanManager processorBeanManager) {
        this.processorBeanManager = processorBeanManager;

    }

    /**
     * The first match wins, following the value order of the manager's map; null means nothing
     * accepted, which includes an empty map.
     */
    private AbstractOrderMqProcessor selectMqOrderProcessor(String messageTopic, String messageKey, String messageBody, String messageTag){

        for(AbstractOrderMqProcessor msgProcessor : processorBeanManager.getAllProcessor().values()){
            if(msgProcessor.checkCanExecuteProcess(messageTopic, messageKey, messageBody, messageTag)){
                return msgProcessor;
            }
        }
        return null;
    }

    public MqProcessResult startProcess(String messageTopic, String messageKey,
                                        String messageBody, String messageTag,String shardingKey) throws ProcessMqException {
        AbstractOrderMqProcessor orderProcessor = selectMqOrderProcessor(messageTopic, messageKey, messageBody, messageTag);
        if(orderProcessor != null){
            // The sharding key is passed through unchanged and plays no part in choosing the
            // processor.
            return orderProcessor.startProcess(messageTopic, messageKey, messageBody, messageTag,shardingKey);
        }

        log.warn("Receive Message. But Not Found Processor. MessageTag="+messageTag+";MessageTopic="+messageTopic);
        return new MqProcessResult(false, "未找到对应的Tag消费者");
    }
}
