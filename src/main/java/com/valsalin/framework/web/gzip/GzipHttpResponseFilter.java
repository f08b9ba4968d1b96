/*
 * Compresses response bodies with gzip for clients that advertise gzip support. The downstream
 * chain writes into a CustomizeResponseWrapper, and GzipUtils then compresses that wrapper's
 * buffered text. The compressed bytes go to the real response with matching Content-Encoding and
 * Content-Length headers. Clients without gzip in Accept-Encoding get the original response
 * untouched.
 */
package com.valsalin.framework.web.gzip;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GzipHttpResponseFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(GzipHttpResponseFilter.class);

    private final String GZIP = "gzip";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (log.isDebugEnabled()) {
            ;
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (log.isDebugEnabled()) {
            ;
        }
        // 包装response，将HttpServletResponse替换为自定义的
        CustomizeResponseWrapper responseWrapper = new CustomizeResponseWrapper((HttpServletResponse) response);
        // 判断客户端是否支持gzip 获取请求头Accept-Encoding，如果包含gzip，则支持gzip压缩
        String acceptEncoding = ((HttpServletRequest) request).getHeader("Accept-Encoding");
        // The test is a case-sensitive substring match: "gzip, deflate" and "x-gzip" both qualify,
        // while a missing or blank header, or an upper-case "GZIP", sends the request through
        // uncompressed.
        if (!StringUtils.isNotBlank(acceptEncoding) || !StringUtils.contains(acceptEncoding, GZIP)) {
            chain.doFilter(request, response);
        } else {
            // 将http请求向下传输，生成的response缓存到responseWrapper中
            chain.doFilter(request, responseWrapper);
            // 设置响应头Content-Encoding为gzip
            ((HttpServletResponse) response).setHeader("Content-Encoding","gzip");
            // 获取responseWrapper中缓存的内容，经gzip压缩后，将压缩内容发送给客户端。
            String content = responseWrapper.getTextContent();
            byte[] gzipData = GzipUtils.compress(content);
            // 设置内容的长度
            response.setContentLength(gzipData.length);
            //发送经由gzip压缩后二进制到前端
            response.getOutputStream().write(gzipData);
        }
    }

    @Override
    public void destroy() {
        if (log.isDebugEnabled()) {
            ;
        }
    }

}
