/*
 * Spring Boot binds properties under valsalin.framework.i18n to this bean; I18nMessageInitial
 * reads the file lists and enabled flag, and I18nMessage reads the default locale.
 */
package com.valsalin.framework.i18n.config;

import com.valsalin.framework.i18n.I18nResources;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "valsalin.framework.i18n")
public class I18nConfig {
    /**
     * 默认语言;
     */
    private String defaultLocale = I18nResources.DEFAULT_LOCALE;
    /**
     * 不同语言信息配置;
     */
    private Map<String, List<String>> messagePropertiesList;
    /**
     * 启用国际化特性;
     */
    private boolean enabled = false;
}
