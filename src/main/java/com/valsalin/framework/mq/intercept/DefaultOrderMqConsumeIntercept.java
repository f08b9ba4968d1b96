/*
 * Order-mode variant of the interceptor: its batch path returns ConsumeOrderlyStatus values
 * instead of concurrent ones.
 */
package com.valsalin.framework.mq.intercept;

import lombok.extern.slf4j.Slf4j;

/**
 * 默认mq拦截器，顺序消费模式
 *
 */
@Slf4j
public class DefaultOrderMqConsumeIntercept extends DefaultMqConsumeIntercept {

    /**
     * 是否顺序消息
     */
    @Override
    public boolean isOrderMqTopic() {
        return true;
    }
}
