/*
 * Runs business logging end to end. Each test acts through the order mapper or service, the log
 * wrapper service, the REST routes or the dynamic-form repository, then reads the results by JDBC
 * from sys_business_operate_log (field changes, keyed by table, data id, type code and column) or
 * sys_business_log (one row per business id). @BeforeEach creates the test tables if missing and
 * rewrites the Redis form definitions that supply descriptions. Nothing here drops tables or log
 * rows, so tests take fresh ids from IdSequenceGenerator or System.nanoTime() to keep their rows
 * apart from earlier runs.
 */
package com.valsalin.bizlog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.bizlog.mapper.BizLogTestOrderMapper;
import com.valsalin.dynamicform.dao.repository.DynamicFormDbRepository;
import com.valsalin.dynamicform.model.enums.OperateType;
import com.valsalin.framework.bizlog.service.BizLogFieldValueParserBeanManager;
import com.valsalin.framework.bizlog.service.BizLogWrapperService;
import com.valsalin.framework.exception.SpiBeanDuplicateException;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.sequence.IdSequenceGenerator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import cn.hutool.core.date.DateUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 005_bizlog jobs through the real context, on test tables t_bizlog_order, t_bizlog_customer and t_bizlog_form.
 */
class BizLogTest extends BaseTest {

    /**
     * Audit and logic-delete columns appended to the order table; is_delete defaults to 0 so rows
     * inserted by raw JDBC still get a value.
     */
    private static final String BASE_COLUMNS = "sys_company_id BIGINT, sys_depart_id BIGINT, create_time DATETIME(3), create_user_id BIGINT,"
            + " create_user_name VARCHAR(128), owner_user_id BIGINT, owner_user_name VARCHAR(128), update_time DATETIME(3),"
            + " update_user_id BIGINT, update_user_name VARCHAR(128), is_delete TINYINT NOT NULL DEFAULT 0";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private BizLogTestOrderMapper orderMapper;
    @Autowired
    private BizLogTestOrderService orderService;
    @Autowired
    private DynamicFormDbRepository formDbRepository;
    @Autowired
    private IdSequenceGenerator idSequenceGenerator;
    @Autowired
    private BizLogFieldValueParserBeanManager parserBeanManager;
    @Autowired
    private BizLogWrapperService bizLogWrapperService;
    @Autowired
    private TestRestTemplate restTemplate;

    @BeforeEach
    void createTablesAndForms() {
        // IF NOT EXISTS makes this safe to run before every test; rows from earlier tests and runs
        // stay in place.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS t_bizlog_order (id BIGINT NOT NULL PRIMARY KEY, order_no VARCHAR(64),"
                + " amount DECIMAL(18,6), status INT, deliver_time DATETIME, customer_id BIGINT, " + BASE_COLUMNS + ")");
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS t_bizlog_customer (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(64))");
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS t_bizlog_form (id BIGINT NOT NULL PRIMARY KEY, title VARCHAR(64), qty INT,"
                + " is_delete TINYINT NOT NULL DEFAULT 0)");
        // column descriptions of un-annotated fields come from the dynamic form; 005-e needs the form's class
        RedisHelper.getRedisTemplate().opsForValue().set("dynamicform:form_table:t_bizlog_order", "{\"tableName\":\"t_bizlog_order\",\"tableDesc\":\"测试订单\","
                + "\"formColumnList\":[{\"columnName\":\"order_no\",\"columnDesc\":\"订单号\"}]}");
        // fullClassName points at BizLogTestForm, and the test expects the dynamic-form repository
        // to log t_bizlog_form writes with that class's metadata.
        RedisHelper.getRedisTemplate().opsForValue().set("dynamicform:form_table:t_bizlog_form", "{\"tableName\":\"t_bizlog_form\",\"tableDesc\":\"测试表单\","
                + "\"fullClassName\":\"" + BizLogTestForm.class.getName() + "\",\"tableProperties\":\"{}\","
                + "\"formColumnList\":[{\"columnName\":\"title\",\"columnDesc\":\"标题\"}]}");
    }

    @Test
    void job005a_fieldChangeLogOnUpdateInsertBatchDeleteAndLabel() throws Exception {
        BizLogTestOrder order = newOrder("A1");
        orderMapper.insert(order);
        Long id = order.getId();
        // The insert writes an INSERT row for order_no whose after description is the new value
        // A1.
        assertEquals("A1", operateLog("t_bizlog_order", id, "INSERT", "order_no", "A1").get("after_update_value_desc"));

        // The entity carries only id and order_no, so order_no is the change looked up below.
        orderMapper.updateById(orderNo(id, "A2"));
        Map<String, Object> update = operateLog("t_bizlog_order", id, "UPDATE", "order_no", "A2");
        assertEquals("A1", update.get("before_update_value"));
        // The description comes from columnDesc in the Redis form definition seeded in
        // @BeforeEach.
        assertEquals("订单号", update.get("operate_column_desc"));

        // the @BizLogExtra label lives in a ThreadLocal that is never cleared: keep it on a thread of its own
        Thread labelled = new Thread(() -> orderService.audit(orderNo(id, "A3")));
        labelled.start();
        labelled.join();
        assertEquals("审核", operateLog("t_bizlog_order", id, "AUDIT", "order_no", "A3").get("operate_type_desc"));

        // batch: the existing row is an update, the new one an insert; logged on the async pool
        BizLogTestOrder added = newOrder("B1");
        orderService.saveOrUpdateBatch(List.of(orderNo(id, "A4"), added));
        // Logging runs asynchronously here, so the rows are polled with waitFor instead of read at
        // once.
        assertNotNull(waitFor(() -> operateLog("t_bizlog_order", id, "UPDATE", "order_no", "A4")));
        assertNotNull(waitFor(() -> operateLog("t_bizlog_order", added.getId(), "INSERT", "order_no", "B1")));
        // the overload taking the old entity compares it under the same snake_case column names
        bizLogWrapperService.saveBizLog(orderNo(id, "A5"), orderNo(id, "A4"));
        assertEquals("A4", operateLog("t_bizlog_order", id, "UPDATE", "order_no", "A5").get("before_update_value"));

        orderService.deleteOrders(List.of(id));
        // A DELETE row has no column: the lookup passes null for column and value, and the before
        // value holds a message naming the id.
        assertEquals("删除id:[" + id + "]记录", operateLog("t_bizlog_order", id, "DELETE", null, null).get("before_update_value"));
    }

    @Test
    void job005b_fieldValueParsersAndSpiNames() {
        long alice = insertCustomer("Alice");
        long bob = insertCustomer("Bob");
        long id = idSequenceGenerator.generateId("t_bizlog_order");
        // Seeds the row by raw JDBC with status 1, amount 10, a January date and Alice, so the
        // update below has known old values.
        jdbcTemplate.update("INSERT INTO t_bizlog_order (id, order_no, amount, status, deliver_time, customer_id) VALUES (?,?,?,?,?,?)",
                id, "P1", new BigDecimal("10"), 1, DateUtil.parse("2026-01-02 08:00:00"), alice);

        BizLogTestOrder update = orderNo(id, "P1");
        update.setStatus(2);
        update.setAmount(new BigDecimal("10.123456"));
        update.setDeliverTime(DateUtil.parse("2026-03-04 10:00:00").toJdkDate());
        update.setCustomerId(bob);
        orderMapper.updateById(update);

        // Each column has its own parser. Status codes map to labels (1 Open, 2 Closed). The
        // amount shows four decimals, 10.123456 rounding to 10.1235. Date-times show the date
        // only. customer_id resolves to the customer's name.
        assertChange(id, "status", "Open", "Closed");
        assertChange(id, "amount", "10.0000", "10.1235");
        assertChange(id, "deliver_time", "2026-01-02", "2026-03-04");
        assertChange(id, "customer_id", "Alice", "Bob");
        // an insert has no old value: its new value is still looked up
        BizLogTestOrder inserted = newOrder("P3");
        inserted.setCustomerId(alice);
        orderMapper.insert(inserted);
        // Passing null for the after value matches the row whatever raw id it holds.
        assertEquals("Alice", operateLog("t_bizlog_order", inserted.getId(), "INSERT", "customer_id", null).get("after_update_value_desc"));
        // A parser named Default is already registered, so adding another with that name must
        // throw.
        assertThrows(SpiBeanDuplicateException.class, () -> parserBeanManager.addSpiBean("Default", (value, params) -> ""));
    }

    @Test
    void foreignKeyWithoutRelationRowLogsRawValue() {
        long alice = insertCustomer("Alice");
        long id = idSequenceGenerator.generateId("t_bizlog_order");
        jdbcTemplate.update("INSERT INTO t_bizlog_order (id, order_no, customer_id) VALUES (?,?,?)", id, "P2", alice);
        BizLogTestOrder update = orderNo(id, "P2");
        // Alice's id plus 1000000 is expected to have no customer row, so the new value is logged
        // as the raw id.
        update.setCustomerId(alice + 1000000);
        orderMapper.updateById(update);
        assertChange(id, "customer_id", "Alice", String.valueOf(alice + 1000000));
    }

    @Test
    void job005c_businessLogPerIdWithInnerLog() {
        // nanoTime-based ids keep these business ids unique across runs; inner is a third id used
        // by the nested log.
        long first = System.nanoTime();
        long second = first + 1;
        long inner = first + 2;
        // The before JSON maps each id to its own state, and each id's log must hold only its
        // slice.
        String before = "{\"" + first + "\":{\"state\":\"new\"},\"" + second + "\":{\"state\":\"draft\"}}";
        orderService.approve(List.of(first, second), before, inner);

        Map<String, Object> log = businessLog(String.valueOf(second));
        assertEquals("bizlog_test", log.get("biz_type"));
        assertEquals("审核", log.get("title"));
        assertEquals("{\"state\":\"draft\"}", log.get("before_data"));
        assertEquals("{\"state\":\"approved\"}", log.get("after_data"));
        assertEquals(1, ((Number) log.get("operate_result")).intValue());
        // The call arguments are stored in params, which must include the innerId parameter.
        assertTrue(String.valueOf(log.get("params")).contains("innerId"));
        assertNotNull(businessLog(String.valueOf(first)));
        // The inner call writes its own row under a different biz_type.
        Map<String, Object> innerLog = businessLog(String.valueOf(inner));
        assertEquals("bizlog_inner", innerLog.get("biz_type"));
        assertEquals("{\"state\":\"inner\"}", innerLog.get("after_data"));
        // a per-id value that is not an object gives empty text, and the next id is still logged
        orderService.approve(List.of(first + 3, first + 4), "{\"" + (first + 3) + "\":1,\"" + (first + 4) + "\":{\"state\":\"draft\"}}", first + 5);
        assertEquals("", businessLog(String.valueOf(first + 3)).get("before_data"));
        assertEquals("{\"state\":\"draft\"}", businessLog(String.valueOf(first + 4)).get("before_data"));
    }

    @Test
    void businessLogOfThrowingCallIsFailed() {
        long id = System.nanoTime();
        // The exception still reaches the caller, and the log row records a failure instead of
        // being skipped.
        assertThrows(IllegalStateException.class, () -> orderService.cancel(id));
        Map<String, Object> log = businessLog(String.valueOf(id));
        assertEquals(0, ((Number) log.get("operate_result")).intValue());
        // exception holds the thrown message, cancel failed plus the id.
        assertEquals("cancel failed " + id, log.get("exception"));
        assertEquals("作废", log.get("title"));
    }

    @Test
    void job005d_restRoutes() {
        String businessId = "rest-" + System.nanoTime();
        // Routes answer with a wrapper whose content holds the result: a boolean for save and a
        // page with total and records for queries.
        JSONObject saved = post("/log/v1/save_biz_log", new JSONObject().fluentPut("jsonData",
                new JSONObject().fluentPut("businessId", businessId).fluentPut("bizType", "bizlog_rest").fluentPut("title", "接口保存")));
        assertEquals(Boolean.TRUE, saved.getBoolean("content"));

        JSONObject page = post("/log/v1/query_biz_log", new JSONObject().fluentPut("bizType", "bizlog_rest").fluentPut("businessId", businessId))
                .getJSONObject("content");
        assertEquals(1, page.getLongValue("total"));
        assertEquals("接口保存", page.getJSONArray("records").getJSONObject(0).getString("title"));

        BizLogTestOrder order = newOrder("R1");
        orderMapper.insert(order);
        // operateColumn is matched against the column description from the form definition, not
        // the column name.
        JSONObject query = new JSONObject().fluentPut("tableName", "t_bizlog_order").fluentPut("jsonData",
                new JSONObject().fluentPut("id", order.getId()).fluentPut("logTableName", "sys_business_operate_log").fluentPut("operateColumn", "订单号"));
        JSONObject logs = post("/log/v1/query_log", query).getJSONObject("content");
        assertEquals(1, logs.getLongValue("total"));
        assertEquals("R1", logs.getJSONArray("records").getJSONObject(0).getString("afterUpdateValue"));

        // required id left empty: IllegalArgumentException, no handler turns it into an ApiResponse
        query.getJSONObject("jsonData").remove("id");
        assertEquals(500, restTemplate.postForEntity("/log/v1/query_log", query, String.class).getStatusCode().value());
    }

    @Test
    void job005e_dynamicFormSaveUpdateDelete() {
        JSONObject data = new JSONObject().fluentPut("title", "F1").fluentPut("qty", 1);
        formDbRepository.saveDynamicFormData("t_bizlog_form", OperateType.INSERT, data);
        // saveDynamicFormData writes the generated id back into the passed JSON, which is how the
        // id is known here.
        Long id = data.getLong("id");
        assertEquals("标题", operateLog("t_bizlog_form", id, "INSERT", "title", "F1").get("operate_column_desc"));

        formDbRepository.saveDynamicFormData("t_bizlog_form", OperateType.UPDATE, new JSONObject().fluentPut("id", id).fluentPut("qty", 2));
        // The update sends only id and qty, and the logged before value is the stored 1 as text.
        assertEquals("1", operateLog("t_bizlog_form", id, "UPDATE", "qty", "2").get("before_update_value"));

        // The delete sets is_delete from 0 to 1 and is logged as LOGIC_DELETE, not DELETE.
        formDbRepository.deleteDynamicFormData("t_bizlog_form", OperateType.DELETE, List.of(id));
        assertEquals("0", operateLog("t_bizlog_form", id, "LOGIC_DELETE", "is_delete", "1").get("before_update_value"));
    }

    /**
     * A new order with no id, so the insert path assigns one; amount and status are filled so
     * those columns have values.
     */
    private BizLogTestOrder newOrder(String orderNo) {
        BizLogTestOrder order = new BizLogTestOrder();
        order.setOrderNo(orderNo);
        order.setAmount(new BigDecimal("10"));
        order.setStatus(1);
        return order;
    }

    /**
     * A sparse entity with only id and order number, so an update touches just order_no.
     */
    private BizLogTestOrder orderNo(Long id, String orderNo) {
        BizLogTestOrder order = new BizLogTestOrder();
        order.setId(id);
        order.setOrderNo(orderNo);
        return order;
    }

    /**
     * Takes the id from the shared generator and inserts by raw JDBC, which is the row the
     * customer_id parser looks up.
     */
    private long insertCustomer(String name) {
        long id = idSequenceGenerator.generateId("t_bizlog_customer");
        jdbcTemplate.update("INSERT INTO t_bizlog_customer (id, name) VALUES (?, ?)", id, name);
        return id;
    }

    /**
     * Fetches the single UPDATE row for the column whatever its value and compares the before and
     * after descriptions; the column name is the failure message.
     */
    private void assertChange(long id, String column, String before, String after) {
        Map<String, Object> log = operateLog("t_bizlog_order", id, "UPDATE", column, null);
        assertEquals(before, log.get("before_update_value_desc"), column);
        assertEquals(after, log.get("after_update_value_desc"), column);
    }

    /**
     * The one field-change row of the data id with the type code, column and after value (null matches any); null when absent.
     */
    private Map<String, Object> operateLog(String table, Long dataId, String typeCode, String column, String afterValue) {
        // Rows are selected by table, data id and type code, then narrowed in memory by column and
        // after value.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT * FROM sys_business_operate_log WHERE operate_table_name = ?"
                + " AND operate_data_id = ? AND operate_type_code = ?", table, dataId, typeCode);
        return rows.stream().filter(row -> column == null || column.equals(row.get("operate_column_name")))
                .filter(row -> afterValue == null || afterValue.equals(row.get("after_update_value")))
                .reduce((a, b) -> {
                    throw new IllegalStateException("more than one log row: " + rows);
                }).orElse(null);
    }

    /**
     * queryForMap throws unless exactly one row matches, so a missing or duplicated business log
     * fails the test.
     */
    private Map<String, Object> businessLog(String businessId) {
        return jdbcTemplate.queryForMap("SELECT * FROM sys_business_log WHERE business_id = ?", businessId);
    }

    /**
     * Posts the body, parses the response text as JSON and leaves status checks to the caller.
     */
    private JSONObject post(String uri, JSONObject body) {
        return JSON.parseObject(restTemplate.postForObject(uri, body, String.class));
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about ten seconds, and returns null on timeout so
     * the caller's assertNotNull fails.
     */
    private static <T> T waitFor(Supplier<T> supplier) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T value = supplier.get();
            if (!Objects.isNull(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
