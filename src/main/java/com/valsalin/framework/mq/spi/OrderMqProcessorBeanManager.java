/*
 * Registry of ordered message processor beans, kept separate from the plain processor registry and
 * keyed by fully qualified class name in a concurrent map.
 */
package com.valsalin.framework.mq.spi;

import com.valsalin.framework.mq.AbstractOrderMqProcessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OrderMqProcessorBeanManager
 *
 */
@Component
public class OrderMqProcessorBeanManager {
    private static final Logger log = LoggerFactory.getLogger(OrderMqProcessorBeanManager.class);
    private final Map<String, AbstractOrderMqProcessor> spiBeanMap = new ConcurrentHashMap<>();

    public void addSpiBean(AbstractOrderMqProcessor orderMqProcessor) {
        // Keyed by runtime class, so a second instance of one class replaces the first.
        this.spiBeanMap.put(orderMqProcessor.getClass().getName(), orderMqProcessor);
        if (log.isInfoEnabled()) {
            log.info("OrderMqProcessorBeanManager.addSpiBean.Name={},Class={}",
                    orderMqProcessor.getClass().getName(), orderMqProcessor.getClass());
        }
    }

    public Map<String, AbstractOrderMqProcessor> getAllProcessor() {
        // Returns the backing map, not a snapshot.
        return spiBeanMap;
    }

}
