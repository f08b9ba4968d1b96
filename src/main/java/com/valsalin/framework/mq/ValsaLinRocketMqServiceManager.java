/*
 * Registry of message-queue backends filled during Spring start-up: as a BeanPostProcessor it
 * inspects each initialized bean and stores, under the annotation's code, those whose class
 * carries ValsaLinRocketMqType and implements IValsaLinRocketMqService. getCurrentRocketMqService
 * then compares the configured rocketMqType with the stored codes, ignoring case, and falls back
 * to the injected Aliyun implementation when none matches.
 */
package com.valsalin.framework.mq;

import com.valsalin.framework.mq.config.RocketMqServiceConfig;
import com.valsalin.framework.mq.impl.aliyun.AliyunRocketMqServiceImpl;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * Collects every annotated IValsaLinRocketMqService bean during context start-up and hands out the
 * one matching the configured type.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class ValsaLinRocketMqServiceManager implements BeanPostProcessor {

    /**
     * Initialized inline, so Lombok leaves it out of the constructor; keys keep the code's
     * original case.
     */
    private final Map<String, IValsaLinRocketMqService> mqServiceMap = new HashMap<>();

    private final RocketMqServiceConfig rocketMqServiceConfig;
    private final AliyunRocketMqServiceImpl defaultRocketMqService;

    public void addRocketMqService(String name, IValsaLinRocketMqService rocketMqService) {
        // A repeated code throws here, and since this runs during bean post-processing it stops
        // the context from starting.
        if (mqServiceMap.containsKey(name)) {
            throw new RuntimeException("RocketMqService.Bean.Exist.Name=" + name);
        }

        mqServiceMap.put(name, rocketMqService);
        if (log.isInfoEnabled()) {
            log.info("ValsaLinRocketMqServiceManager.AddRocketMqService.Name={},Class={}", name, rocketMqService.getClass());
        }
    }

    public IValsaLinRocketMqService getCurrentRocketMqService() {
        for (String code : mqServiceMap.keySet()) {
            // A null rocketMqType never equals a code, so an unset type falls through to the
            // default.
            if (StringUtils.equalsIgnoreCase(code, rocketMqServiceConfig.getRocketMqType())) {
                return mqServiceMap.get(code);
            }
        }
        return defaultRocketMqService;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, @NotNull String beanName) throws BeansException {
        // Beans without the annotation, or annotated beans not implementing the interface, are
        // returned untouched.
        ValsaLinRocketMqType rocketMqType = bean.getClass().getAnnotation(ValsaLinRocketMqType.class);
        if (rocketMqType != null) {
            if (bean instanceof IValsaLinRocketMqService) {
                addRocketMqService(rocketMqType.code(), (IValsaLinRocketMqService) bean);
            }
        }
        return bean;
    }
}
