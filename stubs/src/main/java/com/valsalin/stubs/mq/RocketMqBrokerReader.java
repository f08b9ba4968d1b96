// Part of the stand-ins for the cloud RocketMQ management APIs (Aliyun ONS, Tencent TDMQ): reads messages, traces,
// dead letters and consumer groups from the in-process broker stand-in, and re-sends messages to it.
package com.valsalin.stubs.mq;

import jakarta.annotation.PreDestroy;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.trace.TraceContext;
import org.apache.rocketmq.client.trace.TraceDataEncoder;
import org.apache.rocketmq.client.trace.TraceType;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.apache.rocketmq.remoting.protocol.body.ConsumerConnection;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.springframework.stereotype.Component;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Broker-backed state of the management stand-ins: nothing is kept here besides the clients.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class RocketMqBrokerReader {

    private final RocketMqBrokerStub brokerStub;

    private DefaultMQProducer producer;
    private DefaultMQPullConsumer pullConsumer;

    /** One consume of a message, paired from the SubBefore/SubAfter trace records of one request. */
    public record ConsumeTrace(String group, String clientHost, long subTime, int costTime, boolean success) {
    }

    /** The publish record (may be null) and the consumes of one message. */
    public record MessageTrace(TraceContext pub, List<ConsumeTrace> consumes) {
    }

    private DefaultMQAdminExt admin() {
        return brokerStub.getAdminExt();
    }

    /** The message with this id (UNIQ_KEY) in the topic, or in a dead-letter topic whose RETRY_TOPIC is the topic; null if none. */
    public MessageExt findMessage(String topic, String msgId) {
        MessageExt message = viewMessage(topic, msgId);
        if (message == null) {
            for (String dlqTopic : dlqTopics()) {
                MessageExt dead = viewMessage(dlqTopic, msgId);
                if (dead != null && (dlqTopic.equals(topic) || Objects.equals(topic, dead.getProperty(MessageConst.PROPERTY_RETRY_TOPIC)))) {
                    return dead;
                }
            }
        }
        return message;
    }

    private MessageExt viewMessage(String topic, String msgId) {
        try {
            MessageExt message = admin().viewMessage(topic, msgId);
            return message != null && topic.equals(message.getTopic()) ? message : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Messages of the topic carrying this key, stored in [begin, end]. */
    public List<MessageExt> findByKey(String topic, String key, long begin, long end) {
        try {
            return admin().queryMessage(topic, key, 64, begin, end).getMessageList();
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /** Publish and consume trace records of a message, from the trace topic. */
    public MessageTrace trace(String msgId) {
        List<TraceContext> contexts = new ArrayList<>();
        for (MessageExt traceMessage : findByKey(TopicValidator.RMQ_SYS_TRACE_TOPIC, msgId, 0, Long.MAX_VALUE)) {
            for (TraceContext context : TraceDataEncoder.decoderFromTraceDataString(new String(traceMessage.getBody(), StandardCharsets.UTF_8))) {
                if (context.getTraceBeans() != null && context.getTraceBeans().stream().anyMatch(b -> msgId.equals(b.getMsgId()))) {
                    contexts.add(context);
                }
            }
        }
        TraceContext pub = contexts.stream().filter(c -> c.getTraceType() == TraceType.Pub).findFirst().orElse(null);
        Map<String, TraceContext> before = new LinkedHashMap<>();
        contexts.stream().filter(c -> c.getTraceType() == TraceType.SubBefore).forEach(c -> before.putIfAbsent(c.getRequestId(), c));
        List<ConsumeTrace> consumes = new ArrayList<>();
        for (TraceContext after : contexts) {
            TraceContext start = after.getTraceType() == TraceType.SubAfter ? before.get(after.getRequestId()) : null;
            if (start != null) {
                consumes.add(new ConsumeTrace(start.getGroupName(), consumerHost(start.getGroupName()), start.getTimeStamp(),
                        after.getCostTime(), after.isSuccess()));
                before.remove(after.getRequestId());
            }
        }
        consumes.sort(Comparator.comparingLong(ConsumeTrace::subTime));
        return new MessageTrace(pub, consumes);
    }

    /** Address of a connected consumer of the group (the trace records name none), else the loopback address. */
    private String consumerHost(String group) {
        ConsumerConnection connection = consumerConnection(group);
        return connection == null ? "127.0.0.1" : connection.getConnectionSet().iterator().next().getClientAddr();
    }

    /** The group's connections and subscriptions, or null when no consumer of it is online. */
    public ConsumerConnection consumerConnection(String group) {
        try {
            ConsumerConnection connection = admin().examineConsumerConnectionInfo(group);
            return connection.getConnectionSet().isEmpty() ? null : connection;
        } catch (Exception ex) {
            return null;
        }
    }

    /** The broker's dead-letter topics. */
    public List<String> dlqTopics() {
        try {
            return admin().fetchAllTopicList().getTopicList().stream().filter(t -> t.startsWith(MixAll.DLQ_GROUP_TOPIC_PREFIX)).sorted().toList();
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /** All messages of a (dead-letter) topic stored in [begin, end], oldest first. */
    public synchronized List<MessageExt> readTopic(String topic, long begin, long end) {
        List<MessageExt> messages = new ArrayList<>();
        try {
            if (pullConsumer == null) {
                pullConsumer = new DefaultMQPullConsumer("VALSALIN_STUB_DLQ_READER");
                pullConsumer.setNamesrvAddr(brokerStub.getNamesrvAddress());
                pullConsumer.setInstanceName("valsalin-stub-dlq-reader");
                pullConsumer.start();
            }
            for (MessageQueue queue : pullConsumer.fetchSubscribeMessageQueues(topic)) {
                long offset = pullConsumer.minOffset(queue);
                long max = pullConsumer.maxOffset(queue);
                while (offset < max) {
                    PullResult result = pullConsumer.pull(queue, "*", offset, 32);
                    if (result.getPullStatus() != PullStatus.FOUND) {
                        break;
                    }
                    messages.addAll(result.getMsgFoundList());
                    offset = result.getNextBeginOffset();
                }
            }
        } catch (Exception ex) {
            log.warn("RocketMQ stand-in: reading {} failed: {}", topic, ex.getMessage());
        }
        messages.removeIf(m -> m.getStoreTimestamp() < begin || m.getStoreTimestamp() > end);
        messages.sort(Comparator.comparingLong(MessageExt::getStoreTimestamp));
        return messages;
    }

    /** Sends body, keys and tags to the topic; returns the new message id. */
    public synchronized String send(String topic, byte[] body, String keys, String tags) throws Exception {
        if (producer == null) {
            producer = new DefaultMQProducer("VALSALIN_STUB_RESEND");
            producer.setNamesrvAddr(brokerStub.getNamesrvAddress());
            producer.setInstanceName("valsalin-stub-resend");
            producer.start();
        }
        Message message = new Message(topic, tags, body);
        if (keys != null && !keys.isEmpty()) {
            message.setKeys(keys);
        }
        SendResult result = producer.send(message);
        return result.getMsgId();
    }

    @PreDestroy
    public void stop() {
        if (producer != null) {
            producer.shutdown();
        }
        if (pullConsumer != null) {
            pullConsumer.shutdown();
        }
    }
}
