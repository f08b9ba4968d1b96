/*
 * Covers the send-task table. SendMqTaskBuilder writes rows to send_mq_task_info, and two job
 * handlers, started through XxlJobTriggerStub, send the waiting rows and then check whether the
 * broker saw them consumed. Each test gets a fresh source_bill_code with the prefix MQTEST- after
 * earlier MQTEST- rows are deleted. Rows are read back with JdbcTemplate, and their status is
 * polled because the jobs update it from their own threads. The one test that changes
 * SendMqTaskConfig restores it in a finally block, because the bean is shared.
 */
package com.valsalin.mq;

import com.valsalin.BaseTest;
import com.valsalin.framework.mq.SendMqTaskBuilder;
import com.valsalin.framework.mq.config.SendMqTaskConfig;
import com.valsalin.stubs.mq.XxlJobTriggerStub;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.valsalin.mq.MqTestProcessors.*;
import static org.junit.jupiter.api.Assertions.*;

class MqTaskTest extends BaseTest {

    /**
     * Job parameter for both handlers: a page size of 200 and partition 0, the only partition that
     * tasks get while the slice number is 1.
     */
    private static final String JOB_PARAM = "{\"pageSize\":200,\"partitionKey\":0}";
    /**
     * Job ids passed to the trigger stub together with the handler names in runJob.
     */
    private static final int SEND_JOB_ID = 9101;
    private static final int CHECK_JOB_ID = 9102;

    @Autowired
    private SendMqTaskBuilder sendMqTaskBuilder;
    @Autowired
    private XxlJobTriggerStub jobTrigger;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private SendMqTaskConfig sendMqTaskConfig;

    /**
     * Reassigned in setUp before each test, so every test's rows share one new code.
     */
    private String code;

    @BeforeEach
    void setUp() {
        // Removes rows from earlier runs, so only this test's rows can match the queries below.
        jdbcTemplate.update("DELETE FROM send_mq_task_info WHERE source_bill_code LIKE 'MQTEST-%'");
        code = "MQTEST-" + UUID.randomUUID();
    }

    private Map<String, Object> row(String key) {
        // Rows with remarks are excluded, which leaves out resend copies; queryForMap throws
        // unless exactly one row matches.
        return jdbcTemplate.queryForMap("SELECT * FROM send_mq_task_info WHERE source_bill_code=? AND mq_key=? AND remarks IS NULL", code, key);
    }

    private void runJob(int jobId, String handler) throws Exception {
        // The trigger's JSON reply must carry code 200, or the job was not started.
        assertEquals(200, jobTrigger.trigger(jobId, handler, JOB_PARAM).getIntValue("code"));
    }

    private void awaitStatus(String key, String status) throws InterruptedException {
        // Polls the row's status every 200 ms for up to 15 s.
        await(key + " " + status, Duration.ofSeconds(15), () -> status.equals(row(key).get("mq_task_status")));
    }

    /** 016-a: normal, order and broadcast tasks are stored as WAIT_SEND rows of partition 0. */
    @Test
    void job016a_createTasks() {
        // Source bill ids 1, 2 and 3 fix the row order of the ORDER BY query below.
        assertTrue(sendMqTaskBuilder.createSendNormalMqTask(1L, code, "default", NORMAL_TOPIC, TAG, "n", "{\"a\":1}"));
        // an order task's partition is the hash of its sharding key, not the raw key
        assertTrue(sendMqTaskBuilder.createSendOrderMqTask(2L, code, "default", ORDER_TOPIC, TAG, "o", "{\"a\":2}", "-7"));
        assertTrue(sendMqTaskBuilder.createSendBroadcastMqTask(3L, code, "default", NORMAL_TOPIC, TAG, "b", "{\"b\":-1234567}"));
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT mq_type, mq_task_status, mq_partition_key, create_user_name, "
                + "is_delete, send_failed_times, mq_sharding_key FROM send_mq_task_info WHERE source_bill_code=? ORDER BY source_bill_id", code);
        // Each builder method stores its own mq_type.
        assertEquals(List.of("NORMAL", "ORDER_MQ", "BROADCAST_MQ"), rows.stream().map(r -> r.get("mq_type")).toList());
        rows.forEach(r -> {
            assertEquals("WAIT_SEND", r.get("mq_task_status"));
            // With the slice number at 1, every task lands in partition "0", the sharding key "-7"
            // included.
            assertEquals("0", r.get("mq_partition_key"));
            assertEquals("系统管理员", r.get("create_user_name"));
        });
        // The raw sharding key is kept in its own column next to the computed partition.
        assertEquals("-7", rows.get(1).get("mq_sharding_key"));
        // a body whose hash is negative still gets a partition in 0..n-1
        sendMqTaskConfig.setTaskSliceNumber(4);
        try {
            assertTrue(sendMqTaskBuilder.createSendNormalMqTask(5L, code, "default", NORMAL_TOPIC, TAG, "neg", "{\"b\":-1234567}"));
        } finally {
            // Restores a single slice, so other tests' tasks stay in partition 0, which JOB_PARAM
            // selects.
            sendMqTaskConfig.setTaskSliceNumber(1);
        }
        assertEquals("3", jdbcTemplate.queryForObject(
                "SELECT mq_partition_key FROM send_mq_task_info WHERE source_bill_code=? AND mq_key=?", String.class, code, "neg"));
        // A producer name that is not configured is rejected with a RuntimeException rather than
        // stored.
        assertThrows(RuntimeException.class,
                () -> sendMqTaskBuilder.createSendNormalMqTask(4L, code, "unknown", NORMAL_TOPIC, TAG, "u", "{}"));
    }

    /** 016-b: the send job sends the tasks, the consumer takes them, the check job marks them consumed. */
    @Test
    void job016b_sendJobAndConsumeCheckJob() throws Exception {
        String key = "task-" + code;
        String orderKey = "task-order-" + code;
        sendMqTaskBuilder.createSendNormalMqTask(1L, code, "default", NORMAL_TOPIC, TAG, key, "{\"task\":\"" + code + "\"}");
        sendMqTaskBuilder.createSendOrderMqTask(2L, code, "default", ORDER_TOPIC, TAG, orderKey, "{\"order\":1}", "shard-1");
        // The send job picks up this test's WAIT_SEND rows in partition 0 and marks them
        // SEND_SUCCESS once the broker accepts them.
        runJob(SEND_JOB_ID, "startSendMqTask");
        awaitStatus(key, "SEND_SUCCESS");
        awaitStatus(orderKey, "SEND_SUCCESS");
        assertNotNull(row(key).get("send_msg_id"));
        awaitReceived(key, 1);
        awaitReceived(orderKey, 1);
        assertEquals("{\"task\":\"" + code + "\"}", received(key).get(0).body());

        // the consume trace reaches the broker in the background: run the check job until it sees it
        await("consumed", Duration.ofSeconds(30), () -> {
            try {
                runJob(CHECK_JOB_ID, "startCheckMqConsumeStatusTask");
                Thread.sleep(700);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            return "CONSUMED".equals(row(key).get("mq_task_status"));
        });
        Map<String, Object> consumed = row(key);
        assertNotNull(consumed.get("consume_date_time"));
        assertNotNull(consumed.get("consume_client_list"));
    }

    /** A failed send is picked up again once its next send time has come. */
    @Test
    void failedSendIsRetriedWhenDue() throws Exception {
        String key = "retry-" + code;
        // The body "not json" makes the send fail, which gives one failed attempt, a reason, and a
        // later next send time.
        sendMqTaskBuilder.createSendNormalMqTask(1L, code, "default", NORMAL_TOPIC, TAG, key, "not json");
        runJob(SEND_JOB_ID, "startSendMqTask");
        awaitStatus(key, "SEND_FAILED");
        Map<String, Object> failed = row(key);
        assertEquals(1, failed.get("send_failed_times"));
        assertNotNull(failed.get("send_failed_reason"));

        // not yet due: stays failed
        runJob(SEND_JOB_ID, "startSendMqTask");
        // Gives the job time to act; the row must still be SEND_FAILED because its next send time
        // has not come.
        Thread.sleep(1500);
        assertEquals("SEND_FAILED", row(key).get("mq_task_status"));

        // Replaces the body with valid JSON and moves next_send_time one minute into the past,
        // which makes the row due.
        jdbcTemplate.update("UPDATE send_mq_task_info SET mq_body=?, next_send_time=NOW() - INTERVAL 1 MINUTE WHERE source_bill_code=? AND mq_key=?",
                "{\"retry\":1}", code, key);
        runJob(SEND_JOB_ID, "startSendMqTask");
        awaitStatus(key, "SEND_SUCCESS");
        awaitReceived(key, 1);
    }

    /** A sent message missing on the broker more than the allowed times is copied for resending once. */
    @Test
    void missingMessageIsResentOnce() throws Exception {
        String key = "missing-" + code;
        sendMqTaskBuilder.createSendNormalMqTask(1L, code, "default", NORMAL_TOPIC, TAG, key, "{\"missing\":1}");
        // Fakes a row that was sent a minute ago under an id the broker does not know, with the
        // missing count already at 3.
        jdbcTemplate.update("UPDATE send_mq_task_info SET mq_task_status='SEND_SUCCESS', send_msg_id=?, send_date_time=NOW() - INTERVAL 1 MINUTE, "
                + "check_mq_not_at_instance_times=3 WHERE source_bill_code=? AND mq_key=?", "NOT-ON-BROKER-" + code, code, key);
        // The original row's id is what the copy's remarks end with.
        Object id = row(key).get("id");
        runJob(CHECK_JOB_ID, "startCheckMqConsumeStatusTask");
        awaitStatus(key, "RESENT");
        // The check raised the missing count from 3 to 4 and moved the row to RESENT.
        assertEquals(4, row(key).get("check_mq_not_at_instance_times"));
        String copies = "SELECT COUNT(*) FROM send_mq_task_info WHERE mq_task_status='WAIT_SEND' AND remarks LIKE ?";
        // The copy is a new WAIT_SEND row whose remarks end with the original id.
        assertEquals(1, jdbcTemplate.queryForObject(copies, Integer.class, "%原Id=" + id));

        runJob(CHECK_JOB_ID, "startCheckMqConsumeStatusTask");
        Thread.sleep(1500);
        // A second check run must not add another copy, since the original is now RESENT.
        assertEquals(1, jdbcTemplate.queryForObject(copies, Integer.class, "%原Id=" + id));
    }
}
