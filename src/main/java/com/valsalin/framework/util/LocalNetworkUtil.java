package com.valsalin.framework.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持有本地IP，并提供 获取本地IP的操作
 */
public final class LocalNetworkUtil {

    /**
     * 日志对象
     */
    private static final Logger log = LoggerFactory.getLogger(LocalNetworkUtil.class);
    /**
     * 本地IP
     */
    private static String localIp = "";
    /**
     * 获取本地IP错误次数
     */
    private static int getErrorTimes = 0;
    /**
     * 最多错误次数
     */
    private static final int MAX_ERROR_TIMES = 10;


    /**
     * 构造函数
     *
     */
    private LocalNetworkUtil() {
    }

    /**
     * 取得本地IP
     *
     * @return The current host IP address, or <code>UNKNOWN-IP</code> if not found.
     */
    public static String getLocalIp() {
        // A lookup runs only while the cached value is empty or the failure count is a multiple of
        // MAX_ERROR_TIMES; the count changes in the catch below and on each skipped call while
        // UNKNOWN-IP is cached.
        if (StringUtils.isEmpty(localIp) || (getErrorTimes % MAX_ERROR_TIMES == 0)) {
            try {
                localIp = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                // A count of 10 resets to 0 and then becomes 1.
                if (getErrorTimes % MAX_ERROR_TIMES == 0) {
                    getErrorTimes = 0;
                }
                getErrorTimes++;
                localIp = "UNKNOWN-IP";
                e.printStackTrace();
                log.error("LocalNetworkUtil.getLocalIp.Error", e);
            }
        } else if ("UNKNOWN-IP".equals(localIp)) {
            getErrorTimes++;
        }
        return localIp;
    }
}
