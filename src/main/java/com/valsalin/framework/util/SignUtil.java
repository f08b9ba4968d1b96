/*
 * Builds the signature for one app key and timestamp pair.
 */
package com.valsalin.framework.util;

import cn.hutool.crypto.SecureUtil;

/**
 * 开放接口签名：MD5(appKey + timestamp) 的小写十六进制。
 */
public class SignUtil {

    public static String getSign(String appKey, String timestamp) {
        // Null in either argument gives null; otherwise key k with timestamp 12 hashes the text
        // k12.
        if (appKey == null || timestamp == null) {
            return null;
        }
        return SecureUtil.md5(appKey + timestamp);
    }
}
