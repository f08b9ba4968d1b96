/*
 * Rejects requests whose body or parameters fail an XSS and SQL check, replying with a JSON
 * failure instead of calling the rest of the chain. doFilter first asks checkIsXssFilter, which
 * reads the enabled flag and ignore list from the injected XssFilterConfig. When checking applies,
 * the request is wrapped, and a POST, PUT or PATCH body is read through the wrapper with
 * getBodyString and tested with the wrapper's static check. The wrapper's parameters are then
 * tested. A passing request continues down the chain as the wrapper, while an unchecked one
 * continues unchanged.
 */
package com.valsalin.framework.web.filter;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.web.config.XssFilterConfig;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class XssAndSqlFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(XssAndSqlFilter.class);


    @Autowired
    private XssFilterConfig xssFilterConfig;


    @Override
    public void destroy() {
    }

    /**
     * Returns true only when the filter is enabled and the request URI is not in the ignore list.
     * Any exception, including a request that is not an HttpServletRequest, is logged and yields false,
     * so the request passes through unchecked.
     */
    private boolean checkIsXssFilter(ServletRequest request) {
        try {
            String requestUrl = ((HttpServletRequest) request).getRequestURI();
            if (!xssFilterConfig.isEnabled()) {
                return false;
            }

            // A null or empty ignore list means every URI is checked. Otherwise matching is exact
            // on getRequestURI, which carries the context path but no query string: with a list
            // holding "/api/login", "/api/login" skips checking while "/api/login/" is still
            // checked.
            if (!CollectionUtils.isNotEmpty(xssFilterConfig.getIgnoreUrlList())) {
                return true;
            }

            return !xssFilterConfig.getIgnoreUrlList().contains(requestUrl);
        } catch (Exception ex) {
            log.error("checkIsXssFilter.Exception", ex);
        }
        return false;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        if (checkIsXssFilter(request)) {
            // Starting as GET keeps the body branch closed when the request is not an
            // HttpServletRequest, so the null wrapper is never read there.
            String method = "GET";
            String param = "";
            XssAndSqlHttpServletRequestWrapper xssRequest = null;
            // 传入参数兼容POST请求的json形式
            if (request instanceof HttpServletRequest) {
                method = ((HttpServletRequest) request).getMethod();
                xssRequest = new XssAndSqlHttpServletRequestWrapper((HttpServletRequest) request);
            }
            // json数据进行xss & sql校验
            if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method)) {
                // POST, PUT and PATCH bodies are scanned. A blank body skips the body check but still goes
                // through the parameter check below.
                param = getBodyString(xssRequest.getReader());
                if (StringUtils.isNotBlank(param) && XssAndSqlHttpServletRequestWrapper.checkXSSAndSql(param)) {
                    // The rejection writes a UTF-8 JSON failure and returns without calling
                    // chain.doFilter, so no later filter or handler sees the request.
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("application/json;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    ApiResponse<Object> apiResponse = ApiResponse.failed("您所访问的页面请求中有违反安全规则元素存在，拒绝访问!");
                    out.write(JSON.toJSONString(apiResponse));
                    return;
                }
            }

            if (xssRequest != null && xssRequest.checkParameter()) {
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json;charset=UTF-8");
                PrintWriter out = response.getWriter();
                ApiResponse<Object> apiResponse = ApiResponse.failed("您所访问的页面请求中有违反安全规则元素存在，拒绝访问!");
                out.write(JSON.toJSONString(apiResponse));
                return;
            }

            // Downstream code receives the wrapper, on which getReader has already been called for
            // POST, PUT and PATCH requests.
            chain.doFilter(xssRequest, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public static String getBodyString(BufferedReader br) {
        StringBuilder sbValue = new StringBuilder();
        try {
            String inputLine;
            // Lines are appended without separators, so a body of "a", a newline and "b" comes
            // back as "ab"; an empty body gives an empty string.
            while ((inputLine = br.readLine()) != null) {
                sbValue.append(inputLine);
            }
            br.close();
        } catch (IOException e) {
            // On a read failure the text gathered so far is returned instead of an exception.
            log.error("getBodyString.Exception", e);
        }
        return sbValue.toString();
    }
}
