/*
 * Registry of message processor beans keyed by fully qualified class name, filled by the processor
 * post-processor as beans initialize and read through getAllProcessor.
 */
package com.valsalin.framework.mq.spi;

import com.valsalin.framework.mq.AbstractMqProcessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MqProcessorBeanManager
 *
 */
@Component
public class MqProcessorBeanManager {

    private static final Logger log = LoggerFactory.getLogger(MqProcessorBeanManager.class);

    private final Map<String, AbstractMqProcessor> spiBeanMap = new ConcurrentHashMap<>();

    public void addSpiBean(AbstractMqProcessor mqProcessor) {

        // One entry per runtime class: registering another instance of the same class overwrites
        // the earlier one.
        this.spiBeanMap.put(mqProcessor.getClass().getName(), mqProcessor);

        if (log.isInfoEnabled()) {
            log.info("MqProcessorBeanManager.addSpiBean.Name={},Class={}",
                    mqProcessor.getClass().getName(), mqProcessor.getClass());
        }
    }

    public Map<String, AbstractMqProcessor> getAllProcessor() {
        // Hands out the backing map itself, so changes by a caller alter the registry.
        return spiBeanMap;
    }

}
