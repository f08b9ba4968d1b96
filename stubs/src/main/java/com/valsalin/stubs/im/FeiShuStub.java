/*
 * Stands in for the FeiShu open platform that 011_feishu calls through the oapi SDK: tenant token,
 * contact departments (get, children), users (batch id by mobile, get, by department) and text
 * messages. Departments and users come from stubs/im-stubs.json; sent messages are kept in memory
 * and can be read by tests.
 */
package com.valsalin.stubs.im;

import static com.valsalin.stubs.im.ImStubHttp.json;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valsalin.stubs.im.ImStubHttp.Reply;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FeiShuStub {

    private static final String PREFIX = "/open-apis/contact/v3/";

    @Value("${stubs.feishu.port}")
    private int port;

    private HttpServer server;

    private JSONObject apps;
    /** by open_department_id, in seed order */
    private final Map<String, JSONObject> departments = new ConcurrentHashMap<>();
    private final List<String> departmentOrder = new CopyOnWriteArrayList<>();
    /** by open_id */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final List<String> userOrder = new CopyOnWriteArrayList<>();
    private final List<JSONObject> sentMessages = new CopyOnWriteArrayList<>();
    private final AtomicLong idSequence = new AtomicLong(System.currentTimeMillis());

    @PostConstruct
    public void start() throws Exception {
        JSONObject seed = ImStubHttp.seed("feishu");
        apps = seed.getJSONObject("apps");
        for (JSONObject dept : seed.getJSONArray("departments").toJavaList(JSONObject.class)) {
            departments.put(dept.getString("open_department_id"), dept);
            departmentOrder.add(dept.getString("open_department_id"));
        }
        for (JSONObject user : seed.getJSONArray("users").toJavaList(JSONObject.class)) {
            users.put(user.getString("open_id"), user);
            userOrder.add(user.getString("open_id"));
        }
        server = ImStubHttp.start("FeiShu", port, this::handle);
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

    private Reply ok(Object data) {
        return new Reply(200, json("code", 0, "msg", "success", "data", data));
    }

    private Reply error(int code, String msg) {
        return new Reply(200, json("code", code, "msg", msg));
    }

    private Reply handle(HttpExchange exchange, JSONObject p) {
        String path = exchange.getRequestURI().getPath();
        if ("/open-apis/auth/v3/tenant_access_token/internal".equals(path)) {
            String appId = p.getString("app_id");
            if (!apps.containsKey(appId) || !apps.getString(appId).equals(p.getString("app_secret"))) {
                return error(10014, "app secret invalid");
            }
            // derived from the app id, so it stays valid across a restart of this stand-in
            return new Reply(200, json("code", 0, "msg", "ok", "tenant_access_token", "t-" + appId, "expire", 7200));
        }
        String auth = StringUtils.removeStart(exchange.getRequestHeaders().getFirst("Authorization"), "Bearer ");
        if (auth == null || !auth.startsWith("t-") || !apps.containsKey(auth.substring(2))) {
            return error(99991663, "Invalid access token for authorization");
        }
        if ("/open-apis/im/v1/messages".equals(path)) {
            return sendMessage(p);
        }
        if (!path.startsWith(PREFIX)) {
            return new Reply(404, json("code", 404, "msg", "not found"));
        }
        String[] parts = path.substring(PREFIX.length()).split("/");
        if ("departments".equals(parts[0]) && parts.length == 2) {
            JSONObject dept = departments.get(parts[1]);
            return dept == null ? error(40004, "department not found") : ok(json("department", dept));
        }
        if ("departments".equals(parts[0]) && parts.length == 3 && "children".equals(parts[2])) {
            if (!"0".equals(parts[1]) && !departments.containsKey(parts[1])) {
                return error(40004, "department not found");
            }
            return page(departmentOrder.stream().map(departments::get)
                    .filter(d -> parts[1].equals(d.getString("parent_department_id"))).collect(Collectors.toList()), p);
        }
        if ("users".equals(parts[0]) && parts.length == 2 && "batch_get_id".equals(parts[1])) {
            // Only "mobiles" is read; FeiShu's batch_get_id also resolves "emails", which are
            // ignored here, so an email-only request finds nothing.
            List<String> mobiles = p.getJSONArray("mobiles") == null ? List.of() : p.getJSONArray("mobiles").toJavaList(String.class);
            List<JSONObject> found = userOrder.stream().map(users::get)
                    .filter(u -> mobiles.contains(u.getString("mobile")) || mobiles.contains(StringUtils.removeStart(u.getString("mobile"), "+86")))
                    .filter(u -> p.getBooleanValue("include_resigned") || !u.getJSONObject("status").getBooleanValue("is_resigned"))
                    .map(u -> json("user_id", u.getString("open_id"), "mobile", StringUtils.removeStart(u.getString("mobile"), "+86")))
                    .collect(Collectors.toList());
            return ok(json("user_list", found));
        }
        if ("users".equals(parts[0]) && parts.length == 2 && "find_by_department".equals(parts[1])) {
            String deptId = p.getString("department_id");
            if (!"0".equals(deptId) && !departments.containsKey(deptId)) {
                return error(40004, "department not found");
            }
            return page(userOrder.stream().map(users::get)
                    .filter(u -> u.getJSONArray("department_ids").contains(deptId)).collect(Collectors.toList()), p);
        }
        if ("users".equals(parts[0]) && parts.length == 2) {
            // The id is always looked up as an open_id, whatever user_id_type the request asks
            // for.
            JSONObject user = users.get(parts[1]);
            return user == null ? error(41050, "no user authority error") : ok(json("user", user));
        }
        return new Reply(404, json("code", 404, "msg", "not found"));
    }

    private Reply page(List<JSONObject> all, JSONObject p) {
        int offset = StringUtils.isEmpty(p.getString("page_token")) ? 0 : Integer.parseInt(p.getString("page_token"));
        int size = p.containsKey("page_size") ? p.getIntValue("page_size") : 50;
        boolean hasMore = offset + size < all.size();
        JSONObject data = json("has_more", hasMore, "items", all.subList(Math.min(offset, all.size()), Math.min(offset + size, all.size())));
        if (hasMore) {
            data.put("page_token", String.valueOf(offset + size));
        }
        return ok(data);
    }

    private Reply sendMessage(JSONObject p) {
        if (!"open_id".equals(p.getString("receive_id_type"))) {
            return error(230001, "invalid receive_id_type");
        }
        String receiveId = p.getString("receive_id");
        if (!users.containsKey(receiveId)) {
            return error(230013, "Bot has NO availability to this user.");
        }
        String messageId = "om_" + idSequence.incrementAndGet();
        JSONObject message = json("message_id", messageId, "msg_type", p.getString("msg_type"), "receive_id", receiveId,
                "content", p.getString("content"), "create_time", String.valueOf(System.currentTimeMillis()));
        sentMessages.add(message);
        return ok(message);
    }
}
