/*
 * Holds the three HTTP timeouts, in milliseconds, that HttpStorageFile passes to each download
 * request's RequestConfig; each defaults to 120000 (two minutes) unless a valsalin.file.http value
 * overrides it.
 */
package com.valsalin.framework.file.impl.http;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from valsalin.file.http.*. ignoreInvalidFields skips a value that cannot bind to int, so
 * that field keeps its default.
 */
@Component
@ConfigurationProperties(prefix = "valsalin.file.http", ignoreInvalidFields = true)
public class HttpFileProperties {

    //region - 属性说明 -

    private int requestTimeout = 120000;

    /**
     * Limit on establishing the TCP connection; requestTimeout above limits waiting for a
     * connection from the client's pool.
     */
    private int connectTimeout = 120000;

    /**
     * Limit on inactivity between two data packets while reading, not on the total download time,
     * so a slow but steady transfer can run longer than this.
     */
    private int socketTimeout = 120000;

    //endregion

    //region - 属性通用 -

    public int getRequestTimeout() {
        return this.requestTimeout;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public int getSocketTimeout() {
        return this.socketTimeout;
    }

    public void setRequestTimeout(final int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketTimeout(final int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof HttpFileProperties)) return false;
        final HttpFileProperties other = (HttpFileProperties) o;
        if (!other.canEqual(this)) return false;
        // Compares the three int timeouts directly; two instances with the same values are equal.
        if (this.getRequestTimeout() != other.getRequestTimeout()) return false;
        if (this.getConnectTimeout() != other.getConnectTimeout()) return false;
        if (this.getSocketTimeout() != other.getSocketTimeout()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof HttpFileProperties;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each int is folded in as result * 59 + value; for three default values this is ((59 +
        // 120000) * 59 + 120000) * 59 + 120000.
        result = result * PRIME + this.getRequestTimeout();
        result = result * PRIME + this.getConnectTimeout();
        result = result * PRIME + this.getSocketTimeout();
        return result;
    }

    @Override
    public String toString() {
        return "HttpFileProperties(requestTimeout=" + this.getRequestTimeout() + ", connectTimeout=" + this.getConnectTimeout() + ", socketTimeout=" + this.getSocketTimeout() + ")";
    }

    //endregion

    //region - 构造函数 -

    public HttpFileProperties() {
    }

    /**
     * Direct construction bypasses property binding, so these arguments are the only values used.
     */
    public HttpFileProperties(final int requestTimeout, final int connectTimeout, final int socketTimeout) {
        this.requestTimeout = requestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    //endregion
}
