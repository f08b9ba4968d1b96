/*
 * Caches, per entity class, the BizLogTableInfo built by BizLogAnnotationHelper, so annotations
 * and form descriptions are read once per class. The map is never cleared or evicted.
 */
package com.valsalin.framework.bizlog.service;

import com.valsalin.framework.bizlog.model.BizLogTableInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 系统操作日志表信息缓存管理器
 *
 */
public class BizLogTableInfoCacheManager {

    private static final Map<Class<?>, BizLogTableInfo> OPERATE_LOG_MODEL_MAP = new ConcurrentHashMap<>();

    private BizLogTableInfoCacheManager() {
    }

    /**
     * 获取日志实体类的注解
     */
    public static BizLogTableInfo getBizLogTableInfo(final Class<?> clazz) {
        // Null, String and interface types are not parsed and yield null.
        if (clazz == null || clazz == String.class || clazz.isInterface()) {
            return null;
        }
        BizLogTableInfo operateLogModel = OPERATE_LOG_MODEL_MAP.getOrDefault(clazz, null);
        if (operateLogModel == null) {
            operateLogModel = BizLogAnnotationHelper.parseBizLogTableInfo(clazz);
            //放置缓存
            OPERATE_LOG_MODEL_MAP.put(clazz, operateLogModel);
            return operateLogModel;
        }
        return operateLogModel;
    }
}
