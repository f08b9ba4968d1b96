/*
 * Checks the data-permission layer through helpers inherited from PermTestSupport: http, login,
 * loginAs, ids, config, permission, permDemoMapper and jdbcTemplate. It covers the rows each user
 * id sees and sensitive-column blanking configured in Redis. It also covers AES column encryption
 * that matches MySQL's, permission metadata returned with grid data, permission id strings and
 * role detection, and the condition branches of the query interceptor. The expected ids assume the
 * perm_demo rows 1 to 4 and the permission entries of users 9001 to 9006.
 */
package com.valsalin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.model.dto.DataPermissionConfig;
import com.valsalin.dynamicform.model.dto.FormColumn;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.framework.datapermission.enums.UserPermissionType;
import com.valsalin.framework.datapermission.model.UserDataPermissionHelper;
import com.valsalin.framework.datapermission.model.UserSensitiveColumn;
import com.valsalin.framework.datapermission.util.DataPermissionUtil;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.security.encrypt.config.EncryptConfig;
import com.valsalin.framework.util.AesUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 007_datapermission: row permission, sensitive columns, encrypted columns, page permissions, permission ids.
 */
class DataPermissionTest extends PermTestSupport {

    /**
     * Holds the key that produces the expected ciphertext, so the stored values can be compared
     * directly.
     */
    @Autowired
    private EncryptConfig encryptConfig;

    @Test
    void job007a_ordinaryUserSeesPermittedRowsAdminAll() {
        // User 9001 sees rows 1 and 3 only, while the call without a login below sees all four.
        JSONObject user = http("/perm-test/rows", login(9001L), null);
        assertEquals(List.of(1L, 3L), ids(user.getJSONArray("content")));
        JSONObject admin = http("/perm-test/rows", null, null);
        assertEquals(List.of(1L, 2L, 3L, 4L), ids(admin.getJSONArray("content")));
    }

    @Test
    void job007b_sensitiveColumnsBlanked() {
        // Hash field perm_demo with value real_name marks that column as sensitive for user 9001.
        RedisHelper.getRedisTemplate().opsForHash().put("dynamicform:sensitive:DEFAULT_SENSITIVE:9001", "perm_demo", "real_name");
        loginAs(9001L, null);
        List<PermDemo> rows = permDemoMapper.selectSensitive();
        assertEquals(List.of(1L, 3L), ids(rows));
        // The sensitive column comes back null while the unlisted mobile column keeps its value.
        assertNull(rows.get(0).getRealName());
        assertEquals("13812345601", rows.get(0).getMobile());
        // the setting covers one result set only
        assertEquals("黄晓明", permDemoMapper.selectById(1L).getRealName());
        // a row whose selected columns are all null comes back as null; the rows after it are still masked
        jdbcTemplate.update("UPDATE perm_demo SET real_name = NULL, mobile = NULL WHERE id = 1");
        loginAs(9001L, null);
        rows = permDemoMapper.selectSensitiveNames();
        assertNull(rows.get(0));
        assertNull(rows.get(1).getRealName());
        // masking that fails (a dynamic-form permission on a code column) fails the query instead of returning plain values
        DataPermissionConfig shop = new DataPermissionConfig();
        shop.setPermissionCode("perm_t_shop");
        shop.setPermissionColumnName("shop_code");
        UserSensitiveColumn column = new UserSensitiveColumn();
        column.setSensitiveIntercept(true);
        column.setTableName("perm_demo");
        column.setTableColumnListConfigMap(Map.of("perm_demo", List.of("mobile")));
        column.setSensitivePermission(true);
        column.setSensitivePermissionConfigList(List.of(shop));
        // Set directly on the thread's helper, so the next query uses this config and not the one
        // from the login.
        UserDataPermissionHelper.setUserSensitiveColumn(column);
        // Any exception counts, as long as the query does not return unmasked values.
        assertThrows(Exception.class, () -> permDemoMapper.selectShopJson());
    }

    @Test
    void job007c_encryptedColumnsRoundTrip() {
        String key = encryptConfig.getKey();
        // The stored value equals MySQL-style AES of the plaintext under the configured key, while
        // the mapper reads it back in plain text.
        assertEquals(AesUtil.encryptMysql("13812345601", key), raw(1L));
        assertEquals("13812345601", permDemoMapper.selectById(1L).getMobile());
        PermDemo update = new PermDemo();
        update.setId(2L);
        update.setMobile("13900000002");
        // updateById encrypts on write, as the raw read below shows.
        permDemoMapper.updateById(update);
        assertEquals(AesUtil.encryptMysql("13900000002", key), raw(2L));
        assertEquals("13900000002", permDemoMapper.selectById(2L).getMobile());
        // dynamic-form rows: columns whose config says decrypt; a plaintext value reads back as the default
        jdbcTemplate.update("UPDATE perm_demo SET mobile = ? WHERE id = 4", "plain");
        FormColumn mobile = new FormColumn();
        mobile.setColumnName("mobile");
        mobile.setColumnConfig("{\"decrypt\":true,\"decryptDefaultValue\":\"***\"}");
        FormTable formTable = new FormTable();
        formTable.setTableName("perm_demo_json");
        formTable.setFormColumnList(List.of(mobile));
        List<JSONObject> rows = permDemoMapper.selectJson(formTable);
        assertEquals("13812345601", rows.get(0).getString("mobile"));
        assertEquals("***", rows.get(3).getString("mobile"));
    }

    @Test
    void job007d_pagePermissionsInDataConfig() {
        // Adds a permission config for sg_store_in, which the transfer grid is expected to list
        // after the department config.
        config("sg_store_in", "store_id", "入库店仓");
        JSONArray permissions = http("/perm-test/rows", login(9001L), null).getJSONObject("dataConfig").getJSONArray("permissions");
        JSONObject dept = permissions.getJSONObject(0);
        assertEquals("perm_t_dept", dept.getString("permissionCode"));
        assertEquals("部门权限", dept.getString("permissionDesc"));
        assertEquals("/perm/perm_t_dept", dept.getString("url"));
        assertEquals("perm-app", dept.getString("app"));
        // a transfer grid also lists the warehouse/store configs that exist
        JSONArray transfer = http("/perm-test/transfer", login(9001L), null).getJSONObject("dataConfig").getJSONArray("permissions");
        // The transfer grid lists the department config and the sg_store_in config.
        assertEquals(2, transfer.size());
        assertEquals("sg_store_in", transfer.getJSONObject(1).getString("permissionCode"));
    }

    @Test
    void job007e_permissionIdsAndRoles() {
        // 9001 has department 10, and 9003 has an empty permitted list with department 20
        // excluded.
        assertEquals("10", DataPermissionUtil.getPermissionDataIds(9001L, "perm_t_dept"));
        assertEquals("", DataPermissionUtil.getPermissionDataIds(9003L, "perm_t_dept"));
        // 9004, which sees no rows in the interceptor test, gets "-9999".
        assertEquals("-9999", DataPermissionUtil.getPermissionDataIds(9004L, "perm_t_dept"));
        assertEquals(Map.of("PERMISSION", "", "EXCLUDE_PERMISSION", "20"), DataPermissionUtil.getPermissionDataIdMap(9003L, "perm_t_dept"));
        assertEquals("20", DataPermissionUtil.excludePermissionDataIds(9003L, "perm_t_dept"));
        loginAs(9005L, "5");
        assertEquals(UserPermissionType.SALES_MAN, DataPermissionUtil.getUserPermissionRole(9005L));
        loginAs(9002L, null);
        assertEquals(UserPermissionType.CUSTOMER, DataPermissionUtil.getUserPermissionRole(9002L));
        loginAs(9003L, null);
        // sourceDataId -1 on both codes, on top of the login, is what makes 9003 count as ALL.
        permission("mdm_cause_dept_child", 9003L, "[{\"sourceDataId\":-1,\"isRead\":true}]");
        permission("mdm_company", 9003L, "[{\"sourceDataId\":-1,\"isRead\":true}]");
        assertEquals(UserPermissionType.ALL, DataPermissionUtil.getUserPermissionRole(9003L));
        loginAs(9004L, null);
        assertEquals(UserPermissionType.NO_ALL, DataPermissionUtil.getUserPermissionRole(9004L));
    }

    @Test
    void conditionBranchesOfTheInterceptor() {
        // all rows but the excluded dept; no permission entry: no rows
        loginAs(9003L, null);
        // 9003 sees every row except row 2, which belongs to the excluded department 20.
        assertEquals(List.of(1L, 3L, 4L), ids(permDemoMapper.selectByDept()));
        loginAs(9004L, null);
        assertEquals(List.of(), ids(permDemoMapper.selectByDept()));
        // CODE column or null, salesman 5 in the comma list, customer 100; the old OR stays bracketed
        loginAs(9002L, "5");
        assertEquals(List.of(1L), ids(permDemoMapper.selectMixed()));
        // union: dept 10 OR union customer 200, placed inside the FROM sub-select
        loginAs(9001L, null);
        assertEquals(List.of(1L, 2L, 3L), ids(permDemoMapper.selectUnion()));
        // union with an "all" code: the union group holds for every row
        permission("perm_t_dept", 9006L, "[{\"dataPermissionCode\":\"perm_t_dept\",\"sourceDataId\":-1,\"isRead\":true}]");
        RedisHelper.getSpringSerializeRedisTemplate().opsForValue().set("valsalin:login:user_union_customer:perm_u9006", "{\"customerIds\":\"200\"}");
        loginAs(9006L, null);
        assertEquals(List.of(1L, 2L, 3L, 4L), ids(permDemoMapper.selectUnion()));
        // without the aspect nothing is filtered
        assertEquals(4, permDemoMapper.selectList(null).size());
    }

    private String raw(Long id) {
        // Reads the stored column through JDBC and not the mapper, so the value is the ciphertext,
        // not the decrypted text.
        return jdbcTemplate.queryForObject("SELECT mobile FROM perm_demo WHERE id = ?", String.class, id);
    }
}
