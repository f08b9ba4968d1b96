/*
 * Registers each bean that carries the BizOperatorSelector annotation and implements
 * IBusinessOperatorSelector with the selector manager as Spring finishes initialising it. The
 * annotation's name is used as the key.
 */
package com.valsalin.framework.business.spi;

import com.valsalin.framework.business.service.BizOperatorSelectorBeanManager;
import com.valsalin.framework.business.spi.operator.IBusinessOperatorSelector;
import com.valsalin.framework.business.spi.operator.annotation.BizOperatorSelector;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class BizServiceBeanPostProcessor implements BeanPostProcessor {

    private final BizOperatorSelectorBeanManager operatorSelectorBeanManager;

    @Autowired
    public BizServiceBeanPostProcessor(BizOperatorSelectorBeanManager operatorSelectorBeanManager) {
        this.operatorSelectorBeanManager = operatorSelectorBeanManager;
    }

    @Nullable
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // 判断Bean是否存在“BizOperatorSelector”注解且实现了IBusinessOperatorSelector
        BizOperatorSelector userSelector = bean.getClass().getAnnotation(BizOperatorSelector.class);
        // Both conditions are required: an annotated bean that does not implement the interface is
        // skipped, and so is an implementing bean without the annotation. The annotation is read
        // from the bean's runtime class, and it is not marked inherited, so a subclass of an
        // annotated class is not registered.
        if (userSelector != null && bean instanceof IBusinessOperatorSelector) {
            operatorSelectorBeanManager.addSpiBean(userSelector.name(), (IBusinessOperatorSelector)bean);
        }
        // The bean is returned unchanged, so registration has no effect on what the container
        // injects elsewhere.
        return bean;
    }
}
