/*
 * Holds the operator selectors keyed by the name given at registration.
 * BizServiceBeanPostProcessor fills it as beans are initialised, and BizOperatorService reads from
 * it when it needs the current operator.
 */
package com.valsalin.framework.business.service;

import com.valsalin.framework.business.spi.operator.IBusinessOperatorSelector;
import com.valsalin.framework.exception.SpiBeanDuplicateException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 人员选择器管理类
 */
@Component
public class BizOperatorSelectorBeanManager {
    private static final Logger log = LoggerFactory.getLogger(BizOperatorSelectorBeanManager.class);

    private final Map<String, IBusinessOperatorSelector> spiBeanMap;

    public BizOperatorSelectorBeanManager() {
        spiBeanMap = new ConcurrentHashMap<>();
    }

    /**
     * A second selector under a name already present throws SpiBeanDuplicateException, so each
     * name maps to one selector.
     */
    public void addSpiBean(String beanName, IBusinessOperatorSelector userInfoSelector) {
        if (spiBeanMap.containsKey(beanName)) {
            throw new SpiBeanDuplicateException("IBusinessOperatorSelector.Bean.Exist.Name=" + beanName);
        }
        this.spiBeanMap.put(beanName, userInfoSelector);
        if (log.isInfoEnabled()) {
            log.info("BizOperatorSelectorBeanManager.addSpiBean.Name={},Class={}", beanName, userInfoSelector.getClass());
        }
    }

    /**
     * Returns null when no selector was registered under the name.
     */
    public IBusinessOperatorSelector getSpiBean(String beanName) {
        return this.spiBeanMap.getOrDefault(beanName, null);
    }
}
