/*
 * Reads Spring environment properties as strings, ints, longs or booleans. Typed getters parse the
 * string value. Their default-taking overloads catch NumberFormatException and return the supplied
 * default. The Environment comes from constructor injection and is then replaced by the
 * application context's environment when Spring calls setApplicationContext.
 */
package com.valsalin.framework.util;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 读取 Spring 环境中的属性项。
 *
 */
@Component
public class PropertiesHelper implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(PropertiesHelper.class);

    private Environment environment;

    @Autowired
    public PropertiesHelper(Environment environment) {
        this.environment = environment;
        log.info("PropertiesHelper.Start");
    }

    public String getProperty(String key) {
        return environment.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return environment.getProperty(key, defaultValue);
    }

    /**
     * A missing key yields null, and Integer.parseInt(null) throws NumberFormatException, so the
     * default overload also covers absent keys. For example, "abc" or " 8" (with a space) both
     * fall back to the default.
     */
    public int getPropertyInt(String key) throws NumberFormatException {
        String value = getProperty(key);
        return Integer.parseInt(value);
    }

    public int getPropertyInt(String key, int defaultValue) {
        try {
            return getPropertyInt(key);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * The same rules apply as for ints, and values beyond the long range also throw
     * NumberFormatException.
     */
    public long getPropertyLong(String key) throws NumberFormatException {
        String value = getProperty(key);
        return Long.parseLong(value);
    }

    public long getPropertyLong(String key, long defaultValue) {
        try {
            return getPropertyLong(key);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * BooleanUtils.toBoolean is true for values such as "true", "yes" or "on" in any case. A
     * missing key or any other text gives false.
     */
    public boolean getPropertyBoolean(String key) {
        return BooleanUtils.toBoolean(environment.getProperty(key));
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // This runs after construction, so later lookups use the application context's environment
        // rather than the constructor argument.
        this.environment = applicationContext.getEnvironment();
    }

}
