// Stands in for the WWTL SMS gateway: plain HTTP, POST of the JSON request that WwtlSmsClient builds to
// valsalin.sms.wwtl.tep-sms-req-url. Checks the account and its signature (SmsSenderUtil's rule) and keeps every
// accepted message by MsgId.
package com.valsalin.stubs.svc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.valsalin.framework.sms.wwtl.util.SmsSenderUtil;
import com.valsalin.stubs.https.StubHttpsServer;
import com.valsalin.stubs.https.StubResponse;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.DisposableBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Each POST body is parsed as JSON and always answered with HTTP 200; any failure, including
 * unparsable input, gives Result "failed" with an empty MsgId, and the account, AccessKey and
 * receiver checks run in that order, so the first one that fails sets Reason.
 */
@Slf4j
public class WwtlSmsStub implements DisposableBean {

    private final String accountId;
    private final String password;
    private final HttpServer server;
    /** Accepted requests by MsgId: TemplateSms, TempParams [{Mobile, Params}], ProductId... */
    private final Map<String, JSONObject> messages = new ConcurrentHashMap<>();

    public WwtlSmsStub(int port, String path, String accountId, String password) throws IOException {
        this.accountId = accountId;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            StubResponse response;
            try {
                response = StubResponse.json(200, send(JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"))));
            } catch (Exception e) {
                response = StubResponse.json(200, reply("failed", "bad request: " + e.getMessage(), ""));
            }
            StubHttpsServer.send(exchange, response);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log.info("WWTL SMS stand-in listening on http://127.0.0.1:{}{}", port, path);
    }

    /** An accepted message by its MsgId, or null. */
    public JSONObject getMessage(String msgId) {
        return messages.get(msgId);
    }

    @Override
    public void destroy() {
        server.stop(0);
    }

    private JSONObject send(JSONObject request) {
        if (!accountId.equals(request.getString("AccountId"))) {
            return reply("failed", "unknown account", "");
        }
        String sign = SmsSenderUtil.calcMutilSmsSign(accountId, password, request.getLongValue("Random"), request.getLongValue("Timestamp"));
        if (!sign.equals(request.getString("AccessKey"))) {
            return reply("failed", "wrong AccessKey", "");
        }
        JSONArray tempParams = request.getJSONArray("TempParams");
        if (tempParams == null || tempParams.isEmpty()) {
            return reply("failed", "no receiver", "");
        }
        String msgId = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        messages.put(msgId, request);
        return reply("succ", "成功", msgId);
    }

    private static JSONObject reply(String result, String reason, String msgId) {
        JSONObject reply = new JSONObject(true);
        reply.put("Result", result);
        reply.put("Reason", reason);
        reply.put("MsgId", msgId);
        return reply;
    }
}
