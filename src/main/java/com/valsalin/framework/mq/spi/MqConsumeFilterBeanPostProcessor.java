/*
 * Lets Spring hand every bean to this class after initialization and registers the ones that are
 * IMqConsumeFilter instances with the filter bean manager.
 */
package com.valsalin.framework.mq.spi;

import com.valsalin.framework.mq.filter.IMqConsumeFilter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * MqConsumeFilterBeanPostProcessor
 *
 */
@Component
public class MqConsumeFilterBeanPostProcessor implements BeanPostProcessor {

    private final MqConsumeFilterBeanManager filterBeanManager;

    @Autowired
    public MqConsumeFilterBeanPostProcessor(MqConsumeFilterBeanManager filterBeanManager) {
        this.filterBeanManager = filterBeanManager;
    }

    @Nullable
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        if (bean instanceof IMqConsumeFilter) {
            this.filterBeanManager.addSpiBean((IMqConsumeFilter) bean);
        }

        // The same instance is returned unchanged, so registration never wraps or replaces the
        // bean in the context.
        return bean;
    }
}
