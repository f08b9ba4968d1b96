/*
 * Hooks into Spring bean creation so that each fully initialized bean whose class carries
 * SmsChannelType and implements ISmsClient is registered with SmsChannelManager under the
 * annotation's code.
 */
package com.valsalin.framework.sms;

import lombok.AllArgsConstructor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class SmsClientBeanPostProcessor implements BeanPostProcessor {

    private final SmsChannelManager smsChannelManager;

    @Nullable
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        SmsChannelType smsChannelType = bean.getClass().getAnnotation(SmsChannelType.class);
        // Both checks are required, so annotated non-clients and unannotated clients are skipped.
        // The bean is always returned unchanged.
        if(smsChannelType != null && bean instanceof ISmsClient){
            ISmsClient smsClient = (ISmsClient) bean;
            smsChannelManager.addSmsClient(smsChannelType.code(),smsClient);
        }
        return bean;
    }

}
