/*
 * Catches everything a handler writes, through either the byte stream or the writer, in one
 * in-memory buffer instead of the wrapped response, so the text can be taken out afterwards and
 * compressed. The stream and the writer are each created on first request and then reused, and
 * both feed the same buffer. getTextContent flushes the writer before decoding the buffer as
 * UTF-8.
 */
package com.valsalin.framework.web.gzip;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * 缓存响应内容，供gzip压缩后再输出
 */
public class CustomizeResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Collects all output written through this wrapper; none of it reaches the underlying response
     * from here.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private ServletOutputStream outputStream;

    private PrintWriter writer;

    public CustomizeResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        if (outputStream == null) {
            // Bytes go straight into the buffer, so stream output needs no flush before it can be
            // read.
            outputStream = new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                }

                @Override
                public void write(int b) {
                    buffer.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    buffer.write(b, off, len);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            // Encodes as UTF-8 whatever charset the response declares, matching the decoding in
            // getTextContent. The writer holds text internally until it is flushed.
            writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
        }
        return writer;
    }

    /**
     * 只刷新缓存，不提交原响应
     */
    @Override
    public void flushBuffer() {
        if (writer != null) {
            writer.flush();
        }
    }

    /**
     * 获取缓存的响应文本
     */
    public String getTextContent() throws IOException {
        // Without this flush, text written through getWriter and still held by the writer would be
        // missing from the result.
        flushBuffer();
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
