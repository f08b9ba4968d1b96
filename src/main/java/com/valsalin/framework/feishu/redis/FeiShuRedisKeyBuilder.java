/*
 * Builds a cache key by appending an open department id to a fixed prefix.
 */
package com.valsalin.framework.feishu.redis;

public class FeiShuRedisKeyBuilder {
    public static String buildFeiShuDepartInfoKey(String openDepartId) {
        return "valsalin:feishu:depart_info:" + openDepartId;
    }
}
