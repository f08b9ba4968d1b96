/*
 * Builds and starts RocketMQ push consumers that process messages concurrently, one for each
 * consumer properties set passed in by the base initializer. createConsumerBean builds the
 * consumer with or without ACL signing, depending on the keys. It applies connection and tuning
 * settings, subscribes every topic and installs one dispatching listener, all before start. It
 * then hands the started consumer to MqConsumerHelper and returns it. The other overrides supply
 * the injected normal consumer config, a "Normal" type label and the non-ordered flag.
 */
package com.valsalin.framework.mq.initial;

import com.valsalin.framework.mq.config.consumer.MqConsumerConfig;
import com.valsalin.framework.mq.config.consumer.NormalMqConsumerConfig;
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
 * @Description: 普通mq消费
 */
@Component
public class NormalMqConsumerInitial extends BaseMqConsumerInitial<DefaultMQPushConsumer, MessageListenerConcurrently> {
    private static final Logger log = LoggerFactory.getLogger(NormalMqConsumerInitial.class);
    private final NormalMqConsumerConfig normalMqConsumerConfig;

    @Autowired
    public NormalMqConsumerInitial(NormalMqConsumerConfig normalMqConsumerConfig) {
        this.normalMqConsumerConfig = normalMqConsumerConfig;
    }

    @Override
    protected DefaultMQPushConsumer createConsumerBean(MqConsumerProperties consumerProperties, Map<Subscription, MessageListenerConcurrently> subscriptionMap) throws MQClientException {
        DefaultMQPushConsumer pushConsumer = null;
        // The ACL branch is taken when either key is non-empty, so an access key alone still
        // builds an RPC hook with a blank secret.
        if(StringUtils.isEmpty(consumerProperties.getAccessKey()) && StringUtils.isEmpty(consumerProperties.getSecretKey())){
            pushConsumer = new DefaultMQPushConsumer(consumerProperties.getGroupId());
        }else{
            AclClientRPCHook aclClientRPCHook = new AclClientRPCHook(new SessionCredentials(
                    consumerProperties.getAccessKey(),
                    consumerProperties.getSecretKey()));
            // Same group as the plain branch, with queues allocated evenly across consumers,
            // message tracing switched on and the default trace topic (null).
            pushConsumer = new DefaultMQPushConsumer(consumerProperties.getGroupId(), aclClientRPCHook, new AllocateMessageQueueAveragely(), true, null);
        }
        pushConsumer.setNamesrvAddr(consumerProperties.getNameServerAddress());
        // This applies only when the group has no stored offset on the broker; a group that has
        // consumed before resumes from its stored position.
        pushConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);

        pushConsumer.setConsumeTimeout(consumerProperties.getConsumeTimeout());
        pushConsumer.setConsumeThreadMax(consumerProperties.getConsumeThreadNums());
        // The instance id serves as both client instance name and namespace, so the group and
        // topics are resolved inside that namespace.
        if(StringUtils.isNotEmpty(consumerProperties.getMqInstanceId())) {
            pushConsumer.setInstanceName(consumerProperties.getMqInstanceId());
            pushConsumer.setNamespaceV2(consumerProperties.getMqInstanceId());
        }
        // The match ignores case; any other value, including null, keeps the client's default
        // clustering model.
        if(StringUtils.equalsIgnoreCase("BROADCASTING", consumerProperties.getMessageModel())){
            pushConsumer.setMessageModel(MessageModel.BROADCASTING);
        }
        // The batch size is clamped into 1..1024: 2000 becomes 1024, 0 or -3 becomes 1, and 32
        // stays 32.
        int batchMaxSize = consumerProperties.getConsumeMessageBatchMaxSize();
        if(batchMaxSize > 1024) {
            batchMaxSize = 1024;
        }
        if(batchMaxSize <= 0) {
            batchMaxSize = 1;
        }
        pushConsumer.setConsumeMessageBatchMaxSize(batchMaxSize);

        // A consumer holds only one listener, so the per-topic listeners are kept here and looked
        // up by topic. A topic that appears in two subscriptions keeps the listener put last.
        final Map<String, MessageListenerConcurrently> listenerByTopic = new HashMap<>();
        for (Subscription subscription : subscriptionMap.keySet()) {
            pushConsumer.subscribe(subscription.getTopic(), subscription.getExpression());
            listenerByTopic.put(subscription.getTopic(), subscriptionMap.get(subscription));
        }
        if (!listenerByTopic.isEmpty()) {
            // A pushed batch comes from a single message queue, so the first message's topic
            // selects the listener for the whole batch, and its status is returned unchanged.
            pushConsumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) ->
                    listenerByTopic.get(msgs.get(0).getTopic()).consumeMessage(msgs, context));
        }
        // Start must come after subscribe and listener registration, because the client reads both
        // when it starts.
        pushConsumer.start();

        MqConsumerHelper.addConsumer(pushConsumer);

        return pushConsumer;
    }

    @Override
    protected boolean isOrderMqConsume() {
        return false;
    }

    @Override
    protected MqConsumerConfig getCurrentMqConsumerConfig() {
        return this.normalMqConsumerConfig;
    }

    @Override
    protected String getCurrentMqConsumerType() {
        return "Normal";
    }

}
