/*
 * Reads the request body once into memory so later code can read it again through getInputStream
 * and getReader. It also scans parameter values for text that looks like a script or an SQL
 * statement. The constructor makes the container parse parameters first and then drains the
 * original stream. Every stream the wrapper hands out afterwards is a fresh reader over the same
 * byte array. checkParameter runs the static checkXSSAndSql over each value of the parameter map
 * and returns at the first match.
 */
package com.valsalin.framework.web.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存请求体的请求包装，提供xss及sql注入校验
 */
public class XssAndSqlHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger log = LoggerFactory.getLogger(XssAndSqlHttpServletRequestWrapper.class);

    /**
     * 脚本及sql注入特征
     */
    private static final Pattern[] PATTERNS = {
            Pattern.compile("<\\s*/?\\s*script", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<\\s*(iframe|object|embed)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("javascript\\s*:|vbscript\\s*:", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bon(error|load|click|mouseover|focus|blur)\\s*=", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\b(eval|expression|alert)\\s*\\(", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bselect\\s+[^\"]{1,200}?\\s+from\\s", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bunion\\s+(all\\s+)?select\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\binsert\\s+into\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bdelete\\s+from\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bupdate\\s+\\w+\\s+set\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\b(drop|truncate|alter)\\s+(table|database)\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("'\\s*(or|and)\\s+'?\\w+'?\\s*=", Pattern.CASE_INSENSITIVE),
    };

    /**
     * Holds the whole request body, captured once in the constructor and shared by every stream
     * this wrapper returns.
     */
    private final byte[] body;

    public XssAndSqlHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
        byte[] bytes = new byte[0];
        try {
            // parameters first: once the stream is read, the container no longer parses a form body
            request.getParameterMap();
            bytes = request.getInputStream().readAllBytes();
        } catch (IOException e) {
            log.error("XssAndSqlHttpServletRequestWrapper.readBody.error", e);
            // A failed read stops construction. The exception is logged and rethrown unchecked
            // because the constructor declares no checked exception.
            throw new UncheckedIOException(e);
        }
        this.body = bytes;
    }

    /**
     * @return true: 存在脚本或sql注入特征
     */
    public static boolean checkXSSAndSql(String value) {
        // Null, empty and whitespace-only values are never flagged.
        if (StringUtils.isBlank(value)) {
            return false;
        }
        for (Pattern pattern : PATTERNS) {
            if (pattern.matcher(value).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true: 存在不合规的参数值
     */
    public boolean checkParameter() {
        Map<String, String[]> parameterMap = getParameterMap();
        for (String[] values : parameterMap.values()) {
            // A null value array is skipped rather than scanned.
            if (values == null) {
                continue;
            }
            for (String value : values) {
                if (checkXSSAndSql(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call builds a new stream at position 0 over the same bytes, so the body can be read
        // any number of times and a partly read stream does not affect the next one.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // Becomes true once every cached byte has been read, and is true at once for an
                // empty body.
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
        // Decodes with the request's declared encoding, falling back to UTF-8 when none is set. An
        // unknown encoding name makes Charset.forName throw.
        String encoding = getCharacterEncoding();
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
