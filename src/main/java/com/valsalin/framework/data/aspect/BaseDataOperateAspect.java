/*
 * Adds a Redis read-through cache to adapter methods that carry BaseDataRedisAnnotation, with keys
 * built as the annotation's dataKeyPrefix plus an id from the first argument. The around advice
 * reads the global switch and does every Redis access through DataRedisRepository. A single id
 * returns the cached JSON parsed to the method's return type, or calls the method and stores a
 * non-null result. An id list is split into cached hits and misses, only the misses go to the
 * method, and hits and fresh results are returned together. In update mode the advice only deletes
 * the matching keys and then calls the method.
 */
package com.valsalin.framework.data.aspect;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.valsalin.framework.data.annotation.BaseDataRedisAnnotation;
import com.valsalin.framework.data.dao.repository.DataRedisRepository;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 数据操作切面
 */
@Aspect
@Component
public class BaseDataOperateAspect {
    /**
     * 切面会读取仓库上的全局缓存开关，并通过仓库完成所有读写。
     */
    private static final Logger log = LoggerFactory.getLogger(BaseDataOperateAspect.class);

    @Autowired
    private DataRedisRepository dataRedisRepository;

    /**
     * 匹配 com.valsalin 下任意 adapter 包中的所有方法；只有带 BaseDataRedisAnnotation 的方法会走缓存，其余方法直接执行。
     */
    @Pointcut("execution(* com.valsalin..*.adapter..*(..)) ")
    public void bizPointCut() {
    }

    @Around("bizPointCut()")
    public Object apiCall(ProceedingJoinPoint joinPoint) throws Throwable {
        // The argument array is captured once so the list branch can clone it and replace the
        // first argument.
        Object[] args = joinPoint.getArgs();

        // 开关关闭时完全不接触缓存，包括 isUpdateCache 的删除逻辑。
        if (!dataRedisRepository.dataRedisProperties.isEnabled()) {
            return joinPoint.proceed();
        }

        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method callMethod = methodSignature.getMethod();
        // The annotation is read from the Method that the signature resolves, and a method without
        // it falls through to a plain proceed.
        final BaseDataRedisAnnotation baseDataRedisAnnotation = callMethod.getAnnotation(BaseDataRedisAnnotation.class);
        if (baseDataRedisAnnotation != null) {
            Object obj = null;
            // step1 取第一个参数作为id：Long/Integer/String 按单个id处理，List 按批量处理
            final Object dataId = this.getDataId(args);
            if (dataId instanceof String) {
                // The key is plain concatenation, for example prefix "item:" with id 42L gives
                // "item:42", which the repository maps to the real Redis key.
                final String keyPrefix = baseDataRedisAnnotation.dataKeyPrefix() + dataId;
                // 只有前缀为空且 id 为空白时才会为空白；这种情况不走缓存。
                if (StringUtils.isBlank(keyPrefix)) {
                    return joinPoint.proceed();
                }
                final boolean isUpdateCache = baseDataRedisAnnotation.isUpdateCache();
                // 更新模式下只删除该 key、不写回，下一次读取时再重新加载。
                if (isUpdateCache) {
                    dataRedisRepository.deleteBaseData(keyPrefix);
                    return joinPoint.proceed();
                }

                String resultObj = dataRedisRepository.selectBaseData(keyPrefix);
                if (resultObj != null) {
                    // 缓存内容无法反序列化为返回类型时只记录日志，然后继续调用方法，用新结果覆盖这个 key。
                    try {
                        final Class methodReturnType = callMethod.getReturnType();
                        // Only the raw return class is passed to fastjson, so generic type
                        // arguments such as a List's element type are not applied during parsing.
                        return JSON.parseObject(resultObj, methodReturnType);
                    } catch (Exception e) {
                        log.error("BaseDataOperateMapperAspect.apiCall.ERROR", e);
                    }
                }

                // This is reached on a cache miss and also after a failed parse, so the stale
                // entry is overwritten by the save below.
                obj = joinPoint.proceed();

                // 空结果不写缓存，下次请求会再次调用方法。
                if (obj != null && !obj.toString().equals("null")) {
                    dataRedisRepository.saveBaseDataRedis(obj, keyPrefix);
                }
                return obj;
            } else if (dataId instanceof List) {
                final List dataIdList = (List) dataId;
                if (baseDataRedisAnnotation.isUpdateCache()) {
                    // Each id gets its own delete, and nothing is written back in update mode.
                    dataIdList.forEach(id -> dataRedisRepository.deleteBaseData(baseDataRedisAnnotation.dataKeyPrefix() + id));
                    return joinPoint.proceed();
                }
                final String objectFullClassName = baseDataRedisAnnotation.objectFullClassName();
                // 列表方法必须设置 objectFullClassName；为空或找不到类时 Class.forName 会抛出 ClassNotFoundException。
                final Class objClz = Class.forName(objectFullClassName);

                // Misses keep their input order here, while cache hits are parsed straight into
                // the result array.
                List newParamList = new ArrayList<>();
                JSONArray newResultList = new JSONArray();
                dataIdList.stream().forEach(id -> {
                    final String keyPrefix = baseDataRedisAnnotation.dataKeyPrefix() + id;

                    final String resultObj = dataRedisRepository.selectBaseData(keyPrefix);
                    // 缓存值为空白也视为未命中，该 id 会交给方法重新加载。
                    if (StringUtils.isBlank(resultObj)) {
                        newParamList.add(id);
                    } else {
                        Object objs = JSON.parseObject(resultObj, objClz);
                        newResultList.add(objs);
                    }
                });

                if (CollUtil.isNotEmpty(newParamList)) {
                    // The array is cloned so the caller's arguments are not mutated, and only the
                    // first argument changes. For example, ids [1, 2, 3] with only 2 cached call
                    // the method with [1, 3].
                    Object[] newArgs = args.clone();
                    newArgs[0] = newParamList;
                    obj = joinPoint.proceed(newArgs);

                    if (obj != null && !obj.toString().equals("null")) {
                        // The method's result is cast to List, so a list-branch method must return
                        // a List.
                        List resultList = (List) obj;
                        resultList.stream().forEach(result -> {
                            // 每个返回元素都需要有非空的 id 字段，其 toString 必须与入参 id 拼出同一个 key，后续才能命中。
                            final String resultId = ReflectUtil.getFieldValue(result, "id").toString();
                            final String keyPrefix = baseDataRedisAnnotation.dataKeyPrefix() + resultId;
                            dataRedisRepository.saveBaseDataRedis(result, keyPrefix);
                        });

                        newResultList.addAll(resultList);
                    }
                }
                // 返回的 JSONArray 中缓存命中项在前、新加载项在后，顺序与入参列表不一定相同。
                obj = newResultList;
            } else {
                // getDataId returned null because the first argument is not Long, Integer, String
                // or List, so the method runs uncached.
                obj = joinPoint.proceed();
            }
            return obj;
        }

        return joinPoint.proceed();
    }

    /**
     * Long 和 Integer 统一转成 String，与 String 入参走同一个单个 id 分支；List 原样返回，走批量分支。
     */
    private Object getDataId(Object[] args) {
        // For example, 7L and 7 both become "7" and share a key with the String "7", while other
        // types such as Short get null and skip caching.
        if (args[0] instanceof Long) {
            return ((Long) args[0]).toString();
        } else if (args[0] instanceof Integer) {
            return ((Integer) args[0]).toString();
        } else if (args[0] instanceof String) {
            return args[0].toString();
        } else if (args[0] instanceof List) {
            return args[0];
        } else {
            return null;
        }
    }
}
