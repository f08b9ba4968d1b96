/*
 * Runs after each Spring bean is initialized and registers beans whose class carries
 * BizLogFieldValueParser or BizLogIdGenerator and implements the matching interface. Each is
 * stored in the matching bean manager under the annotation's name. A single bean can be registered
 * in both, and the bean itself is returned unchanged.
 */
package com.valsalin.framework.bizlog.service;

import com.valsalin.framework.bizlog.spi.annotation.BizLogFieldValueParser;
import com.valsalin.framework.bizlog.spi.annotation.BizLogIdGenerator;
import com.valsalin.framework.bizlog.spi.generator.IBizLogIdGenerator;
import com.valsalin.framework.bizlog.spi.parser.IBizLogFieldValueParser;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * 注册带注解的日志字段值解析器与日志ID生成器
 */
@Component
public class BizLogBeanPostProcessor implements BeanPostProcessor {

    private final BizLogFieldValueParserBeanManager bizLogFieldValueParserBeanManager;
    private final BizLogIdGeneratorBeanManager idGeneratorBeanManager;

    @Autowired
    public BizLogBeanPostProcessor(BizLogFieldValueParserBeanManager bizLogFieldValueParserBeanManager, BizLogIdGeneratorBeanManager idGeneratorBeanManager) {
        this.bizLogFieldValueParserBeanManager = bizLogFieldValueParserBeanManager;
        this.idGeneratorBeanManager = idGeneratorBeanManager;
    }

    @Nullable
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The annotation is read from the bean's runtime class. A bean with the annotation that
        // does not implement the matching interface is skipped without error.
        BizLogFieldValueParser bizLogFieldValueParser = bean.getClass().getAnnotation(BizLogFieldValueParser.class);
        if (bizLogFieldValueParser != null && bean instanceof IBizLogFieldValueParser) {
            // If the name is already registered, addSpiBean throws SpiBeanDuplicateException,
            // which fails the creation of this bean.
            bizLogFieldValueParserBeanManager.addSpiBean(bizLogFieldValueParser.name(), (IBizLogFieldValueParser) bean);
        }
        BizLogIdGenerator logIdGenerator = bean.getClass().getAnnotation(BizLogIdGenerator.class);
        if (logIdGenerator != null && bean instanceof IBizLogIdGenerator) {
            idGeneratorBeanManager.addSpiBean(logIdGenerator.name(), (IBizLogIdGenerator) bean);
        }
        return bean;
    }
}
