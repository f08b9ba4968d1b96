package com.valsalin.framework.mq.filter;

import com.valsalin.framework.mq.MqProcessResult;

import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.context.ApplicationContext;

/**
 * Hooks around message consumption. MqConsumeFilterFactory calls a single registered filter and
 * catches whatever these methods throw, so the exceptions never reach the factory's callers.
 */
public interface IMqConsumeFilter {

    /**
     * MQ消费前检查MQ是否可消费
     *
     * @param messageExt
     * @return -1:不可消费 ，1：可以消费
     */
    int checkMqCanConsume(MessageExt messageExt);

    /**
     * MQ消费前做业务检查
     *
     * @param messageExt
     */
    void beforeMqConsume(MessageExt messageExt);

    /**
     * MQ消费后做业务处理
     *
     * @param messageExt
     * @param mqProcessResult
     */
    void afterMqConsume(MessageExt messageExt, MqProcessResult mqProcessResult);

    /**
     * 消费MQ时出异常回调的方法调用
     *
     * @param messageExt
     */
    void failedMqConsume(MessageExt messageExt);

    /**
     * 初始化消息消费拦截器
     *
     * @param applicationContext
     */
    void initialMqConsumeFilter(ApplicationContext applicationContext);
}
