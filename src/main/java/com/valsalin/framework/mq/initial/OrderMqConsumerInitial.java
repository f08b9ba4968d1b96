/*
 * Builds and starts RocketMQ push consumers whose listeners consume each queue in order, one for
 * each consumer properties set passed in by the base initializer. createConsumerBean builds the
 * consumer with or without ACL signing, applies connection and batch settings, and subscribes each
 * topic. It installs one dispatching listener before start, then hands the started consumer to
 * MqConsumerHelper. The other overrides supply the injected ordered-consumer config, an "OrderMq"
 * label and the ordered flag.
 */
package com.valsalin.framework.mq.initial;

import com.valsalin.framework.mq.config.consumer.MqConsumerConfig;
import com.valsalin.framework.mq.config.consumer.OrderMqConsumerConfig;
import com.valsalin.framework.mq.util.MqConsumerHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: 有序mq消费
 */
@Configuration
public class OrderMqConsumerInitial extends BaseMqConsumerInitial<DefaultMQPushConsumer, MessageListenerOrderly> {
    private static final Logger log = LoggerFactory.getLogger(OrderMqConsumerInitial.class);
    private final OrderMqConsumerConfig orderMqConsumerConfig;

    @Autowired
    public OrderMqConsumerInitial(OrderMqConsumerConfig orderMqConsumerConfig) {
        this.orderMqConsumerConfig = orderMqConsumerConfig;
    }

    @Override
    protected DefaultMQPushConsumer createConsumerBean(MqConsumerProperties consumerProperties, Map<Subscription, MessageListenerOrderly> subscriptionMap) throws MQClientException {
        DefaultMQPushConsumer pushConsumer = null;
        // No authentication is used only when both keys are empty; a single key still leads to the
        // ACL branch.
        if(StringUtils.isEmpty(consumerProperties.getAccessKey()) && StringUtils.isEmpty(consumerProperties.getSecretKey())){
            pushConsumer = new DefaultMQPushConsumer(consumerProperties.getGroupId());
        }else{
            AclClientRPCHook aclClientRPCHook = new AclClientRPCHook(new SessionCredentials(
                    consumerProperties.getAccessKey(),
                    consumerProperties.getSecretKey()));
            // Queues are allocated evenly across consumers, message tracing is on and the default
            // trace topic (null) is used.
            pushConsumer = new DefaultMQPushConsumer(consumerProperties.getGroupId(), aclClientRPCHook, new AllocateMessageQueueAveragely(), true, null);
        }
        pushConsumer.setNamesrvAddr(consumerProperties.getNameServerAddress());
        pushConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);

        pushConsumer.setConsumeTimeout(consumerProperties.getConsumeTimeout());
        pushConsumer.setConsumeThreadMax(consumerProperties.getConsumeThreadNums());
        // The namespace and instance name both come from the instance id; without one, the group
        // and topics are used without a namespace.
        if(StringUtils.isNotEmpty(consumerProperties.getMqInstanceId())) {
            pushConsumer.setInstanceName(consumerProperties.getMqInstanceId());
            pushConsumer.setNamespaceV2(consumerProperties.getMqInstanceId());
        }

        // No message model is set here, so the client default (clustering) applies. The batch size
        // is clamped into 1..1024: 5000 gives 1024 and 0 gives 1.
        int batchMaxSize = consumerProperties.getConsumeMessageBatchMaxSize();
        if(batchMaxSize > 1024) {
            batchMaxSize = 1024;
        }
        if(batchMaxSize <= 0) {
            batchMaxSize = 1;
        }
        pushConsumer.setConsumeMessageBatchMaxSize(batchMaxSize);
        // The consumer holds one listener, so the per-topic orderly listeners are looked up here
        // by topic. A repeated topic keeps the listener put last.
        final Map<String, MessageListenerOrderly> listenerByTopic = new HashMap<>();
        for (Subscription subscription : subscriptionMap.keySet()) {
            pushConsumer.subscribe(subscription.getTopic(), subscription.getExpression());
            listenerByTopic.put(subscription.getTopic(), subscriptionMap.get(subscription));
        }
        if (!listenerByTopic.isEmpty()) {
            // An orderly batch is drawn from a single queue, so the first message's topic
            // identifies the listener for every message in it, and its ConsumeOrderlyStatus is
            // returned unchanged.
            pushConsumer.registerMessageListener((MessageListenerOrderly) (msgs, context) ->
                    listenerByTopic.get(msgs.get(0).getTopic()).consumeMessage(msgs, context));
        }
        // Subscriptions and the listener must already be in place, because start reads them.
        pushConsumer.start();
        MqConsumerHelper.addConsumer(pushConsumer);
        return pushConsumer;
    }

    @Override
    protected boolean isOrderMqConsume() {
        return true;
    }

    @Override
    protected MqConsumerConfig getCurrentMqConsumerConfig() {
        return this.orderMqConsumerConfig;
    }

    @Override
    protected String getCurrentMqConsumerType() {
        return "OrderMq";
    }

}
