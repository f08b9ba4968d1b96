/*
 * After Spring initializes each bean, checks whether it is an AbstractOrderMqProcessor and, if so,
 * records it in the ordered processor bean manager; every bean, matched or not, is returned as is.
 */
package com.valsalin.framework.mq.spi;

import com.valsalin.framework.mq.AbstractOrderMqProcessor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * OrderMqProcessorBeanPostProcessor
 *
 */
@Component
public class OrderMqProcessorBeanPostProcessor implements BeanPostProcessor {

    /**
     * Constructor-injected manager that receives each matched ordered processor.
     */
    private final OrderMqProcessorBeanManager processorBeanManager;

    @Autowired
    public OrderMqProcessorBeanPostProcessor(OrderMqProcessorBeanManager processorBeanManager) {
        this.processorBeanManager = processorBeanManager;
    }

    @Nullable
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        if (bean instanceof AbstractOrderMqProcessor) {
            this.processorBeanManager.addSpiBean((AbstractOrderMqProcessor) bean);
        }

        return bean;
    }
}
