/*
 * Resolves message keys to text in the caller's locale. getCurrentLocale takes the "locale"
 * request header when a GateWayWebAuthService bean exists and a servlet request is bound to the
 * thread, and otherwise the configured default. loadI18nProp looks that locale up in the map
 * published by I18nMessageInitial, and falls back to the DEFAULT_LOCALE entry. getString returns
 * the found value or the key itself, and the varargs overload then fills placeholders with
 * MessageFormat.
 */
package com.valsalin.framework.i18n;

import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.i18n.config.I18nConfig;
import com.valsalin.framework.util.ApplicationContextHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class I18nMessage {

    private final static Logger log = LoggerFactory.getLogger(I18nMessage.class);

    /**
     * Recurses at most once. An unknown locale such as "en_US" retries with "zh_CN", and if that
     * is missing too the equalsIgnoreCase check stops with null. The map lookup is case-sensitive
     * but the stop test is not, so "ZH_cn" returns null at once with no retry. A null or empty
     * map, which holds until the first enabled load, also gives null.
     */
    private static Properties loadI18nProp(String currentLocale) {
        if (MapUtils.isNotEmpty(I18nMessageInitial.getLocalePropertiesList())) {
            //当前语言的配置信息;
            Properties currentProperties = (Properties) MapUtils.getObject(I18nMessageInitial.getLocalePropertiesList(), currentLocale);
            if (currentProperties == null) {
                if (StringUtils.equalsIgnoreCase(currentLocale, I18nResources.DEFAULT_LOCALE)) {
                    return null;
                } else {
                    //尝试加载默认语言
                    return loadI18nProp(I18nResources.DEFAULT_LOCALE);
                }
            } else {
                //匹配成功;
                return currentProperties;
            }
        } else {
            //配置为空的情况下;
            return null;
        }
    }

    private static String getDefaultLocale() {
        // A config bean's defaultLocale is itself "zh_CN" unless the property sets another value.
        I18nConfig i18nConfig = ApplicationContextHelper.getBean(I18nConfig.class);
        if (ObjectUtils.isNotEmpty(i18nConfig)) {
            return i18nConfig.getDefaultLocale();
        } else {
            return I18nResources.DEFAULT_LOCALE;
        }
    }

    private static String getCurrentLocale() {
        // getIfAvailable yields null when no such bean is registered, so without it the request
        // header is never read.
        GateWayWebAuthService gateWayWebAuthService = ApplicationContextHelper.getApplicationContext().getBeanProvider(GateWayWebAuthService.class).getIfAvailable();
        if (ObjectUtils.isEmpty(gateWayWebAuthService)) {
            //不需要处理请求消息;
            return getDefaultLocale();
        }
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // The instanceof test is false for null, as on a thread with no bound request, so the
        // default locale is used there.
        if (requestAttributes instanceof ServletRequestAttributes) {
            HttpServletRequest webRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
            //获取客户端请求的Locale信息;
            String currentLocale = webRequest.getHeader("locale");
            if (StringUtils.isNotEmpty(currentLocale)) {
                return currentLocale;
            }
        }
        return getDefaultLocale();
    }

    /**
     * 国际化获取key消息;
     * 不进行日志打印;
     */
    public static String getString(String key) {
        // Null or empty keys are returned as given.
        if (StringUtils.isEmpty(key)) {
            return key;
        }
        String currentLocale = getCurrentLocale();
        //动态加载国际化内容;
        Properties currentProperties = loadI18nProp(currentLocale);
        if (currentProperties == null) {
            return key;
        }
        String propertyValue = currentProperties.getProperty(key);
        // An empty value is treated like a missing one, so a non-empty key always yields non-empty
        // text.
        if (StringUtils.isEmpty(propertyValue)) {
            return key;
        }
        return propertyValue;
    }

    public static String getString(String key, Object... args) {
        // For an unknown key this is the key itself, so the key is used as the pattern.
        String propertyValue = getString(key);
        try {
            // With pattern "测试{0}" and argument "A" the result is "测试A". Single quotes in the
            // pattern are MessageFormat escapes and are dropped.
            String afterFormatValue = MessageFormat.format(propertyValue, args);
            //propertyValue=测试{0},输出{1},而这个格式{2};
            if (log.isDebugEnabled()) {
                log.debug("I18nMessage.getString.propertyValue={};;AfterFormatValue={}", propertyValue, afterFormatValue);
            }
            return afterFormatValue;
        } catch (Exception ex) {
            // A malformed pattern, such as an unmatched brace, lands here; the value is returned
            // unformatted.
            log.error("getString.Exception", ex);
            return propertyValue;
        }
    }

}
