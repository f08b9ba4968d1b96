/*
 * Exercises the MQ management wrapper against both back ends that RocketMqServiceConfig can
 * select. The test first sends one normal message and waits until the test processor records it.
 * It then publishes a hand-built dead letter into the group's "%DLQ%" topic. For "aliyun" and then
 * "tencent" it switches the shared config type and checks lookup by id and by key, the consume
 * trace, dead-letter listing and resend, and group online state. The resend counter carries over
 * between the two passes, because each resend adds one more delivery under the same dead key.
 */
package com.valsalin.mq;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.mq.RocketMqSdkWrapper;
import com.valsalin.framework.mq.config.RocketMqServiceConfig;
import com.valsalin.framework.mq.initial.NormalMqProducerInitial;
import com.valsalin.framework.mq.response.DeadMqMessage;
import com.valsalin.framework.mq.response.MqConsumeStatus;
import com.valsalin.framework.mq.response.MqGroupOnlineResponse;
import com.valsalin.framework.mq.response.MqTraceResponse;
import com.valsalin.framework.mq.response.SelectDeadMqResponse;
import com.valsalin.framework.mq.response.SelectMqResponse;
import com.valsalin.framework.mq.util.MqProducerHelper;
import com.valsalin.framework.mq.util.MsgConvertUtil;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageConst;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static com.valsalin.mq.MqTestProcessors.*;
import static org.junit.jupiter.api.Assertions.*;

class MqManagementTest extends BaseTest {

    /**
     * Consumer group whose dead letters and online state are queried; its dead-letter topic is
     * "%DLQ%" + GROUP.
     */
    private static final String GROUP = "GID_VALSALIN_NORMAL";

    @Autowired
    private RocketMqSdkWrapper rocketMqSdkWrapper;
    @Autowired
    private RocketMqServiceConfig rocketMqServiceConfig;
    @Autowired
    private MqProducerHelper mqProducerHelper;
    @Autowired
    private NormalMqProducerInitial normalMqProducerInitial;

    /** 017-a: message by id and key, trace, dead letters listed and resent, group online info: Aliyun ONS, then Tencent TDMQ. */
    @Test
    void job017a_managementThroughOnsAndTdmq() throws Exception {
        // A random run id keeps every key unique, since the received-message map is static and
        // shared by all tests.
        String run = UUID.randomUUID().toString();
        String key = "mgmt-" + run;
        String msgId = mqProducerHelper.sendMessage(new JSONObject().fluentPut("run", run), NORMAL_TOPIC, TAG, key);
        awaitReceived(key, 1);
        // a dead letter of the group, as the broker leaves one after the last retry
        String deadKey = "dead-" + run;
        // The body goes through MsgConvertUtil like any produced message, so the resend later
        // delivers the JSON {"dead":run}, which is checked after each resend.
        Message dead = new Message("%DLQ%" + GROUP, TAG, deadKey, MsgConvertUtil.objectSerialize(new JSONObject().fluentPut("dead", run)));
        // The origin id set here is what getOriginalMessageId must return in the final assertion
        // after the loop.
        MessageAccessor.putProperty(dead, MessageConst.PROPERTY_ORIGIN_MESSAGE_ID, "origin-" + run);
        MessageAccessor.putProperty(dead, MessageConst.PROPERTY_RETRY_TOPIC, NORMAL_TOPIC);
        normalMqProducerInitial.getMqProducer("default").send(dead);
        // Trace and dead-letter queries both use this window, which spans one hour on each side of
        // now.
        Date begin = DateUtils.addHours(new Date(), -1);
        Date end = DateUtils.addHours(new Date(), 1);

        int resent = 0;
        for (String type : new String[]{"aliyun", "tencent"}) {
            // This mutates a shared configuration bean, and every wrapper call below goes to the
            // back end it names until the finally block resets it.
            rocketMqServiceConfig.setRocketMqType(type);
            try {
                SelectMqResponse byId = rocketMqSdkWrapper.selectRocketMqByMessageId("", NORMAL_TOPIC, msgId);
                assertTrue(byId.isExist(), type + ": " + byId.getMessage());
                assertEquals(key, byId.getMessageInfoList().get(0).getMessageKey());
                assertEquals(TAG, byId.getMessageInfoList().get(0).getMessageTag());
                SelectMqResponse byKey = rocketMqSdkWrapper.selectRocketMqByMessageKey("", NORMAL_TOPIC, key);
                assertTrue(byKey.isExist(), type + ": " + byKey.getMessage());
                assertEquals(msgId, byKey.getMessageInfoList().get(0).getMessageId());
                // An id that was never sent must come back as not existing rather than throwing.
                assertFalse(rocketMqSdkWrapper.selectRocketMqByMessageId("", NORMAL_TOPIC, "NO-SUCH-" + run).isExist());

                // The lambda cannot assign a local variable, so the last trace result is handed
                // out through this reference.
                AtomicReference<MqTraceResponse> trace = new AtomicReference<>();
                // The trace may appear only after a while, so the query is retried for up to 15 s
                // until it succeeds with at least one consume entry.
                await(type + " consume trace", Duration.ofSeconds(15), () -> {
                    try {
                        trace.set(rocketMqSdkWrapper.selectRocketMqTrace("", NORMAL_TOPIC, msgId, begin, end));
                    } catch (Exception ex) {
                        // BooleanSupplier cannot throw checked exceptions, so the wrapper's
                        // exception is rethrown unchecked and ends the test.
                        throw new IllegalStateException(ex);
                    }
                    return trace.get().isSuccess() && trace.get().getConsumeTraceList() != null && !trace.get().getConsumeTraceList().isEmpty();
                });
                assertEquals(MqConsumeStatus.CONSUME_SUCCESS, trace.get().getConsumeTraceList().get(0).getConsumeStatus());

                SelectDeadMqResponse deadList = rocketMqSdkWrapper.selectRocketMqDeadMq("", NORMAL_TOPIC, GROUP, begin, end);
                assertTrue(deadList.isSuccess(), type + ": " + deadList.getMessage());
                // orElseThrow fails the test with NoSuchElementException if the hand-built dead
                // letter is not in the listing.
                DeadMqMessage deadMessage = deadList.getDeadMqList().stream().filter(m -> deadKey.equals(m.getMessageKey())).findFirst().orElseThrow();
                // The id that resend takes differs by back end: "aliyun" uses the resend message
                // id, and "tencent" uses the plain message id.
                String deadId = "aliyun".equals(type) ? deadMessage.getResendMessageId() : deadMessage.getMessageId();
                assertTrue(rocketMqSdkWrapper.resendDeadMq("", NORMAL_TOPIC, GROUP, deadId).isSuccess());
                // The pre-increment makes the first pass wait for 1 delivery and the second for 2,
                // and get(resent - 1) reads the newest one (index 1 after the "tencent" pass).
                awaitReceived(deadKey, ++resent);
                assertEquals("{\"dead\":\"" + run + "\"}", received(deadKey).get(resent - 1).body());

                MqGroupOnlineResponse online = rocketMqSdkWrapper.getMqGroupOnlineInfo("", GROUP);
                assertTrue(online.isOnline(), type);
                // The first 8 characters of the UUID build a group name that no consumer has
                // joined, so it must report offline.
                assertFalse(rocketMqSdkWrapper.getMqGroupOnlineInfo("", "GID_NOBODY_" + run.substring(0, 8)).isOnline());
            } finally {
                // The type is reset even when an assertion fails, so later tests start from
                // "aliyun".
                rocketMqServiceConfig.setRocketMqType("aliyun");
            }
        }
        // With the type back at "aliyun", the listing still holds the dead letter, carrying the
        // origin id set before the loop.
        assertEquals("origin-" + run, rocketMqSdkWrapper.selectRocketMqDeadMq("", NORMAL_TOPIC, GROUP, begin, end).getDeadMqList().stream()
                .filter(m -> deadKey.equals(m.getMessageKey())).findFirst().orElseThrow().getOriginalMessageId());
    }
}
