/*
 * Exercises the DingTalk wrapper service against a stub that answers DingTalk endpoints, counts
 * calls per path and records sent messages. Caching is checked by clearing Redis keys first and
 * then comparing stub call counts before and after repeated lookups. The tests cover the app
 * token, the department tree and user lookups, and an approval instance from creation through
 * execution to termination. They also cover robot messages and how failures surface: as null or
 * false for some calls, as exceptions for others, and as fail results for sends.
 */
package com.valsalin.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.request.OapiProcessinstanceCreateRequest.FormComponentValueVo;
import com.taobao.api.ApiException;
import com.valsalin.BaseTest;
import com.valsalin.framework.dingtalk.DingTalkWrapperService;
import com.valsalin.framework.dingtalk.model.BatchSendMsgResultDTO;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceInfo;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceOperationResult;
import com.valsalin.framework.dingtalk.model.OaProcessInstanceStatus;
import com.valsalin.framework.dingtalk.model.OaProcessOperationType;
import com.valsalin.framework.dingtalk.model.SelectProcessInstanceInfoListResult;
import com.valsalin.framework.dingtalk.model.SystemDepartInfo;
import com.valsalin.framework.dingtalk.model.SystemUserInfo;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.stubs.im.DingTalkStub;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DingTalkWrapperServiceTest extends BaseTest {

    @Autowired
    private DingTalkWrapperService dingTalk;

    @Autowired
    private DingTalkStub stub;

    private static FormComponentValueVo form(String name, String value) {
        FormComponentValueVo vo = new FormComponentValueVo();
        vo.setName(name);
        vo.setValue(value);
        return vo;
    }

    /**
     * Messages the stub recorded for one channel, selected by the channel field each record
     * carries.
     */
    private List<JSONObject> sent(String channel) {
        return stub.getSentMessages().stream().filter(m -> channel.equals(m.getString("channel"))).collect(Collectors.toList());
    }

    @Test
    void job009a_appTokenFetchedOnceThenReadFromRedis() throws Exception {
        // Dropping the cached token forces the first call to fetch one from the stub. The second
        // call must be served from Redis, so the endpoint count rises by exactly one.
        RedisHelper.getRedisTemplate().delete("valsalin:dingtalk:access_token");
        int calls = stub.callCount("/v1.0/oauth2/accessToken");
        String token = dingTalk.selectAccessToken();
        assertEquals(token, dingTalk.selectAccessToken());
        assertEquals(calls + 1, stub.callCount("/v1.0/oauth2/accessToken"));
        assertEquals(token, RedisHelper.getRedisTemplate().opsForValue().get("valsalin:dingtalk:access_token"));
        // getExpire returns seconds, and the 5000 to 5400 window shows the token is cached with an
        // expiry of at most 5400 seconds.
        long ttl = RedisHelper.getRedisTemplate().getExpire("valsalin:dingtalk:access_token");
        assertTrue(ttl > 5000 && ttl <= 5400, "ttl " + ttl);
    }

    @Test
    void job009b_departmentsAndUsers() throws Exception {
        // Clears the cached departments 1 to 4 so the lookups below go to the stub and fill the
        // cache again.
        RedisHelper.getRedisTemplate().delete(List.of("valsalin:dingtalk:depart_info:1", "valsalin:dingtalk:depart_info:2",
                "valsalin:dingtalk:depart_info:3", "valsalin:dingtalk:depart_info:4"));
        List<SystemDepartInfo> tree = dingTalk.selectDepartAndUserInfo();
        // Top-level departments come back with their children and each department's users
        // attached.
        assertEquals(List.of("研发部", "销售部"), tree.stream().map(SystemDepartInfo::getName).collect(Collectors.toList()));
        SystemDepartInfo backend = tree.get(0).getChildDepartInfoList().get(0);
        assertEquals("后端组", backend.getName());
        assertEquals("zhangsan", backend.getUserInfoList().get(0).getUserId());
        // selectDepart(null, false) returns the top level without children, while the no-argument
        // form includes them.
        assertTrue(dingTalk.selectDepart(null, false).get(0).getChildDepartInfoList().isEmpty());
        assertEquals("后端组", dingTalk.selectDepart().get(0).getChildDepartInfoList().get(0).getName());

        // Department 4 gets its parent resolved one level only; the parent's own parent stays
        // null.
        SystemDepartInfo dept4 = dingTalk.selectDepartById(4L);
        assertEquals("研发部", dept4.getParentDepartInfo().getName());
        assertNull(dept4.getParentDepartInfo().getParentDepartInfo());
        assertTrue(RedisHelper.getRedisTemplate().hasKey("valsalin:dingtalk:depart_info:4"));
        // 研发部 was cached by that parent lookup, without its own parent
        assertEquals("总公司", dingTalk.selectDepartById(2L).getParentDepartInfo().getName());

        assertEquals("lisi", dingTalk.selectUserIdByMobile("13800000002"));
        SystemUserInfo lisi = dingTalk.selectUserInfoByMobile("13800000002");
        // A user in two departments lists both ids, and the department-list lookup returns those
        // departments in the same order.
        assertEquals(List.of(2L, 3L), lisi.getInDepartIdList());
        assertEquals(List.of("研发部", "销售部"), dingTalk.selectUserInfoInDepartListByMobile("13800000002").stream()
                .map(SystemDepartInfo::getName).collect(Collectors.toList()));
        assertEquals("总公司", dingTalk.selectUserInfoInDepartListByUserId("wangwu").get(0).getName());
        // Two code exchanges, one for a login code and one for an OAuth auth code, each resolve to
        // a user.
        assertEquals("zhangsan", dingTalk.selectUserInfoByCode("sns-code-zhangsan").getUserId());
        assertEquals("lisi", dingTalk.selectUserInfoByAuthCode("oauth-code-lisi").getUserId());
    }

    @Test
    void unknownDepartmentAndUserAreRememberedAndNotAskedAgain() throws Exception {
        // Misses must be cached too: two lookups of department 9999, and two of an unknown user,
        // each cost one stub call.
        int deptCalls = stub.callCount("/topapi/v2/department/get");
        assertNull(dingTalk.selectDepartInfoByDeptId(9999L));
        assertNull(dingTalk.selectDepartInfoByDeptId(9999L));
        assertEquals(deptCalls + 1, stub.callCount("/topapi/v2/department/get"));

        int userCalls = stub.callCount("/topapi/v2/user/get");
        assertNull(dingTalk.selectUserInfoByUserId("nobody"));
        assertNull(dingTalk.selectUserInfoByUserId("nobody"));
        assertEquals(userCalls + 1, stub.callCount("/topapi/v2/user/get"));

        // Failures differ by call: an unknown login code yields null, while an unknown auth code
        // surfaces the SDK's TeaException.
        assertNull(dingTalk.selectUserInfoByCode("no-such-code"));
        assertThrows(com.aliyun.tea.TeaException.class, () -> dingTalk.selectUserInfoByAuthCode("no-such-code"));
    }

    @Test
    void job009c_approvalCreatedReadListedExecutedTerminated() throws Exception {
        // The list queries filter by start time, so the window opens one second before the
        // instances are created.
        Date start = new Date(System.currentTimeMillis() - 1000);
        // The attachment form value is a JSON array of file descriptors, and the stored record
        // later exposes its file name.
        String files = "[{\"fileId\":\"F-1\",\"fileName\":\"leave.pdf\",\"fileType\":\"pdf\",\"fileSize\":\"1024\"}]";
        String first = dingTalk.createProcessInstance("PROC-LEAVE", "zhangsan", 4L, List.of(form("事由", "年假"), form("附件", files)));
        String second = dingTalk.createProcessInstance("PROC-LEAVE", "zhangsan", 4L, List.of(form("事由", "事假")));

        OaProcessInstanceInfo info = dingTalk.selectProcessInstanceInfo(first);
        assertEquals(first, info.getProcessInstanceId());
        assertEquals(OaProcessInstanceStatus.RUNNING, info.getStatus());
        // The originator's department is resolved from id 4 to its name, and the first task's
        // assignee to a user object.
        assertEquals("后端组", info.getOriginatorDepartInfo().getName());
        assertEquals("zhangsan", info.getOriginatorUserId());
        assertEquals("leave.pdf", info.getOaProcessInstanceRecordList().get(0).getAttachmentList().get(0).getFileName());
        String taskId = info.getOaProcessInstanceTaskList().get(0).getTaskId();
        assertEquals("lisi", info.getOaProcessInstanceTaskList().get(0).getSysUserInfo().getUserId());

        // the page size is sent: one per page, a cursor for the next
        SelectProcessInstanceInfoListResult page = dingTalk.selectProcessInstanceInfoList("PROC-LEAVE", "zhangsan", start, null, 1, 0);
        assertEquals(1, page.getProcessInstanceInfoList().size());
        assertTrue(page.isHasMoreInstanceInfo());
        // Page size 20 is accepted and 21 raises ApiException, so 20 is the largest page this call
        // allows.
        assertTrue(dingTalk.selectProcessInstanceIdList("PROC-LEAVE", "zhangsan", start, null, 20).containsAll(List.of(first, second)));
        assertThrows(ApiException.class, () -> dingTalk.selectProcessInstanceIdList("PROC-LEAVE", "zhangsan", start, null, 21));
        assertTrue(dingTalk.selectTodoProcessInstanceList("lisi", 0, 20).getTodoWorkRecordInfoList().stream()
                .anyMatch(t -> t.getTaskId().equals(taskId) && t.getProcessInstanceId().equals(first)));

        // Executing a task as someone who is not its assignee returns false rather than throwing;
        // the assignee's call succeeds.
        assertFalse(dingTalk.executeProcessInstance("wangwu", first, taskId, OaProcessInstanceOperationResult.AGREE, "不是我的"));
        assertTrue(dingTalk.executeProcessInstance("lisi", first, taskId, OaProcessInstanceOperationResult.AGREE, "同意"));
        info = dingTalk.selectProcessInstanceInfo(first);
        // After approval a second record of the normal task execution type is added, and a second
        // task appears.
        assertEquals(OaProcessOperationType.EXECUTE_TASK_NORMAL, info.getOaProcessInstanceRecordList().get(1).getOperationType());
        assertEquals("wangwu", info.getOaProcessInstanceTaskList().get(1).getSourceUserId());
        // The attachment URL ends with the instance id and the file id as path segments.
        assertTrue(dingTalk.getProcessInstanceFile(first, "F-1").endsWith("/" + first + "/F-1"));

        // Termination succeeds once; a second attempt on the terminated instance returns false.
        assertTrue(dingTalk.terminateProcessInstance(first));
        assertEquals(OaProcessInstanceStatus.TERMINATED, dingTalk.selectProcessInstanceInfo(first).getStatus());
        assertFalse(dingTalk.terminateProcessInstance(first));
        // An unknown process code is rejected with ApiException.
        assertThrows(ApiException.class, () -> dingTalk.createProcessInstance("NO-SUCH", "zhangsan", 4L, List.of()));
    }

    @Test
    void job009d_messagesSentAndFoundInStandIn() throws Exception {
        // The user ids are comma-separated, and the stub records one smart-bot message per user,
        // hence the count of 2.
        assertTrue(dingTalk.sendSmartBotMessage("zhangsan,lisi", "smart-hello").isSuccess());
        assertEquals(2, sent("smartbot").stream().filter(m -> "smart-hello".equals(m.getString("content"))).count());

        // An unknown user id does not fail the batch; it is returned in the invalid list.
        BatchSendMsgResultDTO text = dingTalk.sendBatchRobotTextMessage("stub-robot-code", List.of("zhangsan", "ghost"), "oto-text");
        assertTrue(text.isSuccess());
        assertEquals(List.of("ghost"), text.getInvalidUserIdList());
        assertTrue(dingTalk.sendBatchRobotMarkDownMessage("stub-robot-code", List.of("lisi"), "标题", "**oto-md**").isSuccess());
        // For markdown, the text sits inside msgParam of the recorded one-to-one message.
        assertTrue(sent("robotOto").stream().anyMatch(m -> "lisi".equals(m.getString("userId"))
                && "**oto-md**".equals(m.getJSONObject("msgParam").getString("text"))));

        assertTrue(dingTalk.sendRobotGroupMarkdownMessage("群标题", "# group-md").isSuccess());
        // The action card mentions the given mobile numbers, which the stub records as atMobiles.
        assertTrue(dingTalk.sendRobotGroupActionCardMessage("卡片", "card-text", List.of("13800000001"), "查看", "http://127.0.0.1/x").isSuccess());
        List<JSONObject> group = sent("robotGroup");
        assertTrue(group.stream().anyMatch(m -> "# group-md".equals(m.getString("text"))));
        assertTrue(group.stream().anyMatch(m -> "card-text".equals(m.getString("text"))
                && m.getJSONArray("atMobiles").contains("13800000001")));
    }

    @Test
    void sendFailuresComeBackAsFailResults() throws Exception {
        // A bad robot code comes back as a fail result whose message contains 机器人不存在 (robot does
        // not exist), not as an exception.
        BatchSendMsgResultDTO badRobot = dingTalk.sendBatchRobotTextMessage("no-robot", List.of("zhangsan"), "x");
        assertFalse(badRobot.isSuccess());
        assertTrue(badRobot.getErrorMsg().contains("机器人不存在"), badRobot.getErrorMsg());
        // This six-argument overload takes a webhook token first, and the stub's error text for an
        // unknown token is passed through verbatim.
        BatchSendMsgResultDTO badWebhook = dingTalk.sendRobotGroupActionCardMessage("wrong-token", "t", "x", List.of(), "b", "http://127.0.0.1");
        assertFalse(badWebhook.isSuccess());
        assertEquals("token is not exist", badWebhook.getErrorMsg());
    }
}
