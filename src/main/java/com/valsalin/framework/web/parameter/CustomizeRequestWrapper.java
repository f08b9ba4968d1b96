/*
 * Reads the request body once into a byte array so it can be read repeatedly. getBodyString
 * decodes the whole body as UTF-8, while getInputStream and getReader each return a new stream
 * starting at the first cached byte. An IOException from the first read leaves the constructor
 * unchanged.
 */
package com.valsalin.framework.web.parameter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 缓存请求体，可重复读取
 */
public class CustomizeRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Fixed at construction and shared by every stream handed out.
     */
    private final byte[] body;

    public CustomizeRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // parameters first: once the stream is read, the container no longer parses a form body
        request.getParameterMap();
        this.body = request.getInputStream().readAllBytes();
    }

    public String getBodyString() {
        // Always decodes as UTF-8, whatever encoding the request declares.
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public ServletInputStream getInputStream() {
        // A fresh stream per call, positioned at byte 0. isFinished becomes true once it is
        // drained, and at once for an empty body.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Uses UTF-8 regardless of the request's declared character encoding.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
