/*
 * Static helpers for building a bulk SMS request: a random number and a timestamp in seconds, the
 * per-recipient parameter array, and a SHA-256 signature over the account ID, password, random
 * number and timestamp.
 */
package com.valsalin.framework.sms.wwtl.util;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 微网通联 短信请求工具
 */
public class SmsSenderUtil {

    private SmsSenderUtil() {
    }

    /**
     * 随机数（正数）
     */
    public static long getRandom() {
        // The range is 1 up to Long.MAX_VALUE minus 1, so the value is always positive and never
        // zero.
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    /**
     * 当前时间（秒）
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 个性短信参数：[{"Mobile":号码,"Params":[参数...]}]
     */
    public static JSONArray assemblyTempParams(Map<String, List<String>> tempParamsMap) {
        JSONArray tempParams = new JSONArray();
        for (Map.Entry<String, List<String>> entry : tempParamsMap.entrySet()) {
            // The true argument makes the object keep insertion order, so Mobile is written before
            // Params; a map entry 13800000000 with params [1234] gives
            // [{"Mobile":"13800000000","Params":["1234"]}], and items follow the map's iteration
            // order.
            JSONObject item = new JSONObject(true);
            item.put("Mobile", entry.getKey());
            item.put("Params", entry.getValue());
            tempParams.add(item);
        }
        return tempParams;
    }

    /**
     * 签名：SHA-256（小写十六进制）of AccountId=..&Password=..&Random=..&Timestamp=..
     */
    public static String calcMutilSmsSign(String accountId, String password, long random, long timestamp) {
        // The string is hashed exactly as joined, so names and order must not change; account a,
        // password p, random 7 and timestamp 100 hash the text
        // AccountId=a&Password=p&Random=7&Timestamp=100.
        return SecureUtil.sha256("AccountId=" + accountId + "&Password=" + password
                + "&Random=" + random + "&Timestamp=" + timestamp);
    }
}
