/*
 * Servlet filter that swaps each HTTP request for a CustomizeRequestWrapper before passing it on,
 * so later filters and handlers can read the body more than once. Requests of any other kind go on
 * unchanged.
 */
package com.valsalin.framework.web.parameter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * 将请求包装为可重复读取请求体的CustomizeRequestWrapper
 */
public class HttpRequestStreamFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            // The wrapper reads the whole body here, before the rest of the chain runs. An
            // IOException from that read leaves the filter.
            chain.doFilter(new CustomizeRequestWrapper((HttpServletRequest) request), response);
        } else {
            chain.doFilter(request, response);
        }
    }
}
