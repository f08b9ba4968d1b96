/*
 * Shared fixture for the MQ tests. Both processor beans accept only messages tagged "mqtest" and
 * pass them to record(), which appends them to the static RECEIVED map under their message key.
 * Tests then poll that map through await and awaitReceived. Nothing in these files clears
 * RECEIVED, so tests keep apart by using unique keys.
 */
package com.valsalin.mq;

import com.valsalin.framework.mq.AbstractMqProcessor;
import com.valsalin.framework.mq.AbstractOrderMqProcessor;
import com.valsalin.framework.mq.MqProcessResult;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Processors as a host registers them (beans extending the framework's processor classes): they take the messages
 * tagged "mqtest" and record every body they get by message key, with the time it arrived.
 */
public final class MqTestProcessors {

    /**
     * The tag that both processors accept; any other tag is declined by checkCanExecuteProcess.
     */
    public static final String TAG = "mqtest";
    public static final String NORMAL_TOPIC = "VALSALIN_NORMAL_TOPIC";
    public static final String ORDER_TOPIC = "VALSALIN_ORDER_TOPIC";
    public static final String BATCH_TOPIC = "VALSALIN_BATCH_TOPIC";

    /** One received message. */
    public record Received(String topic, String body, long at) {
    }

    /** Key → messages received, in arrival order (normal, batch and order consumers alike). */
    public static final Map<String, List<Received>> RECEIVED = new ConcurrentHashMap<>();

    private MqTestProcessors() {
    }

    static MqProcessResult record(String topic, String key, String body) {
        // computeIfAbsent on the concurrent map is atomic, so consumer threads that deliver the
        // same key share one list; a copy-on-write list lets tests read it while deliveries
        // append.
        RECEIVED.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(new Received(topic, body, System.currentTimeMillis()));
        // Every recorded message reports success with an empty message.
        return new MqProcessResult(true, "");
    }

    public static List<Received> received(String key) {
        // An unknown key yields an empty immutable list, so callers can call size() or get()
        // without a null check.
        return RECEIVED.getOrDefault(key, List.of());
    }

    public static void await(String what, Duration timeout, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline, so one that already holds returns at once;
        // fail throws, which ends the loop once the deadline has passed.
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    public static void awaitReceived(String key, int count) throws InterruptedException {
        // Waits up to 20 s; using at least count rather than exactly count means extra
        // redeliveries do not break the wait.
        await(count + " message(s) with key " + key, Duration.ofSeconds(20), () -> received(key).size() >= count);
    }

    @Component
    public static class TestMqProcessor extends AbstractMqProcessor {
        @Override
        public MqProcessResult startProcess(String messageTopic, String messageKey, String messageBody, String messageTag) {
            return record(messageTopic, messageKey, messageBody);
        }

        @Override
        public boolean checkCanExecuteProcess(String messageTopic, String messageKey, String messageBody, String messageTag) {
            // Declining other tags lets the batch test make a message fail by changing its tag to
            // "other".
            return TAG.equals(messageTag);
        }

        @Override
        public void initialMqOrderProcessor(ApplicationContext context) {
        }
    }

    @Component
    public static class TestOrderMqProcessor extends AbstractOrderMqProcessor {
        @Override
        public MqProcessResult startProcess(String messageTopic, String messageKey, String messageBody, String messageTag, String shardingKey) {
            return record(messageTopic, messageKey, messageBody);
        }

        @Override
        public boolean checkCanExecuteProcess(String messageTopic, String messageKey, String messageBody, String messageTag) {
            // Same tag filter as the normal processor, so ordered messages with other tags are
            // declined too.
            return TAG.equals(messageTag);
        }

        @Override
        public void initialMqOrderProcessor(ApplicationContext context) {
        }
    }
}
