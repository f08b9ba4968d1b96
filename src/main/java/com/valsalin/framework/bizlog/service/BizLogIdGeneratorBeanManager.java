/*
 * Registry of log id generators by name, filled through addSpiBean by BizLogBeanPostProcessor and
 * read through getSpiBean, with the same uniqueness rule as the field value parser registry.
 */
package com.valsalin.framework.bizlog.service;

import com.valsalin.framework.bizlog.spi.generator.IBizLogIdGenerator;
import com.valsalin.framework.exception.SpiBeanDuplicateException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BizLogIdGeneratorBeanManager {
    private static final Logger log = LoggerFactory.getLogger(BizLogIdGeneratorBeanManager.class);

    private final Map<String, IBizLogIdGenerator> spiBeanMap = new ConcurrentHashMap<>();

    public void addSpiBean(String beanName, IBizLogIdGenerator idGenerator) {
        // A duplicate name throws SpiBeanDuplicateException and leaves the existing generator
        // registered.
        if (spiBeanMap.containsKey(beanName)) {
            throw new SpiBeanDuplicateException("IBizLogIdGenerator.Bean.Exist.Name=" + beanName);
        }
        spiBeanMap.put(beanName, idGenerator);
        if (log.isInfoEnabled()) {
            log.info("BizLogIdGeneratorBeanManager.addSpiBean.Name={},Class={}", beanName, idGenerator.getClass());
        }
    }

    public IBizLogIdGenerator getSpiBean(String beanName) {
        // Returns null for an unknown name, while a null name throws NullPointerException from
        // ConcurrentHashMap.
        return spiBeanMap.getOrDefault(beanName, null);
    }
}
