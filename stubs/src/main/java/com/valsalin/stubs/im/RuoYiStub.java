/*
 * Stands in for the RuoYi(-Flowable) server that 021_ruoyi calls: admin and user login, token check,
 * users and departments (create, update, delete, sync, lookups) and workflow definitions, start,
 * cancel and instance detail. The admin account comes from the valsalin.ruoyi settings, the root
 * department and workflow definitions from stubs/im-stubs.json; everything else is kept in memory.
 */
package com.valsalin.stubs.im;

import static com.valsalin.stubs.im.ImStubHttp.json;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valsalin.stubs.im.ImStubHttp.Reply;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RuoYiStub {

    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Value("${stubs.ruoyi.port}")
    private int port;

    @Value("${valsalin.ruoyi.ruo-yi-admin-user-name}")
    private String adminUserName;

    @Value("${valsalin.ruoyi.ruo-yi-admin-password}")
    private String adminPassword;

    private HttpServer server;

    /** token → user id */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> departments = new ConcurrentHashMap<>();
    private final List<JSONObject> definitions = new ArrayList<>();
    private final Map<String, JSONObject> instances = new ConcurrentHashMap<>();
    private final AtomicLong userSequence = new AtomicLong(100);
    private final AtomicLong deptSequence = new AtomicLong(200);
    private final AtomicLong flowSequence = new AtomicLong(20000);

    @PostConstruct
    public void start() throws Exception {
        JSONObject seed = ImStubHttp.seed("ruoyi");
        for (JSONObject dept : seed.getJSONArray("departments").toJavaList(JSONObject.class)) {
            departments.put(dept.getLong("deptId"), dept);
        }
        definitions.addAll(seed.getJSONArray("definitions").toJavaList(JSONObject.class));
        users.put(1L, json("userId", 1L, "deptId", 100L, "userName", adminUserName, "nickName", "管理员", "phonenumber", "15888888888",
                "password", adminPassword, "status", 0, "roleIds", ImStubHttp.array(1)));
        server = ImStubHttp.start("RuoYi", port, this::handle);
    }

    @PreDestroy
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Department id by name, for tests (create replies carry no id, as on the real server). */
    public Long findDeptIdByName(String deptName) {
        return departments.values().stream().filter(d -> deptName.equals(d.getString("deptName")))
                .map(d -> d.getLong("deptId")).findFirst().orElse(null);
    }

    /** User by login name, for tests. */
    public JSONObject findUserByName(String userName) {
        return users.values().stream().filter(u -> userName.equals(u.getString("userName"))).findFirst().orElse(null);
    }

    /** Department synced from a third-party id, for tests. */
    public JSONObject findDeptByThirdId(String thirdDepartId) {
        return departments.values().stream().filter(d -> thirdDepartId.equals(d.getString("thirdDepartId"))).findFirst().orElse(null);
    }

    public boolean isTokenValid(String token) {
        return token != null && tokens.containsKey(token);
    }

    private Reply ok(Object... keyValues) {
        JSONObject body = json("code", 200, "msg", "操作成功");
        body.putAll(json(keyValues));
        return new Reply(200, body);
    }

    private Reply error(int code, String msg) {
        return new Reply(200, json("code", code, "msg", msg));
    }

    private Reply handle(HttpExchange exchange, JSONObject p) {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("/login".equals(path)) {
            // No captcha fields (code, uuid) are read here. RuoYi checks the captcha on /login
            // whenever captcha is enabled, which is its default.
            if (!adminUserName.equals(p.getString("username")) || !adminPassword.equals(p.getString("password"))) {
                return error(500, "用户不存在/密码错误");
            }
            return ok("token", issueToken(1L));
        }
        if ("/loginByUserId".equals(path)) {
            JSONObject user = users.get(toLong(p.getString("userId")));
            if (user == null || !Objects.equals(user.getString("password"), p.getString("password"))) {
                return error(500, "用户不存在/密码错误");
            }
            return ok("token", issueToken(user.getLong("userId")));
        }
        // The header value is looked up exactly as sent, so "Bearer <token>" gets 401 here, while
        // RuoYi strips a leading "Bearer " and accepts both forms. Tokens issued here never
        // expire, unlike RuoYi's, which lapse after an idle period.
        Long currentUserId = tokens.get(StringUtils.defaultString(exchange.getRequestHeaders().getFirst("Authorization")));
        if (currentUserId == null) {
            // RuoYi's own message also starts with the request path ("请求访问：<uri>，…").
            return error(401, "认证失败，无法访问系统资源");
        }
        if ("/check".equals(path)) {
            return ok();
        }
        if (path.equals("/system/user/v1/selectUserByPhone")) {
            JSONObject user = users.values().stream().filter(u -> Objects.equals(u.getString("phonenumber"), p.getString("phoneNumber")))
                    .findFirst().orElse(null);
            if (user == null) {
                return error(500, "用户不存在");
            }
            JSONObject dept = departments.get(user.getLong("deptId"));
            JSONArray deptList = new JSONArray();
            if (dept != null) {
                deptList.add(json("deptId", dept.getLong("deptId"), "deptName", dept.getString("deptName")));
            }
            return ok("data", json("userId", user.getLong("userId"), "userName", user.getString("userName"),
                    "phonenumber", user.getString("phonenumber"), "inSysDepartList", deptList));
        }
        if (path.equals("/system/user/v1/syncUser")) {
            return syncUser(p);
        }
        if (path.equals("/system/user/v1/syncDepart")) {
            return syncDepart(p);
        }
        if (path.equals("/system/user")) {
            return "POST".equals(method) ? createUser(p) : updateUser(p);
        }
        if (path.startsWith("/system/user/")) {
            String ids = path.substring("/system/user/".length());
            if ("GET".equals(method)) {
                JSONObject user = users.get(toLong(ids));
                // Only data is returned. RuoYi's user detail reply also carries roleIds, postIds,
                // roles and posts next to it.
                return user == null ? error(500, "用户不存在") : ok("data", withoutPassword(user));
            }
            int deleted = 0;
            for (String id : ids.split(",")) {
                Long userId = toLong(id);
                // Only the super admin is protected here. RuoYi also refuses to delete the calling
                // user ("当前用户不能删除") and marks deleted users with a delete flag instead of removing
                // them.
                if (Long.valueOf(1L).equals(userId)) {
                    return error(500, "不允许操作超级管理员用户");
                }
                if (userId != null && users.remove(userId) != null) {
                    deleted++;
                }
            }
            return deleted > 0 ? ok() : error(500, "操作失败");
        }
        if (path.equals("/system/dept")) {
            return "POST".equals(method) ? createDept(p) : updateDept(p);
        }
        if (path.startsWith("/system/dept/")) {
            Long deptId = toLong(path.substring("/system/dept/".length()));
            JSONObject dept = deptId == null ? null : departments.get(deptId);
            if ("GET".equals(method)) {
                return dept == null ? error(500, "部门不存在") : ok("data", dept);
            }
            if (dept == null) {
                return error(500, "部门不存在");
            }
            if (departments.values().stream().anyMatch(d -> deptId.equals(d.getLong("parentId")))) {
                return error(601, "存在下级部门,不允许删除");
            }
            if (users.values().stream().anyMatch(u -> deptId.equals(u.getLong("deptId")))) {
                return error(601, "部门存在用户,不允许删除");
            }
            departments.remove(deptId);
            return ok();
        }
        return switch (path) {
            case "/flowable/definition/selectProcessDefinition" -> ok("data", findDefinition(p.getString("processDefinitionId")));
            case "/flowable/definition/start" -> startInstance(p, currentUserId);
            case "/flowable/task/cancelTask" -> cancelTask(p);
            default -> {
                if (path.startsWith("/flowable/instance/selectProcessInstance/")) {
                    JSONObject instance = instances.get(path.substring("/flowable/instance/selectProcessInstance/".length()));
                    yield instance == null ? error(500, "流程实例不存在") : ok("data", instance);
                }
                yield new Reply(404, json("code", 404, "msg", "not found"));
            }
        };
    }

    private String issueToken(Long userId) {
        String token = "ry-" + UUID.randomUUID();
        tokens.put(token, userId);
        return token;
    }

    private static Long toLong(String text) {
        return StringUtils.isNumeric(text) ? Long.valueOf(text) : null;
    }

    private static JSONObject withoutPassword(JSONObject user) {
        JSONObject copy = (JSONObject) user.clone();
        copy.remove("password");
        return copy;
    }

    private boolean nameOrPhoneTaken(JSONObject p, Long exceptUserId) {
        return users.values().stream().filter(u -> !u.getLong("userId").equals(exceptUserId)).anyMatch(u ->
                Objects.equals(u.getString("userName"), p.getString("userName"))
                        || (StringUtils.isNotEmpty(p.getString("phoneNumber")) && Objects.equals(u.getString("phonenumber"), p.getString("phoneNumber"))));
    }

    private void copyUserFields(JSONObject p, JSONObject user) {
        for (String key : new String[]{"deptId", "userName", "nickName", "status", "roleIds", "password"}) {
            if (p.get(key) != null) {
                // The password is kept as sent, in plain text. RuoYi stores a BCrypt hash.
                user.put(key, p.get(key));
            }
        }
        if (p.get("phoneNumber") != null) {
            user.put("phonenumber", p.getString("phoneNumber"));
        }
    }

    private Reply createUser(JSONObject p) {
        if (StringUtils.isEmpty(p.getString("userName"))) {
            return error(500, "用户账号不能为空");
        }
        if (nameOrPhoneTaken(p, null)) {
            // Login name and phone share one check and one message here, and email is not checked.
            // RuoYi checks name, phone and email separately, each with its own "…已存在" message.
            return error(500, "新增用户'" + p.getString("userName") + "'失败，登录账号或手机号码已存在");
        }
        if (p.getLong("deptId") != null && !departments.containsKey(p.getLong("deptId"))) {
            return error(500, "部门不存在");
        }
        JSONObject user = json("userId", userSequence.incrementAndGet());
        copyUserFields(p, user);
        users.put(user.getLong("userId"), user);
        return ok();
    }

    private Reply updateUser(JSONObject p) {
        JSONObject user = p.getLong("userId") == null ? null : users.get(p.getLong("userId"));
        if (user == null) {
            return error(500, "用户不存在");
        }
        // Unlike RuoYi's edit, this path does not refuse changes to the super admin (user 1).
        if (nameOrPhoneTaken(p, user.getLong("userId"))) {
            return error(500, "修改用户'" + p.getString("userName") + "'失败，登录账号或手机号码已存在");
        }
        if (p.getLong("deptId") != null && !departments.containsKey(p.getLong("deptId"))) {
            return error(500, "部门不存在");
        }
        copyUserFields(p, user);
        return ok();
    }

    private Reply syncUser(JSONObject p) {
        String thirdUserId = p.getString("thirdUserId");
        if (StringUtils.isEmpty(thirdUserId)) {
            return error(500, "第三方用户ID不能为空");
        }
        JSONObject dept = findDeptByThirdId(StringUtils.defaultString(p.getString("syncThirdDepartId")));
        if (dept == null) {
            return error(500, "同步部门不存在");
        }
        JSONObject user = users.values().stream().filter(u -> thirdUserId.equals(u.getString("thirdUserId"))).findFirst().orElse(null);
        if (nameOrPhoneTaken(p, user == null ? null : user.getLong("userId"))) {
            return error(500, "同步用户'" + p.getString("userName") + "'失败，登录账号或手机号码已存在");
        }
        if (user == null) {
            user = json("userId", userSequence.incrementAndGet(), "thirdUserId", thirdUserId);
            users.put(user.getLong("userId"), user);
        }
        copyUserFields(p, user);
        user.put("deptId", dept.getLong("deptId"));
        return ok();
    }

    private Reply createDept(JSONObject p) {
        Long parentId = p.getLong("parentId");
        // RuoYi also refuses a new department under a disabled parent ("部门停用，不允许新增") and records
        // an ancestors path. Neither happens here, and a new department gets no ancestors field.
        if (parentId == null || !departments.containsKey(parentId)) {
            return error(500, "上级部门不存在");
        }
        if (departments.values().stream().anyMatch(d -> parentId.equals(d.getLong("parentId")) && Objects.equals(d.getString("deptName"), p.getString("deptName")))) {
            return error(500, "新增部门'" + p.getString("deptName") + "'失败，部门名称已存在");
        }
        Long deptId = deptSequence.incrementAndGet();
        departments.put(deptId, json("deptId", deptId, "parentId", parentId, "deptName", p.getString("deptName"),
                "orderNum", p.getIntValue("orderNum"), "status", p.getString("status")));
        return ok();
    }

    private Reply updateDept(JSONObject p) {
        JSONObject dept = p.getLong("deptId") == null ? null : departments.get(p.getLong("deptId"));
        if (dept == null) {
            return error(500, "部门不存在");
        }
        Long parentId = p.getLong("parentId");
        // Only the parent is checked on update. RuoYi also checks that the name is unique under
        // the parent and refuses to disable a department that still has enabled children.
        if (parentId != null && (!departments.containsKey(parentId) || parentId.equals(dept.getLong("deptId")))) {
            return error(500, "修改部门'" + p.getString("deptName") + "'失败，上级部门不能是自己或不存在");
        }
        for (String key : new String[]{"parentId", "deptName", "orderNum", "status"}) {
            if (p.get(key) != null) {
                dept.put(key, p.get(key));
            }
        }
        return ok();
    }

    private Reply syncDepart(JSONObject p) {
        String thirdDepartId = p.getString("thirdDepartId");
        if (StringUtils.isEmpty(thirdDepartId)) {
            return error(500, "第三方部门ID不能为空");
        }
        String parentThirdId = p.getString("parentThirdDepartId");
        JSONObject parent = StringUtils.isEmpty(parentThirdId) || "0".equals(parentThirdId) ? departments.get(100L) : findDeptByThirdId(parentThirdId);
        if (parent == null) {
            return error(500, "上级部门不存在");
        }
        JSONObject dept = findDeptByThirdId(thirdDepartId);
        if (dept == null) {
            dept = json("deptId", deptSequence.incrementAndGet(), "thirdDepartId", thirdDepartId, "orderNum", 0);
            departments.put(dept.getLong("deptId"), dept);
        }
        dept.put("parentId", parent.getLong("deptId"));
        dept.put("deptName", p.getString("deptName"));
        dept.put("status", p.getString("status"));
        return ok();
    }

    private JSONObject findDefinition(String idOrKey) {
        return definitions.stream().filter(d -> Objects.equals(d.getString("id"), idOrKey) || Objects.equals(d.getString("flowKey"), idOrKey))
                .map(d -> json("id", d.getString("id"), "name", d.getString("name"), "flowKey", d.getString("flowKey"),
                        "deploymentId", d.getString("deploymentId")))
                .findFirst().orElse(null);
    }

    private JSONObject userInfo(JSONObject user) {
        JSONObject dept = departments.get(user.getLong("deptId"));
        JSONArray deptList = new JSONArray();
        if (dept != null) {
            deptList.add(json("deptId", String.valueOf(dept.getLong("deptId")), "deptName", dept.getString("deptName")));
        }
        return json("userId", String.valueOf(user.getLong("userId")), "userName", user.getString("userName"),
                "userPhoneNumber", user.getString("phonenumber"), "deptList", deptList);
    }

    private Reply startInstance(JSONObject p, Long currentUserId) {
        JSONObject definition = definitions.stream().filter(d -> Objects.equals(d.getString("id"), p.getString("procDefId"))
                && Objects.equals(d.getString("deploymentId"), p.getString("deployId"))).findFirst().orElse(null);
        if (definition == null) {
            return error(500, "流程定义不存在");
        }
        JSONObject starter = users.get(currentUserId);
        JSONObject approver = users.getOrDefault(definition.getLong("approverUserId"), starter);
        String procInsId = String.valueOf(flowSequence.incrementAndGet());
        String taskId = String.valueOf(flowSequence.incrementAndGet());
        JSONObject dept = departments.get(starter.getLong("deptId"));
        String now = DATE_FORMAT.format(new Date());
        JSONObject task = json("taskId", taskId, "taskName", "审批", "assigneeUserId", String.valueOf(approver.getLong("userId")),
                "assigneeUserName", approver.getString("userName"), "createTime", now, "taskStatus", "RUNNING", "taskResult", "NONE");
        JSONObject instance = json("processInstanceCode", definition.getString("flowKey"), "processInstanceName", definition.getString("name"),
                "startTime", now, "startUserId", String.valueOf(currentUserId), "startUserName", starter.getString("userName"),
                "startDeptId", dept == null ? null : String.valueOf(dept.getLong("deptId")), "startDeptName", dept == null ? null : dept.getString("deptName"),
                "startUserInfo", userInfo(starter), "processInstanceStatus", "RUNNING", "processInstanceResult", "NONE",
                "processInstanceTaskInfoList", ImStubHttp.array(task), "formData", p.get("formData"), "comment", p.getString("comment"));
        instances.put(procInsId, instance);
        return ok("data", json("procInsId", procInsId, "taskId", taskId));
    }

    private Reply cancelTask(JSONObject p) {
        JSONObject instance = instances.get(StringUtils.defaultString(p.getString("procInsId")));
        if (instance == null || !"RUNNING".equals(instance.getString("processInstanceStatus"))) {
            return error(500, "流程未启动或已执行完成，取消申请失败");
        }
        JSONObject task = instance.getJSONArray("processInstanceTaskInfoList").stream().map(t -> (JSONObject) t)
                .filter(t -> Objects.equals(t.getString("taskId"), p.getString("taskId"))).findFirst().orElse(null);
        if (task == null) {
            return error(500, "任务不存在");
        }
        String now = DATE_FORMAT.format(new Date());
        task.put("taskStatus", "COMPLETED");
        task.put("finishTime", now);
        task.put("comment", "取消申请");
        instance.put("processInstanceStatus", "COMPLETED");
        instance.put("finishTime", now);
        return ok();
    }
}
