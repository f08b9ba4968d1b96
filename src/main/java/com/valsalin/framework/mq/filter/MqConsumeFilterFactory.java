/*
 * Routes message-consumer hooks to a consume filter: each public method asks the injected bean
 * manager for its filters, takes the first one and forwards the call to it. When the manager holds
 * no filters, the check returns -1 and the other hooks do nothing. Any Exception thrown while
 * getting or running the filter is logged and swallowed, so the caller only sees a -1 from the
 * check and nothing from the other hooks. The msgBody argument is never passed on, and the
 * filter's failure hook receives only the message.
 */
package com.valsalin.framework.mq.filter;

import com.valsalin.framework.mq.MqProcessResult;
import com.valsalin.framework.mq.spi.MqConsumeFilterBeanManager;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MqConsumeFilterFactory {

    /**
     * MQ消息消费拦截器管理类
     */
    private final MqConsumeFilterBeanManager consumeFilterBeanManager;

    @Autowired
    public MqConsumeFilterFactory(MqConsumeFilterBeanManager consumeFilterBeanManager) {
        this.consumeFilterBeanManager = consumeFilterBeanManager;
    }

    /**
     * 获取默认消息消费拦截器
     *
     * @return IMqConsumeFilter
     */
    private IMqConsumeFilter getDefaultMqConsumeFilter() {
        if (MapUtils.isEmpty(consumeFilterBeanManager.getAllConsumeFilter())) {
            return null;
        }
        // The manager is queried twice, and "first" follows the iteration order of the returned
        // map, so with several filters registered, which one runs depends on that map's ordering.
        return consumeFilterBeanManager.getAllConsumeFilter().values().stream().findFirst().get();
    }

    /**
     * 消费MQ前检查MQ是否可消费
     *
     * @param messageExt
     * @return -1:不可消费 ，1：可以消费
     */
    public int checkMqCanConsume(MessageExt messageExt, String msgBody) {
        try {
            IMqConsumeFilter consumeFilter = getDefaultMqConsumeFilter();
            // Starts at -1, so an empty manager reports the message as not consumable without
            // calling any filter.
            int checkResult = -1;
            if (consumeFilter != null) {
                if (log.isDebugEnabled()) {
                    log.debug("MqConsumeFilterFactory.checkMqCanConsume Start. Filter=" + consumeFilter);
                }
                checkResult = consumeFilter.checkMqCanConsume(messageExt);
            }

            if (log.isDebugEnabled()) {
                log.debug("MqConsumeFilterFactory.CheckMqCanConsume Result=" + checkResult);
            }
            return checkResult;
        } catch (Exception ex) {
            log.error("MqConsumeFilterFactory.checkMqCanConsume Error", ex);
            // Any failure, including one while getting the filter, yields -1, the same value the
            // filter uses for "cannot consume".
            return -1;
        }
    }

    /**
     * MQ 消费前业务检查
     *
     * @param messageExt
     * @param msgBody
     */
    public void beforeMqConsume(MessageExt messageExt, String msgBody) {
        try {
            IMqConsumeFilter consumeFilter = getDefaultMqConsumeFilter();
            if (consumeFilter != null) {
                if (log.isDebugEnabled()) {
                    log.debug("MqConsumeFilterFactory.beforeMqConsume Start. Filter=" + consumeFilter);
                }
                consumeFilter.beforeMqConsume(messageExt);
            }
        } catch (Exception ex) {
            // A failing before-hook is only logged, so the caller cannot tell that it failed and
            // goes on as usual.
            log.error("MqConsumeFilterFactory.beforeMqConsume Error", ex);
        }
    }

    /**
     * 消费MQ后处理业务
     *
     * @param messageExt
     * @param msgBody
     * @param mqResult
     */
    public void afterMqConsume(MessageExt messageExt, String msgBody, MqProcessResult mqResult) {
        try {
            IMqConsumeFilter consumeFilter = getDefaultMqConsumeFilter();
            if (consumeFilter != null) {
                if (log.isDebugEnabled()) {
                    log.debug("MqConsumeFilterFactory.afterMqConsume Start. Filter=" + consumeFilter);
                }
                consumeFilter.afterMqConsume(messageExt, mqResult);
            }
        } catch (Exception ex) {
            log.error("MqConsumeFilterFactory.afterMqConsume Error", ex);
        }
    }

    /**
     * 消费MQ失败后处理业务
     *
     * @param messageExt
     * @param msgBody
     * @param mqResult
     */
    public void failedMqConsume(MessageExt messageExt, String msgBody, MqProcessResult mqResult) {
        try {
            IMqConsumeFilter consumeFilter = getDefaultMqConsumeFilter();
            if (consumeFilter != null) {
                if (log.isDebugEnabled()) {
                    log.debug("MqConsumeFilterFactory.failedMqConsume Start. Filter=" + consumeFilter);
                }
                // Only the message reaches the filter here; msgBody and mqResult are dropped.
                consumeFilter.failedMqConsume(messageExt);
            }
        } catch (Exception ex) {
            log.error("MqConsumeFilterFactory.failedMqConsume Error", ex);
        }
    }


}
