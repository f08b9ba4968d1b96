/*
 * Builds full Redis keys by putting the namespace "valsalin:" in front of a prefix.
 */
package com.valsalin.framework.data.dao.repository;

public class DataRedisKeyBuilder {
    private DataRedisKeyBuilder() {
    }

    /**
     * 例：前缀 "sg:warehouse:id:" 加 id 12 得到 "valsalin:sg:warehouse:id:12"。
     */
    public static String buildDataRedisTableKey(String keyPrefix) {
        // Only the prefix is used: "sg:warehouse:id:" yields "valsalin:sg:warehouse:id:".
        return  "valsalin:" + keyPrefix;
    }
}
