/*
 * Servlet filter that wraps the rest of the chain between LogHandler.beforeHandle and
 * LogHandler.afterHandle. Every log line written on this thread while the request is handled can
 * therefore read the per-request trace data from LogContext.
 */
package com.valsalin.framework.web.log;

import com.valsalin.framework.web.log.common.LogHandler;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTraceFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(LogTraceFilter.class);

    public static final String USER_NAME = "USER_NAME";
    public static final String TRACE_ID = "TRACE_ID";

    private LogHandler logHandler;

    public LogTraceFilter(LogHandler logHandler) {
        this.logHandler = logHandler;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try {
            // beforeHandle sits inside the try, so if it fails partway, afterHandle still clears
            // any values it had already set.
            logHandler.beforeHandle((HttpServletRequest) servletRequest);

            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // Clearing in finally matters because servlet threads are reused; without it, the next
            // request on the same thread would log with this request's trace id and user.
            logHandler.afterHandle();
        }
    }

    @Override
    public void destroy() {

    }
}
