// Part of the HTTPS stand-in (stands in for cloud APIs reached over HTTPS): one reply.
package com.valsalin.stubs.https;

import com.alibaba.fastjson.JSON;
import lombok.Getter;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reply of a stand-in server: status, content type, extra headers and body.
 */
@Getter
public class StubResponse {

    private final int status;
    private final String contentType;
    private final byte[] body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public StubResponse(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    /** JSON reply: a String is sent as it is, anything else through fastjson. */
    public static StubResponse json(int status, Object body) {
        String text = body instanceof String ? (String) body : JSON.toJSONString(body);
        return new StubResponse(status, "application/json;charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static StubResponse xml(int status, String body) {
        return new StubResponse(status, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    public StubResponse header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
