/*
 * Holds constant Redis key prefixes for cached dictionary data; the private constructor blocks
 * instantiation.
 */
package com.valsalin.framework.data.config;

/**
 * 字典数据缓存key前缀
 */
public class BaseDataRedisKey {

    private BaseDataRedisKey() {
    }

    /**
     * 预留A缓存
     */
    public static final String KEY_A = "PS:SKU:ID:";

    /**
     * 仓库id缓存key前缀
     */
    public static final String SG_WARE_HOUSE_ID = "sg:warehouse:id:";
}
