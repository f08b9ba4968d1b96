/*
 * Builds the locale-to-Properties map from the configured file lists and publishes it for
 * I18nMessage to read. initialLocalProperties loads every listed classpath or http(s) file into a
 * fresh map, merges files of one locale, then swaps the map into the volatile field in one
 * assignment. The runner calls it at startup and again on each version change. Until an enabled
 * load completes the getter returns null and I18nMessage returns keys unchanged.
 */
package com.valsalin.framework.i18n;

import com.valsalin.framework.i18n.config.I18nConfig;
import com.valsalin.framework.i18n.loader.HttpPropertiesLoader;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class I18nMessageInitial {
    private static final Logger log = LoggerFactory.getLogger(I18nMessageInitial.class);
    /**
     * 本地化资源配置信息;
     */
    private static volatile ConcurrentHashMap<String, Properties> LOCALE_PROPERTIES_LIST;

    /**
     * 语言-本地化资源信息;
     */
    public static ConcurrentHashMap<String, Properties> getLocalePropertiesList() {
        return LOCALE_PROPERTIES_LIST;
    }

    /**
     * 初始化本地化资源文件;
     */
    public static void initialLocalProperties() {
        I18nConfig i18nConfig = ApplicationContextHelper.getBean(I18nConfig.class);
        if (ObjectUtils.isEmpty(i18nConfig)) {
            // The runner catches this, so a missing config bean stops loading without stopping
            // startup.
            throw new RuntimeException("I18nUtil.getI18nConfig.Null");
        }
        if (!i18nConfig.isEnabled()) {
            // When disabled the field is left untouched, so it stays null or keeps an earlier
            // load.
            return;
        }
        if (log.isInfoEnabled()) {
            log.info("Start.InitialLocalProperties");
        }
        // This is the config bean's own map, so the default entry added below stays in it for
        // later reloads.
        Map<String, List<String>> messagePropertiesList = i18nConfig.getMessagePropertiesList();
        if (messagePropertiesList == null) {
            messagePropertiesList = new HashMap<>();
        }
        // Only an exact "zh_CN" key counts; without one, lookups would have no fallback locale.
        if (!messagePropertiesList.containsKey(I18nResources.DEFAULT_LOCALE)) {
            //默认存好classpath:i18n/message_zh_CN.properties文件的内容;
            messagePropertiesList.put(I18nResources.DEFAULT_LOCALE, List.of("classpath:i18n/message_zh_CN.properties"));
        }
        // A new map is filled first and then published whole, so lookups running now keep the
        // previous contents until the load finishes.
        ConcurrentHashMap<String, Properties> localePropertiesList = new ConcurrentHashMap<>();
        for (String locale : messagePropertiesList.keySet()) {
            List<String> fileNameList = messagePropertiesList.get(locale);
            for (String fileName : fileNameList) {
                //默认是classpath路径加载;
                if (StringUtils.startsWithIgnoreCase(fileName, "classpath:")) {
                    // Removes every "classpath:" occurrence, e.g. "classpath:i18n/a.properties"
                    // becomes "i18n/a.properties".
                    fileName = StringUtils.replaceIgnoreCase(fileName, "classpath:", "");
                    Resource resource = new ClassPathResource(fileName);
                    if (resource.exists()) {
                        //内容和文件信息均具备;
                        EncodedResource encodedResource = new EncodedResource(resource, "UTF-8");
                        Properties localProperties = null;
                        try {
                            localProperties = PropertiesLoaderUtils.loadProperties(encodedResource);
                            // Each file adds to the locale's entry; later files win for a repeated key.
                            localePropertiesList.computeIfAbsent(locale, k -> new Properties()).putAll(localProperties);
                        } catch (Exception ex) {
                            // A failing file is logged and skipped while the remaining files still
                            // load; a locale with no loaded file gets no entry, and lookups fall
                            // back to the default.
                            log.error("PropertiesLoaderUtils.loadProperties.Exception.File={}", fileName, ex);
                        }
                    } else {
                        log.warn("I18nMessageInitial.fileName={}.Not.Exists", fileName);
                    }
                } else if (StringUtils.startsWithIgnoreCase(fileName, "http://")
                        || StringUtils.startsWithIgnoreCase(fileName, "https://")) {
                    //从网络加载数据;
                    try {
                        Properties loadProperties = HttpPropertiesLoader.loadPropertiesFromUrl(fileName);
                        // A null result adds nothing and creates no entry.
                        if (loadProperties != null) {
                            localePropertiesList.computeIfAbsent(locale, k -> new Properties()).putAll(loadProperties);
                        }
                    } catch (Exception ex) {
                        log.error("HttpPropertiesLoader.loadPropertiesFromUrl.Exception.File={}", fileName, ex);
                    }
                } else {
                    // Other schemes, e.g. "file:", are logged and ignored.
                    log.error("I18nUtil.loadI18nProp.Unknown.File={}", fileName);
                }
            }
        }
        LOCALE_PROPERTIES_LIST = localePropertiesList;
        if (log.isInfoEnabled()) {
            for (String locale : LOCALE_PROPERTIES_LIST.keySet()) {
                Properties localProperties = LOCALE_PROPERTIES_LIST.get(locale);
                // Guards the log; entries are only created together with a putAll.
                int propSize = localProperties == null ? 0 : localProperties.size();
                log.info("Loaded.Success.Locale={};PropertiesSize={}", locale, propSize);
            }
        }
    }
}
