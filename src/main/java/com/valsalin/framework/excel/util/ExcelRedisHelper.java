/*
 * Keeps task state in Redis as JSON strings under per-task keys that expire one day after each
 * save; saveTask writes, selectTaskInfo reads back, and removeTaskInfo deletes the entry before it
 * expires.
 */
package com.valsalin.framework.excel.util;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.excel.model.TaskInfo;
import com.valsalin.framework.redis.RedisHelper;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ExcelRedisHelper {

    /**
     * Time to live in seconds: 24 * 60 * 60 = 86400, one day.
     */
    private static final long DEFAULT_REDIS_TIME_OUT = 24 * 60 * 60L;

    private static final String TASK_KEY_PREFIX = "valsalin:sys:excel:task:";

    /**
     * taskId must be non-null. The key is the prefix plus the decimal id, e.g. 42 gives
     * "valsalin:sys:excel:task:42".
     */
    private static String buildTaskKey(Long taskId) {
        return TASK_KEY_PREFIX + taskId.toString();
    }

    public static void saveTask(Long taskId, TaskInfo taskInfo) {
        String taskKey = buildTaskKey(taskId);
        // Each save overwrites the stored value and restarts the one-day expiry.
        RedisHelper.getRedisTemplate().opsForValue().set(taskKey, JSON.toJSONString(taskInfo), DEFAULT_REDIS_TIME_OUT, TimeUnit.SECONDS);
    }

    public static TaskInfo selectTaskInfo(Long taskId) {
        String taskKey = buildTaskKey(taskId);
        // Returns null both when the key is absent and when its stored value is empty.
        if (!RedisHelper.getRedisTemplate().hasKey(taskKey)) {
            return null;
        }
        String taskValue = RedisHelper.getRedisTemplate().opsForValue().get(taskKey);
        if (StringUtils.isEmpty(taskValue)) {
            return null;
        }
        return JSON.parseObject(taskValue, TaskInfo.class);
    }

    public static void removeTaskInfo(Long taskId) {
        String taskKey = buildTaskKey(taskId);
        RedisHelper.getRedisTemplate().delete(taskKey);
    }
}
