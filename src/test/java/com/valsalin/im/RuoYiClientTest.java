/*
 * Runs the RuoYi client against a stub server. It covers the cached admin token, creating,
 * updating, syncing and deleting departments and users, and starting, reading and terminating a
 * workflow instance. Write calls return response objects that assertOk converts to JSON, requiring
 * code 200. Ids of created records are read back from the stub or through a lookup by mobile.
 */
package com.valsalin.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.ruoyi.RuoYiClient;
import com.valsalin.framework.ruoyi.model.RuoYiProcessInstanceInfo;
import com.valsalin.framework.ruoyi.model.RuoYiProcessInstanceStatus;
import com.valsalin.framework.ruoyi.model.RuoYiUserInfo;
import com.valsalin.framework.ruoyi.request.SyncUserRequest;
import com.valsalin.stubs.im.RuoYiStub;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RuoYiClientTest extends BaseTest {

    /**
     * Redis key under which the client caches the admin token.
     */
    private static final String ADMIN_TOKEN_KEY = "valsalin:ruoyi:access_token:admin";

    @Autowired
    private RuoYiClient ruoYi;

    @Autowired
    private RuoYiStub stub;

    /**
     * Converts any response to JSON with fastjson and requires code 200, printing the whole
     * response if the check fails.
     */
    private static void assertOk(Object response) {
        assertEquals(200, ((JSONObject) JSONObject.toJSON(response)).getIntValue("code"), String.valueOf(JSONObject.toJSON(response)));
    }

    @Test
    void tokenCachedWithTimeoutAndRenewedWhenRejected() {
        // A stale token is planted first. getAccessToken must replace it with one the stub accepts
        // and store that in Redis with an expiry of at most 1800 seconds.
        RedisHelper.getRedisTemplate().opsForValue().set(ADMIN_TOKEN_KEY, "stale-token");
        String token = ruoYi.getAccessToken();
        assertNotEquals("stale-token", token);
        assertTrue(stub.isTokenValid(token));
        assertEquals(token, RedisHelper.getRedisTemplate().opsForValue().get(ADMIN_TOKEN_KEY));
        long ttl = RedisHelper.getRedisTemplate().getExpire(ADMIN_TOKEN_KEY);
        assertTrue(ttl > 0 && ttl <= 1800, "ttl " + ttl);
        assertEquals(token, ruoYi.getAccessToken());
    }

    @Test
    void job021a_usersAndDepartmentsCreatedSyncedDeleted() throws Exception {
        assertOk(ruoYi.createDeptInfo("测试部A", 100L, 0));
        // The create call is followed by a stub lookup by name to learn the new department's id.
        Long deptId = stub.findDeptIdByName("测试部A");
        assertOk(ruoYi.updateDeptInfo(deptId, "测试部A1", 100L, 3, 0));
        assertEquals("测试部A1", ruoYi.selectDepartInfoByDepartId(String.valueOf(deptId)).getDeptName());

        assertOk(ruoYi.createUserInfo("ry_a", "用户A", "13711110001", "user123", deptId, 0));
        RuoYiUserInfo user = ruoYi.selectUserInfoByMobile("13711110001");
        assertEquals("测试部A1", user.getDeptList().get(0).getDeptName());
        // Lookups by mobile and by user id must give equal objects.
        assertEquals(user, ruoYi.selectUserInfoByUserId(user.getUserId()));
        // Changing the mobile makes the old number unfindable, which is checked after the role
        // update.
        assertOk(ruoYi.updateUserInfo(Long.parseLong(user.getUserId()), "ry_a", "用户A改", "13711110002", deptId, 0));
        // A partial update through SyncUserRequest carries only the id, the nickname and the role
        // ids.
        SyncUserRequest request = new SyncUserRequest();
        request.setUserId(Long.parseLong(user.getUserId()));
        request.setNickName("用户A再改");
        request.setRoleIds(new int[]{9});
        assertOk(ruoYi.updateUserInfo(request));
        assertEquals(List.of(2), stub.findUserByName("ry_a").getJSONArray("roleIds").toJavaList(Integer.class));
        assertEquals("用户A再改", stub.findUserByName("ry_a").getString("nickName"));
        assertNull(ruoYi.selectUserInfoByMobile("13711110001"));

        // Synced records are linked by third-party ids: the user names T-D1 and ends up in the
        // department synced under that id.
        assertOk(ruoYi.syncDepartInfo("同步部", "T-D1", "0", 0));
        assertOk(ruoYi.syncUserInfo("ry_sync", "同步用户", "13711110003", "user123", 0, "T-U1", "T-D1"));
        assertEquals("同步部", stub.findDeptByThirdId("T-D1").getString("deptName"));
        RuoYiUserInfo synced = ruoYi.selectUserInfoByMobile("13711110003");
        assertEquals("同步部", synced.getDeptList().get(0).getDeptName());
        // A mobile with a +86 prefix is stored and found exactly as written.
        assertOk(ruoYi.createUserInfo("ry_plus", "加号用户", "+8613711110009", "user123", deptId, 0));
        RuoYiUserInfo plus = ruoYi.selectUserInfoByMobile("+8613711110009");
        assertEquals("+8613711110009", plus.getUserPhoneNumber());

        // One call deletes all three users.
        assertOk(ruoYi.deleteUserInfo(List.of(Long.parseLong(user.getUserId()), Long.parseLong(synced.getUserId()), Long.parseLong(plus.getUserId()))));
        assertNull(ruoYi.selectUserInfoByMobile("13711110002"));
        assertOk(ruoYi.deleteDeptInfo(deptId));
        assertNull(ruoYi.selectDepartInfoByDepartId(String.valueOf(deptId)));
    }

    @Test
    void job021b_workflowStartedReadTerminated() throws Exception {
        // A workflow key resolves to its definition id, and an unknown key gives null. Starting an
        // unknown key throws, with the code in the message.
        assertEquals("leave:1:10004", ruoYi.selectWorkflowDefinition("leave").getId());
        assertNull(ruoYi.selectWorkflowDefinition("no-such-flow"));
        assertTrue(assertThrows(Exception.class, () -> ruoYi.createProcessInstance("no-such-flow", "", 100L, new JSONObject()))
                .getMessage().contains("未查询到Code=no-such-flow"));

        assertOk(ruoYi.createUserInfo("ry_flow", "流程用户", "13711110005", "user123", 100L, 0));
        String userId = ruoYi.selectUserInfoByMobile("13711110005").getUserId();
        JSONObject form = new JSONObject();
        form.put("days", 2);
        String instanceId = ruoYi.createProcessInstance("leave", userId, 100L, form);
        // Instance ids are two numbers joined by :::.
        assertTrue(instanceId.matches("\\d+:::\\d+"), instanceId);

        RuoYiProcessInstanceInfo info = ruoYi.selectProcessInstanceInfo(instanceId);
        assertEquals(instanceId, info.getProcessInstanceId());
        assertEquals(RuoYiProcessInstanceStatus.RUNNING, info.getProcessInstanceStatus());
        assertEquals("ry_flow", info.getStartUserInfo().getUserName());
        assertEquals(userId, info.getStartUserId());

        // Terminating reports true once and leaves the instance COMPLETED. Repeating it, or
        // passing an id without the ::: separator, returns false.
        assertTrue(ruoYi.terminateProcessInstance(instanceId));
        assertEquals(RuoYiProcessInstanceStatus.COMPLETED, ruoYi.selectProcessInstanceInfo(instanceId).getProcessInstanceStatus());
        assertFalse(ruoYi.terminateProcessInstance(instanceId));
        assertFalse(ruoYi.terminateProcessInstance("no-separator"));
        // An unknown but well-formed id yields null.
        assertNull(ruoYi.selectProcessInstanceInfo("999999:::1"));
    }
}
