/*
 * Holds every consume filter bean registered during startup, keyed by its fully qualified class
 * name in a concurrent map.
 */
package com.valsalin.framework.mq.spi;

import com.valsalin.framework.mq.filter.IMqConsumeFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MqConsumeFilterBeanManager
 *
 */
@Component
public class MqConsumeFilterBeanManager {

    private static final Logger log = LoggerFactory.getLogger(MqConsumeFilterBeanManager.class);
    /**
     * all filter
     */
    private final Map<String, IMqConsumeFilter> spiBeanMap = new ConcurrentHashMap<>();

    public void addSpiBean(IMqConsumeFilter mqConsumeFilter) {

        // Keyed by runtime class name, so a second instance of the same class replaces the first.
        this.spiBeanMap.put(mqConsumeFilter.getClass().getName(), mqConsumeFilter);

        if (log.isInfoEnabled()) {
            log.info("BizOperatorSelectorBeanManager.addSpiBean.Name={},Class={}",
                    mqConsumeFilter.getClass().getName(), mqConsumeFilter.getClass());
        }
    }

    public Map<String, IMqConsumeFilter> getAllConsumeFilter() {
        // Returns the live map, not a copy, so callers see later registrations and any change they
        // make affects the registry.
        return spiBeanMap;
    }

}
