/*
 * Computes a failed task's next retry time as now plus an exponential back-off in minutes that
 * doubles per failure and is capped at 64.
 */
package com.valsalin.framework.mq.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 定时任务下次执行时间
 *
 */
public class TaskNextTimeUtil {

    /**
     * Adds the minutes through a Calendar in the JVM default time zone.
     */
    private static Date getInternalDateByMinute(Date date, int value) {
        Calendar tcal = Calendar.getInstance(TimeZone.getDefault());
        tcal.setTime(date);
        tcal.add(Calendar.MINUTE, value);
        return tcal.getTime();
    }

    /**
     * 下次执行时间以2的N次幂分钟计算，N-失败次数
     * 2,4,8,16,32,其余->64
     *
     * @param failedCount 失败次数
     * @return 下次执行时间
     */
    public static Date getFailedTaskNextRunTime(Integer failedCount) {
        // Unboxing makes a null failedCount throw NullPointerException. Zero, negatives and 6 or
        // more fall to the 64-minute default. For example, 3 failures at 10:00 give 10:08.
        switch (failedCount) {
            case 1: {
                return getInternalDateByMinute(new Date(), 2);
            }
            case 2: {
                return getInternalDateByMinute(new Date(), 4);
            }
            case 3: {
                return getInternalDateByMinute(new Date(), 8);
            }
            case 4: {
                return getInternalDateByMinute(new Date(), 16);
            }
            case 5: {
                return getInternalDateByMinute(new Date(), 32);
            }
            default: {
                return getInternalDateByMinute(new Date(), 64);
            }
        }
    }
}
