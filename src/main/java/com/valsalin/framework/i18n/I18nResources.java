/*
 * Holds the fallback locale key for lookups and configuration.
 */
package com.valsalin.framework.i18n;

public class I18nResources {
    public final static String DEFAULT_LOCALE = "zh_CN";

}
