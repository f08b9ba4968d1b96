/*
 * Consumes RocketMQ message batches concurrently, passing each deserialized body with its topic,
 * key and tag to the injected processor factory. Messages run in list order, and the first failed
 * result or exception ends the batch. The batch still returns success, but progress is marked
 * through the ack index so only the failed message and those after it are consumed again.
 */
package com.valsalin.framework.mq.listener;

import com.valsalin.framework.mq.MqProcessResult;
import com.valsalin.framework.mq.MqProcessorFactory;
import com.valsalin.framework.mq.exception.ProcessMqException;
import com.valsalin.framework.mq.util.MsgConvertUtil;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DefaultMqBatchConsumerListener
 *
 */
public class DefaultMqBatchConsumerListener implements MessageListenerConcurrently {

    private static final Logger log = LoggerFactory.getLogger(DefaultMqBatchConsumerListener.class);

    /**
     * Filled by Spring field injection, so the listener must be a Spring-managed bean before
     * messages arrive.
     */
    @Autowired
    private MqProcessorFactory processorFactory;

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> list,
                                                    ConsumeConcurrentlyContext consumeConcurrentlyContext) {

        boolean hasError = false;
        // Raised only after a message succeeds, so at a failure it holds the failed message's
        // position.
        int index = 0;

        for (MessageExt message : list) {

            String messageTopic = message.getTopic();
            String messageKey = message.getKeys();
            String messageTag = message.getTags();
            try {
                //从MQ中获取消息
                String messageBody = MsgConvertUtil.objectDeserialize(message.getBody()).toString();
                //消费消息
                MqProcessResult mqProcessResult = this.processorFactory.startProcess(messageTopic, messageKey, messageBody, messageTag);
                //如果不成功，记录日志并稍后重新消费
                if (mqProcessResult == null || !mqProcessResult.isSuccess()) {

                    String procResultMsg = mqProcessResult == null ? "" : mqProcessResult.getMessage();

                    log.error("DefaultMqBatchConsumerListener.Consume Error, Resume MQ. ResultMessage={};Topic={};Body={};Key={};Tag={}",
                            procResultMsg, messageTopic, messageBody, messageKey, messageTag);
                    //标记消费失败
                    hasError = true;
                }
            } catch (ProcessMqException pe) {
                pe.printStackTrace();
                log.error("DefaultMqBatchConsumerListener.consume.Error. ProcessMqException", pe);
                hasError = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("DefaultMqBatchConsumerListener.consume.Error", ex);
                hasError = true;
            }
            if (hasError) {
                // Messages up to the ack index count as consumed and the rest as failed. For
                // example, five messages failing at position 2 give ack index 1, so 0 and 1 are
                // done and 2 to 4 return; failing at 0 gives -1 and the whole batch returns.
                consumeConcurrentlyContext.setAckIndex(index - 1);
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
            index++;
        }
        // Reached when every message succeeded or the list was empty.
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }
}
