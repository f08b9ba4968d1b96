/*
 * Base for the perm tests: before each test it recreates the perm_demo rows and rewrites the Redis
 * permission state, and after each test it clears the thread's login. Permission configs and
 * per-user permission data go through the plain Redis template as JSON strings, while customer
 * lists use the Spring-serializing template with keys built from the user name. Tests act as a
 * user either with loginAs for direct calls or with login, whose token headers http sends through
 * TestRestTemplate.
 */
package com.valsalin.perm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.stubs.login.LoginStub;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Seeds the business table perm_demo and the Redis state of the users 9001..9004 (007/008 tests).
 * Rows: 1 dept 10 shop S1 salesmen 1,5 customer 100; 2 dept 20 shop S2 salesman 2 customer 200;
 * 3 dept 10 no shop salesman 5 customer 300; 4 dept 30 shop S3 no salesman customer 100.
 */
public abstract class PermTestSupport extends BaseTest {

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected PermDemoMapper permDemoMapper;

    @Autowired
    protected TestRestTemplate restTemplate;

    @Autowired
    private LoginStub loginStub;

    @BeforeEach
    void seed() {
        // Created only if absent and then emptied, so repeated runs against the same database
        // always start from the four rows below.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS perm_demo (id BIGINT PRIMARY KEY, dept_id BIGINT NULL, shop_code VARCHAR(20) NULL,"
                + " sales_man_ids VARCHAR(200) NULL, customer_id BIGINT NULL, mobile VARCHAR(256) NULL, real_name VARCHAR(50) NULL,"
                + " sys_company_id BIGINT NULL, sys_depart_id BIGINT NULL, create_time DATETIME NULL, create_user_id BIGINT NULL,"
                + " create_user_name VARCHAR(50) NULL, owner_user_id BIGINT NULL, owner_user_name VARCHAR(50) NULL, update_time DATETIME NULL,"
                + " update_user_id BIGINT NULL, update_user_name VARCHAR(50) NULL, is_delete INT NULL)");
        jdbcTemplate.update("DELETE FROM perm_demo");
        row(1L, 10L, "S1", "1,5", 100L, "13812345601", "黄晓明");
        row(2L, 20L, "S2", "2", 200L, "13812345602", "李小龙");
        row(3L, 10L, null, "5", 300L, "13812345603", "王大锤");
        row(4L, 30L, "S3", null, 100L, "13812345604", "张三丰");

        // One config per permission code, naming the column that code filters on: dept_id for
        // perm_t_dept, shop_code for perm_t_shop.
        config("perm_t_dept", "dept_id", "部门权限");
        config("perm_t_shop", "shop_code", "店铺权限");
        // User 9001 may read dept 10, which covers rows 1 and 3.
        permission("perm_t_dept", 9001L, "[{\"dataPermissionCode\":\"perm_t_dept\",\"sourceDataId\":10,\"isRead\":true}]");
        // User 9003 combines a read entry with an isReadExclude entry for dept 20.
        permission("perm_t_dept", 9003L, "[{\"dataPermissionCode\":\"perm_t_dept\",\"sourceDataId\":-1,\"isRead\":true},"
                + "{\"dataPermissionCode\":\"perm_t_dept\",\"sourceDataId\":20,\"isReadExclude\":true}]");
        // Deleted rather than written, so user 9004 has no stored perm_t_dept data in any test,
        // whatever an earlier test left in Redis.
        RedisHelper.getRedisTemplate().delete(dataKey("perm_t_dept", 9004L));
        // User 9002 may read shop S1, matching row 1 by sourceDataCode.
        permission("perm_t_shop", 9002L, "[{\"dataPermissionCode\":\"perm_t_shop\",\"sourceDataId\":1,\"sourceDataCode\":\"S1\",\"isRead\":true}]");
        // The key ends in the user name that loginAs and login build, perm_u plus the id; user
        // 9002 is limited to customer 100, which covers rows 1 and 4.
        RedisHelper.getSpringSerializeRedisTemplate().opsForValue().set("valsalin:login:user_customer:perm_u9002", "{\"customerIds\":\"100\"}");
        // Union customer list of user 9001: customer 200, the customer of row 2.
        RedisHelper.getSpringSerializeRedisTemplate().opsForValue().set("valsalin:login:user_union_customer:perm_u9001", "{\"customerIds\":\"200\"}");
    }

    @AfterEach
    void logout() {
        // Without this a user set by loginAs would stay on the test thread and carry into the next
        // test.
        LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
    }

    private void row(Long id, Long deptId, String shopCode, String salesManIds, Long customerId, String mobile, String realName) {
        PermDemo demo = new PermDemo();
        demo.setId(id);
        demo.setDeptId(deptId);
        demo.setShopCode(shopCode);
        demo.setSalesManIds(salesManIds);
        demo.setCustomerId(customerId);
        demo.setMobile(mobile);
        demo.setRealName(realName);
        permDemoMapper.insert(demo);
    }

    protected static void config(String code, String columns, String desc) {
        JSONObject config = new JSONObject();
        config.put("permissionCode", code);
        config.put("permissionDesc", desc);
        config.put("permissionDataUrl", "/perm/" + code);
        config.put("sysApplicationName", "perm-app");
        config.put("permissionColumnName", columns);
        RedisHelper.getRedisTemplate().opsForValue().set("dynamicform:permission_config:" + code, config.toJSONString());
    }

    protected static void permission(String code, Long userId, String json) {
        RedisHelper.getRedisTemplate().opsForValue().set(dataKey(code, userId), json);
    }

    /**
     * Shared by permission and the 9004 delete, so both address the same entry for a code and
     * user.
     */
    protected static String dataKey(String code, Long userId) {
        return "valsalin:sys:permission:data:" + code + ":" + userId;
    }

    /** logs a non-admin user in for this thread (no HTTP request: 004 reads the thread's user) */
    protected static void loginAs(long userId, String salesManIds) {
        LoginUserInfo user = new LoginUserInfo();
        user.setUserId(userId);
        user.setUserName("perm_u" + userId);
        user.setSalesManIds(salesManIds);
        // Sets only user id, name and salesman ids; the name prefix has to match the customer keys
        // seeded above.
        LoginUserInfoHelper.setLoginUserInfoThreadLocal(user);
    }

    /** logs a non-admin user in through the login stand-in; headers of its requests */
    protected HttpHeaders login(long userId) {
        JSONObject loginJson = new JSONObject();
        loginJson.put("id", userId);
        loginJson.put("userName", "perm_u" + userId);
        loginJson.put("loginSystem", "xqy_dms");
        HttpHeaders headers = new HttpHeaders();
        // The token comes from LoginStub for the given user and goes in the token header with the
        // same loginSystem as the login payload.
        headers.set("token", loginStub.login(loginJson));
        headers.set("loginSystem", "xqy_dms");
        return headers;
    }

    /** GET (body null) or POST of JSON; the response body as JSON */
    protected JSONObject http(String url, HttpHeaders headers, Object body) {
        HttpHeaders requestHeaders = headers == null ? new HttpHeaders() : headers;
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Object> entity = new HttpEntity<>(body, requestHeaders);
        // A null body selects GET, anything else POST; the body is read as a string and parsed
        // with fastjson so callers can navigate the JSON directly.
        return JSON.parseObject(restTemplate.exchange(url, body == null ? HttpMethod.GET : HttpMethod.POST, entity, String.class).getBody());
    }

    protected static List<Long> ids(List<PermDemo> rows) {
        return rows.stream().map(PermDemo::getId).collect(Collectors.toList());
    }

    protected static List<Long> ids(JSONArray rows) {
        List<Long> result = new ArrayList<>();
        rows.forEach(row -> result.add(((JSONObject) row).getLong("id")));
        return result;
    }
}
