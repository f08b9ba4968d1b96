/*
 * Checks masking of perm_demo rows over HTTP, through the grid API and through direct bean calls,
 * plus decryption of annotated request fields. Each test starts from the rows seeded by
 * PermTestSupport and from seedForm, which writes the form definition and user 9001's per-table
 * column lists into Redis. The view list and the export list name different columns, so which
 * fields come back masked shows which list a call used.
 */
package com.valsalin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.api.impl.BaseDynamicTableApiImpl;
import com.valsalin.dynamicform.model.request.QueryDynamicFormDataRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.desensitization.strategy.CustomDesensitizationStrategy;
import com.valsalin.framework.desensitization.strategy.DeSensitiveStrategyFactory;
import com.valsalin.framework.desensitization.strategy.DesensitizationStrategy;
import com.valsalin.framework.desensitization.util.DesensitizationUtil;
import com.valsalin.framework.model.PageResponse;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.security.encrypt.config.EncryptConfig;
import com.valsalin.framework.util.AesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 008_desensitization: masked responses, export masking, strategies, request decryption.
 */
class DesensitizationTest extends PermTestSupport {

    private static final JSONObject MASK_REQUEST = new JSONObject(Map.of("jsonData", "x"));

    @Autowired
    private DesensitizationUtil desensitizationUtil;

    @Autowired
    private BaseDynamicTableApiImpl baseDynamicTableApi;

    @Autowired
    private EncryptConfig encryptConfig;

    /** form table perm_demo: real_name NAME, mobile MOBILE_MIDDLE_4NUM, shop_code CUSTOM; user 9001 masks two of them */
    @BeforeEach
    void seedForm() {
        // JUnit runs the superclass seed before this method, so the table rows already exist.
        // Rewriting the form key on every test also undoes the flag change made in
        // exportOperateTypeAndDynamicFormPath.
        JSONObject formTable = new JSONObject();
        formTable.put("tableName", "perm_demo");
        // tableProperties is stored as a JSON string, not a nested object, and its isDesSensitive
        // flag decides whether the dynamic-form grid masks at all.
        formTable.put("tableProperties", "{\"isDesSensitive\":true}");
        formTable.put("formColumnList", List.of(column("real_name", "NAME", null, null), column("mobile", "MOBILE_MIDDLE_4NUM", null, null),
                column("shop_code", "CUSTOM", "S(\\d)", "X$1"), column("customer_id", null, null, null)));
        RedisHelper.getRedisTemplate().opsForValue().set("dynamicform:form_table:perm_demo", formTable.toJSONString());
        // Columns masked for user 9001 in ordinary responses, looked up by user id and then by
        // table name as the hash field.
        RedisHelper.getRedisTemplate().opsForHash().put("dynamicform:sensitive:DES_SENSITIVE:9001", "perm_demo", "real_name,mobile");
        // customer_id is listed for export but has no columnConfig, so it yields no strategy.
        RedisHelper.getRedisTemplate().opsForHash().put("dynamicform:sensitive:EXPORT_DES_SENSITIVE:9001", "perm_demo", "shop_code,customer_id");
    }

    /**
     * With a null strategy the column gets no columnConfig at all, which is how customer_id ends
     * up unmasked; the config nests a desensitization object inside a JSON string.
     */
    private static JSONObject column(String name, String strategy, String pattern, String replacement) {
        JSONObject column = new JSONObject();
        column.put("columnName", name);
        if (strategy != null) {
            JSONObject desensitization = new JSONObject();
            desensitization.put("strategy", strategy);
            desensitization.put("pattern", pattern);
            desensitization.put("replacement", replacement);
            column.put("columnConfig", new JSONObject(Map.of("desensitization", desensitization)).toJSONString());
        }
        return column;
    }

    @Test
    void job008a_maskedResponseOverHttp() {
        JSONArray rows = http("/perm-test/mask", login(9001L), MASK_REQUEST).getJSONArray("content");
        assertEquals("黄**", rows.getJSONObject(0).getString("realName"));
        assertEquals("138****5601", rows.getJSONObject(0).getString("mobile"));
        assertEquals("S1", rows.getJSONObject(0).getString("shopCode"));
        // a user without masked columns gets the plain rows
        assertEquals("黄晓明", http("/perm-test/mask", login(9002L), MASK_REQUEST).getJSONArray("content").getJSONObject(0).getString("realName"));
    }

    @Test
    void job008b_exportMaskingMapAndRow() {
        Map<String, JSONObject> strategies = desensitizationUtil.getExportDesensitiveByTableNameUserId("perm_demo", 9001L);
        // Only columns that are both listed for export and carry a strategy reach the map, so
        // customer_id drops out and shop_code is the single key.
        assertEquals(List.of("shop_code"), List.copyOf(strategies.keySet()));
        // Copied into a HashMap because desensitizationObject writes masked values back into the
        // row in place, and Map.of is immutable.
        JSONObject row = new JSONObject(new HashMap<>(Map.of("shop_code", "S7", "real_name", "黄晓明")));
        desensitizationUtil.desensitizationObject(row, strategies);
        // The CUSTOM pattern captures the digit after S and the replacement puts it after X, so S7
        // becomes X7.
        assertEquals("X7", row.getString("shop_code"));
        assertEquals("黄晓明", row.getString("real_name"));
    }

    @Test
    void job008c_sevenStrategies() {
        Map<String, DesensitizationStrategy> map = DeSensitiveStrategyFactory.getDesensitizationStrategyMap();
        assertEquals("******", map.get("TOTALLY").desensitization("anything"));
        assertEquals("黄**", mask(map, "NAME", "黄晓明"));
        assertEquals("1***************2X", mask(map, "ID_CARD", "11010519491231002X"));
        // The leading plus and prefix are dropped: the result keeps the first three and last four
        // digits of the eleven-digit number, with four asterisks between.
        assertEquals("138****5678", mask(map, "MOBILE_MIDDLE_4NUM", "+8613812345678"));
        assertEquals("*****@example.com", mask(map, "EMAIL_ACCOUNT", "alice@example.com"));
        // A nineteen-digit card masks to six asterisks, while the seventeen-character alphanumeric
        // value below is not supported.
        assertEquals("******", mask(map, "BANK_CARD", "6222021234567890123"));
        assertFalse(map.get("BANK_CARD").support("LSVAU2180N2183294"));
        assertFalse(map.get("MOBILE_MIDDLE_4NUM").support("12345"));
        ((CustomDesensitizationStrategy) map.get("CUSTOM")).setPattern(null);
        assertFalse(map.get("CUSTOM").support("x"), "no pattern, no masking");
    }

    @Test
    void job008d_requestFieldsDecrypted() {
        String cipher = AesUtil.encryptMysql("13812345678", encryptConfig.getKey());
        JSONObject item = new JSONObject(Map.of("mobile", cipher));
        // remark carries the same ciphertext but has no decrypt annotation on DecryptDto, and
        // items nests DecryptDto twice, so the test covers unannotated fields, lists and each list
        // element.
        JSONObject data = new JSONObject(Map.of("mobile", cipher, "remark", cipher, "items", List.of(item, new JSONObject(item))));
        JSONObject content = http("/perm-test/decrypt", null, new JSONObject(Map.of("jsonData", data))).getJSONObject("content");
        assertEquals("13812345678", content.getString("mobile"));
        assertEquals(cipher, content.getString("remark"));
        assertEquals("13812345678", content.getJSONArray("items").getJSONObject(0).getString("mobile"));
        assertEquals("13812345678", content.getJSONArray("items").getJSONObject(1).getString("mobile"));
        assertEquals("000", http("/perm-test/decrypt", null, new JSONObject()).getString("code"), "a request without jsonData");
        // a value that is not ciphertext stays as sent
        JSONObject plain = new JSONObject(Map.of("jsonData", Map.of("mobile", "13812345678")));
        assertEquals("13812345678", http("/perm-test/decrypt", null, plain).getJSONObject("content").getString("mobile"));
    }

    @Test
    void exportOperateTypeAndDynamicFormPath() {
        // operateType EXPORT switches to the export list
        JSONObject export = http("/perm-test/mask", login(9001L), new JSONObject(Map.of("operateType", "EXPORT", "jsonData", "x")));
        JSONObject first = export.getJSONArray("content").getJSONObject(0);
        assertEquals("X1", first.getString("shopCode"));
        // realName is only on the view list, so under export it stays plain while shopCode turns
        // from S1 into X1.
        assertEquals("黄晓明", first.getString("realName"));
        // dynamic-form grid: masked while the table says isDesSensitive, plain otherwise
        loginAs(9001L, null);
        QueryDynamicFormDataRequest request = new QueryDynamicFormDataRequest();
        request.setTableName("perm_demo");
        ApiResponse<PageResponse<JSONObject>> grid = baseDynamicTableApi.queryGridDynamicFormData(request);
        assertEquals("黄**", grid.getContent().getRecords().get(0).getString("real_name"));
        // The only occurrence of true in the JSON that seedForm wrote is the isDesSensitive flag,
        // so this replace switches masking off for the table.
        RedisHelper.getRedisTemplate().opsForValue().set("dynamicform:form_table:perm_demo",
                RedisHelper.getRedisTemplate().opsForValue().get("dynamicform:form_table:perm_demo").replace("true", "false"));
        assertEquals("黄晓明", baseDynamicTableApi.queryGridDynamicFormData(request).getContent().getRecords().get(0).getString("real_name"));
    }

    /**
     * Injected as a bean so that calling wrapper() directly still passes through the handling of
     * its masking annotation, with the user set by loginAs.
     */
    @Autowired
    private PermTestController permTestController;

    @Test
    void wrapperWithAnEmptyListFieldStillMasksTheNextOne() {
        loginAs(9001L, null);
        PermTestController.Wrapper wrapper = permTestController.wrapper().getContent();
        assertEquals("黄**", wrapper.getRows().get(0).getRealName());
    }

    private static String mask(Map<String, DesensitizationStrategy> map, String type, String value) {
        DesensitizationStrategy strategy = map.get(type);
        assertTrue(strategy.support(value), type);
        return strategy.desensitization(value);
    }
}
