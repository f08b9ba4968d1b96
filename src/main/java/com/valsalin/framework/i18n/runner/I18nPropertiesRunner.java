/*
 * Loads messages at startup and then polls a Redis version key, reloading whenever the stored
 * value differs from the last one seen. Startup writes a millisecond timestamp as the version, so
 * any process writing a different value to that key triggers a reload here. destroy stops the
 * poller.
 */
package com.valsalin.framework.i18n.runner;

import com.valsalin.framework.i18n.I18nMessageInitial;
import com.valsalin.framework.redis.RedisHelper;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class I18nPropertiesRunner implements CommandLineRunner, DisposableBean {
    private final static Logger log = LoggerFactory.getLogger(I18nPropertiesRunner.class);
    /**
     * One thread, so checks and reloads never overlap.
     */
    private final ScheduledExecutorService schedulePool = new ScheduledThreadPoolExecutor(1);

    private String getI18nVersionRedisKey() {
        return "valsalin:i18n:version";
    }

    @Override
    public void destroy() {
        // Interrupts a check in progress.
        schedulePool.shutdownNow();
    }

    @Override
    public void run(String... args) throws Exception {
        try {
            I18nMessageInitial.initialLocalProperties();
            // Seventeen digits down to milliseconds.
            String i18nVersion = FastDateFormat.getInstance("yyyyMMddHHmmssSSS").format(new Date());
            // One-element array so the lambda can update the last-seen version, since captured
            // locals must be effectively final.
            String[] cachedVersion = new String[]{i18nVersion};
            log.info("InitialI18nMessage.Success.Version={}", cachedVersion[0]);
            //缓存国际化版本号;
            RedisHelper.getRedisTemplate().opsForValue().set(getI18nVersionRedisKey(), i18nVersion);
            schedulePool.scheduleAtFixedRate(() -> {
                try {
                    String newVersion = RedisHelper.getRedisTemplate().opsForValue().get(getI18nVersionRedisKey());
                    // If the key is deleted, null differs and triggers one reload; cachedVersion
                    // becomes null, and later null-versus-null checks match.
                    if (!StringUtils.equalsIgnoreCase(cachedVersion[0], newVersion)) {
                        log.info("CheckVersionChanged.ReInitialI18nMessage.OldVersion={};NewVersion={}", cachedVersion[0], newVersion);
                        // Runs before cachedVersion is updated, so a throwing reload is retried at
                        // the next check.
                        I18nMessageInitial.initialLocalProperties();
                        cachedVersion[0] = newVersion;
                    }
                } catch (Exception e) {
                    log.error("I18nPropertiesRunner.scheduleAtFixedRate.Exception", e);
                }
            }, 5, 60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            // A failure here, such as Redis being unreachable, is logged and startup continues; if
            // it occurs before scheduling, no polling ever starts.
            log.error("I18nPropertiesRunner.Run.Exception", ex);
        }
    }
}
