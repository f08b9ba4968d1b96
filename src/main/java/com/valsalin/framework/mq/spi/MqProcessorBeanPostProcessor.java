/*
 * Registers each bean that is an AbstractMqProcessor with the processor bean manager as Spring
 * finishes initializing it, so subclasses are collected by type alone.
 */
package com.valsalin.framework.mq.spi;

import com.valsalin.framework.mq.AbstractMqProcessor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * MqProcessorBeanPostProcessor
 *
 */
@Component
public class MqProcessorBeanPostProcessor implements BeanPostProcessor {

    private final MqProcessorBeanManager processorBeanManager;

    @Autowired
    public MqProcessorBeanPostProcessor(MqProcessorBeanManager processorBeanManager) {
        this.processorBeanManager = processorBeanManager;
    }

    @Nullable
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        if (bean instanceof AbstractMqProcessor) {
            this.processorBeanManager.addSpiBean((AbstractMqProcessor) bean);
        }

        // Returning the original bean keeps the context's instance the same one that was
        // registered.
        return bean;
    }
}
