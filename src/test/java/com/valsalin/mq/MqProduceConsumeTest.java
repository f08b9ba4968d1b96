/*
 * Drives the producer helpers and the batch consumer from send to processor. The first test sends
 * normal, async, delayed and ordered messages, then waits on the RECEIVED map in MqTestProcessors
 * for each key. The second test sends to the batch topic through a raw producer and waits for the
 * Redis consumed mark. It then calls the batch group's registered listener directly with
 * hand-built MessageExt lists, to check duplicate filtering and partial acknowledgement. Redis
 * filter keys are built as "valsalin:mq:consume:filter:" + topic + ":" + message id + ":" + key,
 * and they hold "1" once a message is processed.
 */
package com.valsalin.mq;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.mq.exception.SendMqException;
import com.valsalin.framework.mq.initial.NormalMqProducerInitial;
import com.valsalin.framework.mq.util.MqProducerHelper;
import com.valsalin.framework.mq.util.MsgConvertUtil;
import com.valsalin.framework.mq.util.OrderMqProducerHelper;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.mq.util.MqConsumerHelper;
import com.valsalin.stubs.mq.RocketMqBrokerStub;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static com.valsalin.mq.MqTestProcessors.*;
import static org.junit.jupiter.api.Assertions.*;

class MqProduceConsumeTest extends BaseTest {

    @Autowired
    private MqProducerHelper mqProducerHelper;
    @Autowired
    private OrderMqProducerHelper orderMqProducerHelper;
    @Autowired
    private NormalMqProducerInitial normalMqProducerInitial;
    @Autowired
    private RocketMqBrokerStub brokerStub;

    /**
     * Used both to find the registered listener and to read the group's consume lag from the
     * broker stub.
     */
    private static final String BATCH_GROUP = "GID_VALSALIN_BATCH";

    /** 018-a: normal, async, delayed and ordered sends from the configured producers reach the host's processors. */
    @Test
    void job018a_normalAsyncDelayedAndOrderedSends() throws Exception {
        String run = UUID.randomUUID().toString();
        JSONObject body = new JSONObject().fluentPut("run", run);

        String msgId = mqProducerHelper.sendMessage(body, NORMAL_TOPIC, TAG, "normal-" + run);
        assertFalse(msgId.isEmpty());
        // The async send returns the key it was given, not a broker message id, so it can be
        // checked right away.
        assertEquals("async-" + run, mqProducerHelper.sendMessageAsync(body, NORMAL_TOPIC, TAG, "async-" + run));
        // The timestamp is taken before the delayed send, so the later gap check measures from the
        // moment of sending.
        long delayedAt = System.currentTimeMillis();
        // Requests a 2500 ms delay; the later check only demands at least 1000 ms between send and
        // arrival.
        assertFalse(mqProducerHelper.sendDelayMessage(body, NORMAL_TOPIC, TAG, "delay-" + run, 2500L).isEmpty());
        // In the overload with a leading name and no key, the name "unknown" must raise
        // SendMqException.
        assertThrows(SendMqException.class, () -> mqProducerHelper.sendDelayMessage("unknown", body, NORMAL_TOPIC, TAG, 2500L));
        // All three sends share one key and one sharding key, and the test expects them to arrive
        // in send order, seq 1 to 3.
        for (int seq = 1; seq <= 3; seq++) {
            orderMqProducerHelper.sendOrderShardMsg(new JSONObject().fluentPut("seq", seq), ORDER_TOPIC, TAG, "order-" + run, "shard-neg");
        }
        // the overloads without a sharding key send too
        assertFalse(orderMqProducerHelper.sendOrderMessage(body, ORDER_TOPIC, TAG, "order-all-" + run).isEmpty());
        // A List body rather than a JSONObject, which checks that other serializable bodies go
        // through too.
        assertFalse(orderMqProducerHelper.sendOrderShardMsg(List.of(1, 2), ORDER_TOPIC, TAG, "order-text-" + run, "s").isEmpty());

        // All waits come after all sends, so the delivery times overlap instead of adding up.
        awaitReceived("normal-" + run, 1);
        assertEquals(body.toString(), received("normal-" + run).get(0).body());
        awaitReceived("async-" + run, 1);
        awaitReceived("order-all-" + run, 1);
        awaitReceived("order-" + run, 3);
        // Bodies are compared in arrival order, which is the order record() appended them to the
        // key's list.
        assertEquals(List.of("{\"seq\":1}", "{\"seq\":2}", "{\"seq\":3}"), received("order-" + run).stream().map(Received::body).toList());
        awaitReceived("delay-" + run, 1);
        // at() is the processor's arrival time, so a difference under 1000 ms means the delay was
        // not applied.
        assertTrue(received("delay-" + run).get(0).at() - delayedAt >= 1000, "delayed message came too early");
    }

    /**
     * 018-b: the batch consumer hands messages to the processor and filters a message already consumed (Redis mark);
     * in a list mixing a consumed and a new message only the new one reaches the processor.
     */
    @Test
    void job018b_batchConsumerFiltersDuplicates() throws Exception {
        String run = UUID.randomUUID().toString();
        // The raw producer is used instead of the helper so that the very same Message object can
        // be sent twice.
        DefaultMQProducer producer = normalMqProducerInitial.getMqProducer("default");
        Message first = new Message(BATCH_TOPIC, TAG, "first-" + run, MsgConvertUtil.objectSerialize(new JSONObject().fluentPut("m", 1)));
        String msgId = producer.send(first).getMsgId();
        awaitReceived("first-" + run, 1);
        // The mark's key uses the broker-assigned id of the first send, so the duplicate below
        // maps to the same key.
        String filterKey = "valsalin:mq:consume:filter:" + BATCH_TOPIC + ":" + msgId + ":first-" + run;
        // The mark is written after processing, so it is polled for up to 5 s instead of read
        // once.
        await("consumed mark", Duration.ofSeconds(5), () -> "1".equals(RedisHelper.getRedisTemplate().opsForValue().get(filterKey)));

        // the same message (same id) once more: delivered, not processed
        producer.send(first);
        // Waits until the broker stub reports zero lag for the group, so the duplicate delivery
        // has really been consumed before its absence from the record is checked; stats errors
        // count as not caught up yet.
        await("batch group caught up", Duration.ofSeconds(15), () -> {
            try {
                return brokerStub.getAdminExt().examineConsumeStats(BATCH_GROUP).computeTotalDiff() == 0;
            } catch (Exception ex) {
                return false;
            }
        });
        // a list holding the consumed message and a new one, handed to the consumer's listener as the client does
        MessageListenerConcurrently listener = (MessageListenerConcurrently) MqConsumerHelper.getAllConsumers().stream()
                .map(c -> (DefaultMQPushConsumer) c).filter(c -> BATCH_GROUP.equals(c.getConsumerGroup())).findFirst().orElseThrow()
                .getMessageListener();
        // The duplicate reuses the first message's id and key, so it maps to the existing filter
        // key and must be skipped.
        MessageExt duplicate = messageExt(msgId, "first-" + run, new JSONObject().fluentPut("m", 1));
        MessageExt fresh = messageExt("fresh-id-" + run, "fresh-" + run, new JSONObject().fluentPut("m", 3));
        // The list is unmodifiable, so a listener that tried to drop the duplicate from its input
        // would throw here.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, listener.consumeMessage(Collections.unmodifiableList(List.of(duplicate, fresh)),
                new ConsumeConcurrentlyContext(new MessageQueue(BATCH_TOPIC, RocketMqBrokerStub.BROKER_NAME, 0))));
        // The new message reached the processor exactly once.
        assertEquals(1, received("fresh-" + run).size());
        // The duplicate added nothing to the single record from the first delivery.
        assertEquals(1, received("first-" + run).size());

        // a batch whose second message fails: only the first is acked and marked consumed, the failed one comes again
        MessageExt bad = messageExt("bad-id-" + run, "bad-" + run, new JSONObject().fluentPut("m", 5));
        // With tag "other", neither test processor accepts the message.
        bad.setTags("other");
        ConsumeConcurrentlyContext context = new ConsumeConcurrentlyContext(new MessageQueue(BATCH_TOPIC, RocketMqBrokerStub.BROKER_NAME, 0));
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, listener.consumeMessage(List.of(messageExt("ok-id-" + run, "ok-" + run, new JSONObject()), bad), context));
        // Ack index 0 with CONSUME_SUCCESS tells the RocketMQ client that only the first message
        // succeeded, so the message at index 1 is sent back for retry.
        assertEquals(0, context.getAckIndex());
        // The accepted message gets its consumed mark.
        assertEquals("1", RedisHelper.getRedisTemplate().opsForValue().get("valsalin:mq:consume:filter:" + BATCH_TOPIC + ":ok-id-" + run + ":ok-" + run));
        // The failed message must not be marked, or its retry would be filtered as a duplicate.
        assertNotEquals("1", RedisHelper.getRedisTemplate().opsForValue().get("valsalin:mq:consume:filter:" + BATCH_TOPIC + ":bad-id-" + run + ":bad-" + run));
    }

    /**
     * Builds a message on the batch topic with the test tag, the given id and key, and a body
     * serialized as producers serialize it, so the listener treats it like a real delivery.
     */
    private static MessageExt messageExt(String msgId, String key, JSONObject body) throws Exception {
        MessageExt message = new MessageExt();
        message.setTopic(BATCH_TOPIC);
        message.setTags(TAG);
        message.setKeys(key);
        message.setMsgId(msgId);
        message.setBody(MsgConvertUtil.objectSerialize(body));
        return message;
    }
}
