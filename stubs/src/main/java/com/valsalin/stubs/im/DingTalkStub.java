/*
 * Stands in for the DingTalk servers that 009_dingtalk calls: the old "oapi" HTTP API (departments,
 * users, approvals, smart bot, group robot webhook) and the new API used by the Tea clients (app and
 * user OAuth2 tokens, contact "users/me", robot one-to-one batch send), both on one loopback port.
 * Departments, users, login codes and process codes come from stubs/im-stubs.json; approval
 * instances, tasks and sent messages are kept in memory and can be read by tests.
 */
package com.valsalin.stubs.im;

import static com.valsalin.stubs.im.ImStubHttp.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valsalin.stubs.im.ImStubHttp.Reply;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DingTalkStub {

    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", java.util.TimeZone.getTimeZone("GMT+8"));

    @Value("${stubs.dingtalk.port}")
    private int port;

    private HttpServer server;

    private JSONObject apps;
    private List<String> robotTokens;
    private List<String> robotCodes;
    private final Map<Long, JSONObject> departments = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private JSONObject snsCodes;
    private JSONObject oauthCodes;
    private JSONObject processes;
    /** user access token of the new API → unionid */
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> instances = new ConcurrentHashMap<>();
    private final List<String> instanceOrder = new CopyOnWriteArrayList<>();
    private final AtomicLong idSequence = new AtomicLong(System.currentTimeMillis() % 1_000_000L * 1000L);

    /** every message sent through any of the four message paths, with a "channel" field */
    private final List<JSONObject> sentMessages = new CopyOnWriteArrayList<>();
    /** calls per path, for tests that check caching */
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    @PostConstruct
    public void start() throws Exception {
        JSONObject seed = ImStubHttp.seed("dingtalk");
        apps = seed.getJSONObject("apps");
        robotTokens = seed.getJSONArray("robotTokens").toJavaList(String.class);
        robotCodes = seed.getJSONArray("robotCodes").toJavaList(String.class);
        for (JSONObject dept : seed.getJSONArray("departments").toJavaList(JSONObject.class)) {
            departments.put(dept.getLong("dept_id"), dept);
        }
        for (JSONObject user : seed.getJSONArray("users").toJavaList(JSONObject.class)) {
            users.put(user.getString("userid"), user);
        }
        snsCodes = seed.getJSONObject("snsCodes");
        oauthCodes = seed.getJSONObject("oauthCodes");
        processes = seed.getJSONObject("processes");
        server = ImStubHttp.start("DingTalk", port, this::handle);
    }

    @PreDestroy
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public List<JSONObject> getSentMessages() {
        return sentMessages;
    }

    public int callCount(String path) {
        return calls.getOrDefault(path, new AtomicInteger()).get();
    }

    public JSONObject getInstance(String processInstanceId) {
        return instances.get(processInstanceId);
    }

    private Reply handle(HttpExchange exchange, JSONObject p) {
        String path = exchange.getRequestURI().getPath();
        calls.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        try {
            return path.startsWith("/v1.0/") ? handleNewApi(exchange, path, p) : handleOapi(path, p);
        } catch (RuntimeException ex) {
            // a malformed request: the oapi answers HTTP 200 with an errcode, the new API a 4xx
            return path.startsWith("/v1.0/") ? newApiError(400, "invalidParameter", String.valueOf(ex.getMessage()))
                    : oapiError(40035, "不合法的参数:" + ex.getMessage());
        }
    }

    private Reply handleOapi(String path, JSONObject p) {
        if ("/robot/send".equals(path)) {
            return robotSend(p);
        }
        if ("/sns/getuserinfo_bycode".equals(path)) {
            if (!apps.containsKey(p.getString("accessKey"))) {
                return oapiError(40089, "不合法的accessKey");
            }
            // A seeded temporary code keeps mapping to the same unionid on every call, while
            // DingTalk accepts a temporary login code only once, so tests can reuse a code here
            // that would fail against the real service.
            String unionId = snsCodes.getString(p.getString("tmp_auth_code"));
            return unionId == null ? oapiError(40078, "不存在的临时授权码") : ok("user_info", json("unionid", unionId));
        }
        if (!validAppToken(p.getString("access_token"))) {
            return oapiError(40014, "不合法的access_token");
        }
        return switch (path) {
            case "/topapi/v2/department/listsub" -> {
                long parentId = p.containsKey("dept_id") ? p.getLongValue("dept_id") : 1L;
                if (!departments.containsKey(parentId)) {
                    yield oapiError(40009, "不合法的部门id");
                }
                yield ok("result", departments.values().stream().filter(d -> d.getLongValue("parent_id") == parentId)
                        .sorted((a, b) -> Long.compare(a.getLongValue("dept_id"), b.getLongValue("dept_id"))).collect(Collectors.toList()));
            }
            case "/topapi/v2/department/get" -> {
                JSONObject dept = departments.get(p.getLong("dept_id"));
                yield dept == null ? oapiError(40009, "不合法的部门id") : ok("result", dept);
            }
            case "/topapi/v2/user/list" -> userList(p);
            case "/topapi/v2/user/get" -> {
                JSONObject user = users.get(p.getString("userid"));
                yield user == null ? oapiError(60121, "找不到该用户") : ok("result", user);
            }
            case "/topapi/v2/user/getbymobile" -> users.values().stream().filter(u -> StringUtils.equals(u.getString("mobile"), p.getString("mobile")))
                    .findFirst().map(u -> ok("result", json("userid", u.getString("userid")))).orElse(oapiError(60121, "找不到该用户"));
            case "/topapi/user/getbyunionid" -> users.values().stream().filter(u -> StringUtils.equals(u.getString("unionid"), p.getString("unionid")))
                    .findFirst().map(u -> ok("result", json("contact_type", 0, "userid", u.getString("userid")))).orElse(oapiError(60121, "找不到该用户"));
            case "/topapi/processinstance/create" -> createInstance(p);
            case "/topapi/processinstance/get" -> {
                JSONObject instance = instances.get(p.getString("process_instance_id"));
                yield instance == null ? oapiError(880002, "审批实例不存在") : ok("process_instance", instance);
            }
            case "/topapi/processinstance/list" -> listInstances(p, false);
            case "/topapi/processinstance/listids" -> listInstances(p, true);
            case "/topapi/process/instance/execute" -> executeTask(ImStubHttp.object(p, "request"));
            case "/topapi/process/instance/terminate" -> terminate(ImStubHttp.object(p, "request"));
            case "/topapi/process/workrecord/task/query" -> todoList(p);
            case "/topapi/processinstance/file/url/get" -> fileUrl(ImStubHttp.object(p, "request"));
            case "/topapi/smartbot/msg/push" -> {
                JSONObject msg = ImStubHttp.object(p, "msg");
                for (String userId : p.getString("user_id_list").split(",")) {
                    sentMessages.add(json("channel", "smartbot", "userId", userId, "msgtype", msg.getString("msgtype"),
                            "content", msg.getJSONObject("text").getString("content")));
                }
                yield ok("result", json("request_id", String.valueOf(idSequence.incrementAndGet())));
            }
            default -> new Reply(404, json("errcode", 404, "errmsg", "not found"));
        };
    }

    private boolean validAppToken(String token) {
        return token != null && token.startsWith("at-") && apps.containsKey(token.substring(3));
    }

    private Reply ok(String key, Object value) {
        return new Reply(200, json("errcode", 0, "errmsg", "ok", key, value, "request_id", String.valueOf(idSequence.incrementAndGet())));
    }

    private Reply oapiError(int errcode, String errmsg) {
        return new Reply(200, json("errcode", errcode, "errmsg", errmsg));
    }

    private Reply userList(JSONObject p) {
        long deptId = p.getLongValue("dept_id");
        if (!departments.containsKey(deptId)) {
            return oapiError(40009, "不合法的部门id");
        }
        int cursor = p.getIntValue("cursor");
        int size = p.containsKey("size") ? p.getIntValue("size") : 100;
        List<JSONObject> all = users.values().stream().filter(u -> u.getJSONArray("dept_id_list").toJavaList(Long.class).contains(deptId))
                .sorted((a, b) -> a.getString("userid").compareTo(b.getString("userid"))).collect(Collectors.toList());
        List<JSONObject> page = all.subList(Math.min(cursor, all.size()), Math.min(cursor + size, all.size()));
        boolean hasMore = cursor + size < all.size();
        JSONObject result = json("has_more", hasMore, "list", page);
        if (hasMore) {
            result.put("next_cursor", cursor + size);
        }
        return ok("result", result);
    }

    private String now() {
        return DATE_FORMAT.format(new Date());
    }

    private JSONObject newTask(String userId, String instanceId) {
        String taskId = String.valueOf(idSequence.incrementAndGet());
        return json("taskid", taskId, "userid", userId, "task_status", "RUNNING", "task_result", "NONE", "create_time", now(),
                "url", "http://127.0.0.1:" + port + "/task/" + instanceId + "/" + taskId, "activity_id", "approve-" + userId);
    }

    private Reply createInstance(JSONObject p) {
        JSONObject process = processes.getJSONObject(p.getString("process_code"));
        if (process == null) {
            return oapiError(880001, "审批模板不存在");
        }
        JSONObject originator = users.get(p.getString("originator_user_id"));
        Long deptId = p.getLong("dept_id");
        if (originator == null || deptId == null || !departments.containsKey(deptId)) {
            return oapiError(60121, "发起人或部门不存在");
        }
        String instanceId = "PI-" + idSequence.incrementAndGet();
        JSONArray formValues = new JSONArray();
        JSONArray attachments = new JSONArray();
        Object rawForm = p.get("form_component_values");
        JSONArray form = rawForm instanceof String text ? JSON.parseArray(text) : (JSONArray) JSON.toJSON(rawForm);
        for (int i = 0; form != null && i < form.size(); i++) {
            JSONObject value = form.getJSONObject(i);
            String text = value.getString("value");
            // an attachment field carries a JSON array of files; they are kept on the start record
            boolean attachmentField = text != null && text.trim().startsWith("[");
            if (attachmentField) {
                for (Object file : JSON.parseArray(text)) {
                    JSONObject f = (JSONObject) file;
                    if (f.containsKey("fileId")) {
                        attachments.add(json("file_id", f.getString("fileId"), "file_name", f.getString("fileName"),
                                "file_type", f.getString("fileType"), "file_size", f.getString("fileSize")));
                    }
                }
            }
            formValues.add(json("id", "field-" + i, "name", value.getString("name"), "value", text,
                    "component_type", attachmentField ? "DDAttachment" : "TextField", "ext_value", value.getString("ext_value")));
        }
        JSONArray approvers = process.getJSONArray("approvers");
        JSONObject instance = json("main_process_instance_id", instanceId, "title", originator.getString("name") + "提交的" + process.getString("title"),
                "business_id", String.valueOf(idSequence.incrementAndGet()), "create_time", now(), "result", "", "status", "RUNNING",
                "process_code", p.getString("process_code"), "originator_userid", originator.getString("userid"),
                "originator_dept_id", String.valueOf(deptId), "originator_dept_name", departments.get(deptId).getString("name"),
                "form_component_values", formValues,
                "operation_records", ImStubHttp.array(json("userid", originator.getString("userid"), "date", now(),
                        "operation_type", "START_PROCESS_INSTANCE", "operation_result", "NONE", "remark", "", "attachments", attachments)),
                "tasks", ImStubHttp.array(newTask(approvers.getString(0), instanceId)), "created_millis", System.currentTimeMillis());
        instances.put(instanceId, instance);
        instanceOrder.add(instanceId);
        return new Reply(200, json("errcode", 0, "errmsg", "ok", "process_instance_id", instanceId));
    }

    private Reply listInstances(JSONObject p, boolean idsOnly) {
        String processCode = p.getString("process_code");
        long startTime = p.getLongValue("start_time");
        Long endTime = p.getLong("end_time");
        List<String> userIds = StringUtils.isBlank(p.getString("userid_list")) ? null : Arrays.asList(p.getString("userid_list").split(","));
        int cursor = p.getIntValue("cursor");
        int size = p.containsKey("size") ? p.getIntValue("size") : 20;
        List<JSONObject> matched = instanceOrder.stream().map(instances::get)
                .filter(i -> StringUtils.equals(i.getString("process_code"), processCode))
                .filter(i -> i.getLongValue("created_millis") >= startTime && (endTime == null || i.getLongValue("created_millis") <= endTime))
                .filter(i -> userIds == null || userIds.contains(i.getString("originator_userid"))).collect(Collectors.toList());
        List<JSONObject> page = matched.subList(Math.min(cursor, matched.size()), Math.min(cursor + size, matched.size()));
        JSONObject result = new JSONObject(true);
        if (idsOnly) {
            result.put("list", page.stream().map(i -> i.getString("main_process_instance_id")).collect(Collectors.toList()));
        } else {
            result.put("list", page.stream().map(i -> json("process_instance_id", i.getString("main_process_instance_id"), "title", i.getString("title"),
                    "business_id", i.getString("business_id"), "create_time", i.getString("create_time"), "finish_time", i.getString("finish_time"),
                    "status", i.getString("status"), "originator_userid", i.getString("originator_userid"),
                    "originator_dept_id", i.getString("originator_dept_id"))).collect(Collectors.toList()));
        }
        if (cursor + size < matched.size()) {
            result.put("next_cursor", cursor + size);
        }
        return ok("result", result);
    }

    private Reply executeTask(JSONObject request) {
        JSONObject instance = request == null ? null : instances.get(request.getString("process_instance_id"));
        if (instance == null || !"RUNNING".equals(instance.getString("status"))) {
            return oapiError(880002, "审批实例不存在或已结束");
        }
        JSONArray tasks = instance.getJSONArray("tasks");
        JSONObject task = tasks.stream().map(t -> (JSONObject) t)
                .filter(t -> StringUtils.equals(t.getString("taskid"), request.getString("task_id")) && "RUNNING".equals(t.getString("task_status")))
                .findFirst().orElse(null);
        String userId = request.getString("actioner_userid");
        if (task == null || !StringUtils.equals(task.getString("userid"), userId)) {
            return oapiError(880005, "任务不存在或不属于该审批人");
        }
        boolean agree = "agree".equals(request.getString("result"));
        task.put("task_status", "COMPLETED");
        task.put("task_result", agree ? "AGREE" : "REFUSE");
        task.put("finish_time", now());
        instance.getJSONArray("operation_records").add(json("userid", userId, "date", now(), "operation_type", "EXECUTE_TASK_NORMAL",
                "operation_result", agree ? "AGREE" : "REFUSE", "remark", request.getString("remark"), "attachments", new JSONArray()));
        List<String> approvers = processes.getJSONObject(instance.getString("process_code")).getJSONArray("approvers").toJavaList(String.class);
        int next = approvers.indexOf(userId) + 1;
        if (agree && next < approvers.size()) {
            tasks.add(newTask(approvers.get(next), instance.getString("main_process_instance_id")));
        } else {
            instance.put("status", "COMPLETED");
            instance.put("result", agree ? "agree" : "refuse");
            instance.put("finish_time", now());
        }
        return ok("result", true);
    }

    private Reply terminate(JSONObject request) {
        JSONObject instance = request == null ? null : instances.get(request.getString("process_instance_id"));
        if (instance == null || !"RUNNING".equals(instance.getString("status"))) {
            return oapiError(880002, "审批实例不存在或已结束");
        }
        for (Object t : instance.getJSONArray("tasks")) {
            JSONObject task = (JSONObject) t;
            if ("RUNNING".equals(task.getString("task_status"))) {
                task.put("task_status", "CANCELED");
                task.put("finish_time", now());
            }
        }
        instance.getJSONArray("operation_records").add(json("userid", instance.getString("originator_userid"), "date", now(),
                "operation_type", "TERMINATE_PROCESS_INSTANCE", "operation_result", "NONE", "remark", "", "attachments", new JSONArray()));
        instance.put("status", "TERMINATED");
        instance.put("finish_time", now());
        return ok("result", true);
    }

    private Reply todoList(JSONObject p) {
        String userId = p.getString("userid");
        int offset = p.getIntValue("offset");
        int count = p.getIntValue("count");
        List<JSONObject> todo = new ArrayList<>();
        for (String instanceId : instanceOrder) {
            JSONObject instance = instances.get(instanceId);
            for (Object t : instance.getJSONArray("tasks")) {
                JSONObject task = (JSONObject) t;
                if (userId.equals(task.getString("userid")) && "RUNNING".equals(task.getString("task_status"))) {
                    todo.add(json("instance_id", instanceId, "title", instance.getString("title"), "url", task.getString("url"),
                            "task_id", task.getString("taskid")));
                }
            }
        }
        List<JSONObject> page = todo.subList(Math.min(offset, todo.size()), Math.min(offset + count, todo.size()));
        return ok("result", json("has_more", offset + count < todo.size(), "list", page));
    }

    private Reply fileUrl(JSONObject request) {
        JSONObject instance = request == null ? null : instances.get(request.getString("process_instance_id"));
        if (instance == null) {
            return oapiError(880002, "审批实例不存在");
        }
        String fileId = request.getString("file_id");
        boolean found = instance.getJSONArray("operation_records").stream().map(r -> ((JSONObject) r).getJSONArray("attachments"))
                .flatMap(List::stream).anyMatch(a -> fileId.equals(((JSONObject) a).getString("file_id")));
        if (!found) {
            return oapiError(880010, "附件不存在");
        }
        return ok("result", json("download_uri", "http://127.0.0.1:" + port + "/file/" + instance.getString("main_process_instance_id") + "/" + fileId));
    }

    private Reply robotSend(JSONObject p) {
        if (!robotTokens.contains(p.getString("access_token"))) {
            return oapiError(300001, "token is not exist");
        }
        String msgType = p.getString("msgtype");
        // Only markdown and actionCard bodies are read here; a text, link or feedCard message,
        // which the DingTalk group webhook accepts, finds no "actionCard" object and is refused
        // with 40035.
        JSONObject body = ImStubHttp.object(p, "markdown".equals(msgType) ? "markdown" : "actionCard");
        if (body == null) {
            return oapiError(40035, "缺少参数 " + msgType);
        }
        JSONObject at = ImStubHttp.object(p, "at");
        sentMessages.add(json("channel", "robotGroup", "msgtype", msgType, "title", body.getString("title"), "text", body.getString("text"),
                "btns", body.get("btns"), "atMobiles", at == null ? null : at.get("atMobiles")));
        return new Reply(200, json("errcode", 0, "errmsg", "ok"));
    }

    private Reply newApiError(int status, String code, String message) {
        return new Reply(status, json("code", code, "message", message, "requestid", String.valueOf(idSequence.incrementAndGet())));
    }

    private Reply handleNewApi(HttpExchange exchange, String path, JSONObject p) {
        String headerToken = exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token");
        switch (path) {
            case "/v1.0/oauth2/accessToken": {
                String appKey = p.getString("appKey");
                if (!apps.containsKey(appKey) || !apps.getString(appKey).equals(p.getString("appSecret"))) {
                    return newApiError(400, "invalidClientSecret", "无效的appKey或appSecret");
                }
                // derived from the app key, so it stays valid across a restart of this stand-in
                return new Reply(200, json("accessToken", "at-" + appKey, "expireIn", 7200));
            }
            case "/v1.0/oauth2/userAccessToken": {
                String clientId = p.getString("clientId");
                if (!apps.containsKey(clientId) || !apps.getString(clientId).equals(p.getString("clientSecret"))) {
                    return newApiError(400, "invalidClientSecret", "无效的clientId或clientSecret");
                }
                // As with the sns codes, an oauth code can be redeemed any number of times here.
                // Only the authorization_code grant is accepted, so a refresh_token grant with the
                // returned refreshToken is refused with invalidAuthCode, whereas DingTalk issues a
                // new token for it.
                String unionId = oauthCodes.getString(p.getString("code"));
                if (unionId == null || !"authorization_code".equals(p.getString("grantType"))) {
                    return newApiError(400, "invalidAuthCode", "不合法的临时授权码");
                }
                String token = "ut-" + idSequence.incrementAndGet();
                userTokens.put(token, unionId);
                return new Reply(200, json("accessToken", token, "refreshToken", "rt-" + idSequence.incrementAndGet(), "expireIn", 7200));
            }
            case "/v1.0/contact/users/me": {
                String unionId = headerToken == null ? null : userTokens.get(headerToken);
                if (unionId == null) {
                    return newApiError(401, "InvalidAuthentication", "不合法的access_token");
                }
                JSONObject user = users.values().stream().filter(u -> unionId.equals(u.getString("unionid"))).findFirst().orElseThrow();
                // stateCode is always "86" and openId is built from the userid, whatever the
                // seeded user, whereas DingTalk returns the user's own values.
                return new Reply(200, json("nick", user.getString("name"), "unionId", unionId, "openId", "open-" + user.getString("userid"),
                        "mobile", user.getString("mobile"), "stateCode", "86"));
            }
            case "/v1.0/robot/oToMessages/batchSend": {
                if (!validAppToken(headerToken)) {
                    return newApiError(401, "InvalidAuthentication", "不合法的access_token");
                }
                if (!robotCodes.contains(p.getString("robotCode"))) {
                    return newApiError(400, "robot.notExist", "机器人不存在");
                }
                String msgKey = p.getString("msgKey");
                // Only these two message templates are accepted; other robot templates that
                // DingTalk supports, such as sampleLink or sampleActionCard, get
                // invalidParameter.msgKey here.
                if (!"sampleText".equals(msgKey) && !"sampleMarkdown".equals(msgKey)) {
                    return newApiError(400, "invalidParameter.msgKey", "不支持的msgKey");
                }
                JSONObject param = JSON.parseObject(p.getString("msgParam"));
                List<String> invalid = new ArrayList<>();
                for (String userId : p.getJSONArray("userIds").toJavaList(String.class)) {
                    if (!users.containsKey(userId)) {
                        invalid.add(userId);
                        continue;
                    }
                    sentMessages.add(json("channel", "robotOto", "userId", userId, "msgKey", msgKey, "msgParam", param));
                }
                return new Reply(200, json("processQueryKey", "pqk-" + idSequence.incrementAndGet(), "invalidStaffIdList", invalid,
                        "flowControlledStaffIdList", new JSONArray()));
            }
            default:
                return newApiError(404, "NotFound", "not found");
        }
    }
}
