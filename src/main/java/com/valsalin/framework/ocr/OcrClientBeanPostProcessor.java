/*
 * Registers with the OCR client manager each initialized bean that both carries
 * ValsaLinOcrClientType and implements IOcrClient. The key is the annotation's code, and the bean
 * itself is left unchanged.
 */
package com.valsalin.framework.ocr;

import lombok.AllArgsConstructor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * 注册带有OCR客户端类型注解的客户端
 */
@AllArgsConstructor
@Component
public class OcrClientBeanPostProcessor implements BeanPostProcessor {

    private final ValsaLinOcrClientManager ocrClientManager;


    @Nullable
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // ValsaLinOcrClientType is not @Inherited, so only a bean whose runtime class itself
        // carries it is registered.
        ValsaLinOcrClientType ocrClientType = bean.getClass().getAnnotation(ValsaLinOcrClientType.class);
        // Both checks are needed. An annotated bean that is not a client is ignored, and the
        // instanceof test guarantees the cast below succeeds.
        if (null != ocrClientType && bean instanceof IOcrClient) {
            ocrClientManager.addOcrClient(ocrClientType.code(), (IOcrClient) bean);
        }
        // The same instance is returned, so registration neither wraps nor replaces the bean.
        return bean;
    }
}
