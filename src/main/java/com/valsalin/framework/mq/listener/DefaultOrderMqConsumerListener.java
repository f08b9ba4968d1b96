/*
 * Consumes RocketMQ messages in queue order, handing each deserialized body, topic, key, tag and
 * the message's queue id to the ordered processor factory. Unlike the concurrent listeners, a
 * failure does not stop the loop: every message in the list is processed. One failure anywhere
 * makes the whole call report a suspend status, so RocketMQ pauses the queue and offers the list
 * again.
 */
package com.valsalin.framework.mq.listener;

import com.valsalin.framework.mq.MqProcessResult;
import com.valsalin.framework.mq.OrderMqProcessorFactory;
import com.valsalin.framework.mq.exception.ProcessMqException;
import com.valsalin.framework.mq.util.MsgConvertUtil;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DefaultOrderMqConsumerListener
 *
 */
public class DefaultOrderMqConsumerListener implements MessageListenerOrderly {

    private static final Logger log = LoggerFactory.getLogger(DefaultOrderMqConsumerListener.class);

    @Autowired
    private OrderMqProcessorFactory processorFactory;


    @Override
    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> list, ConsumeOrderlyContext consumeOrderlyContext) {
        // Stays true once set, since later successes in the list do not clear it.
        boolean hasError = false;
        for (MessageExt message : list) {
            String messageTopic = message.getTopic();
            String messageKey = message.getKeys();
            String messageTag = message.getTags();
            // The queue id becomes the sharding key as a decimal string, for example queue 3 gives
            // "3", so all messages from one queue share a key.
            try {
                //从MQ中获取消息
                String messageBody = MsgConvertUtil.objectDeserialize(message.getBody()).toString();
                //以队列ID作为分片键
                String shardingKey = String.valueOf(message.getQueueId());
                //消费消息
                MqProcessResult mqProcessResult = this.processorFactory.startProcess(messageTopic, messageKey, messageBody, messageTag, shardingKey);
                //如果不成功，记录日志并暂停当前队列稍后重试
                if (mqProcessResult == null || !mqProcessResult.isSuccess()) {
                    String procResultMsg = mqProcessResult == null ? "" : mqProcessResult.getMessage();
                    log.error("DefaultMqMessageConsumerListener.Consume Error, Resume MQ. ResultMessage={};Topic={};Body={};Key={};Tag={}",
                            procResultMsg, messageTopic, messageBody, messageKey, messageTag);
                    //标记消费失败
                    hasError = true;
                }
            } catch (ProcessMqException pe) {
                log.error("DefaultOrderMqConsumerListener.consume Error. ProcessMqException", pe);
                hasError = true;
            } catch (Exception ex) {
                log.error("DefaultOrderMqConsumerListener.consume Error", ex);
                hasError = true;
            }
        }

        // On a suspend, the whole list is consumed again after the pause, so messages that already
        // succeeded in it reach their processor a second time.
        return hasError ? ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT : ConsumeOrderlyStatus.SUCCESS;
    }


}
