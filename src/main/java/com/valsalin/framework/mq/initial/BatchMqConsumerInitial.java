/*
 * Builds concurrent RocketMQ push consumers that take messages in batches, for the base class's
 * initialMessageConsumer. createConsumerBean sets up the client with ACL credentials, the name
 * server, the timeout, the thread count and the batch size. It subscribes every topic in the map
 * and registers one dispatching listener that routes each batch to the listener for its topic. The
 * consumer is then started and handed to MqConsumerHelper. Configuration comes from the injected
 * BatchMqConsumerConfig.
 */
package com.valsalin.framework.mq.initial;

import com.valsalin.framework.mq.config.consumer.BatchMqConsumerConfig;
import com.valsalin.framework.mq.config.consumer.MqConsumerConfig;
import com.valsalin.framework.mq.util.MqConsumerHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.remoting.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Title: BatchMqConsumerInitial.java
 * @Description: 批量消费者启动器
 */
@Component
public class BatchMqConsumerInitial extends BaseMqConsumerInitial<DefaultMQPushConsumer, MessageListenerConcurrently> {

    private static final Logger log = LoggerFactory.getLogger(BatchMqConsumerInitial.class);

    private final BatchMqConsumerConfig batchMqConsumerConfig;

    @Autowired
    public BatchMqConsumerInitial(BatchMqConsumerConfig batchMqConsumerConfig) {
        this.batchMqConsumerConfig = batchMqConsumerConfig;
    }

    @Override
    protected DefaultMQPushConsumer createConsumerBean(MqConsumerProperties consumerProperties,
                                                       Map<Subscription, MessageListenerConcurrently> subscriptionMap) throws MQClientException {

        // The consumer uses an ACL hook built from the resolved keys (none when both keys are blank)
        // and average queue allocation.
        // true enables message trace, and null keeps the default trace topic.
        DefaultMQPushConsumer pushConsumer = new DefaultMQPushConsumer(consumerProperties.getGroupId(),
                StringUtils.isBlank(consumerProperties.getAccessKey())
                        && StringUtils.isBlank(consumerProperties.getSecretKey()) ? null
                        : new AclClientRPCHook(new SessionCredentials(consumerProperties.getAccessKey(),
                        consumerProperties.getSecretKey())),
                new AllocateMessageQueueAveragely(), true, null);
        pushConsumer.setNamesrvAddr(consumerProperties.getNameServerAddress());
        // A consumer group with no stored offset begins at the newest messages instead of the
        // backlog.
        pushConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);

        // The configured timeout is passed as is; RocketMQ reads this setting in minutes.
        pushConsumer.setConsumeTimeout(consumerProperties.getConsumeTimeout());
        // Only the maximum thread count is set, so the minimum stays at the client default.
        pushConsumer.setConsumeThreadMax(consumerProperties.getConsumeThreadNums());

        // This value is replaced below by the clamped size, so only the clamped value reaches the
        // client.
        pushConsumer.setConsumeMessageBatchMaxSize(consumerProperties.getConsumeMessageBatchMaxSize());

        if (StringUtils.equalsIgnoreCase("BROADCASTING", consumerProperties.getMessageModel())) {
            pushConsumer.setMessageModel(MessageModel.BROADCASTING);
        }

        // 批量大小限制在 1 ~ 1024 之间
        int batchMaxSize = consumerProperties.getConsumeMessageBatchMaxSize();
        // Example: a configured 2000 becomes 1024, 0 or a negative value becomes 1, and 32 stays
        // 32.
        if (batchMaxSize > 1024) {
            batchMaxSize = 1024;
        }
        if (batchMaxSize <= 0) {
            batchMaxSize = 1;
        }

        pushConsumer.setConsumeMessageBatchMaxSize(batchMaxSize);

        // One listener per topic: if two subscriptions share a topic, the one put last in the
        // map's iteration order wins.
        final Map<String, MessageListenerConcurrently> listenerByTopic = new HashMap<>();
        for (Subscription subscription : subscriptionMap.keySet()) {
            pushConsumer.subscribe(subscription.getTopic(), subscription.getExpression());
            listenerByTopic.put(subscription.getTopic(), subscriptionMap.get(subscription));
        }
        if (!listenerByTopic.isEmpty()) {
            // Each batch is routed by the topic of its first message, so all messages in it are
            // handed to that topic's listener.
            pushConsumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) ->
                    listenerByTopic.get(msgs.get(0).getTopic()).consumeMessage(msgs, context));
        }

        // The consumer is started only after all subscriptions and the listener are registered.
        pushConsumer.start();

        MqConsumerHelper.addConsumer(pushConsumer);

        return pushConsumer;
    }

    @Override
    protected boolean isOrderMqConsume() {
        // Being non-ordered makes the base class pick the concurrent default listener and
        // interceptor and skip the suspend and reconsume settings.
        return false;
    }

    @Override
    protected MqConsumerConfig getCurrentMqConsumerConfig() {
        return this.batchMqConsumerConfig;
    }

    @Override
    protected String getCurrentMqConsumerType() {
        // Label used only in the base class's log line when this consumer type is disabled.
        return "BatchMq";
    }
}
