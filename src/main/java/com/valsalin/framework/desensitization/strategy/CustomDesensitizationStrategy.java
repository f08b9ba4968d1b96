/*
 * Masks a value with a configured regular expression. The pattern and replacement are set through
 * setters, and support refuses values while no pattern is set.
 */
package com.valsalin.framework.desensitization.strategy;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 自定义正则脱敏: value.replaceAll(pattern, replacement)
 */
@Component
public class CustomDesensitizationStrategy implements DesensitizationStrategy {

    private String pattern;

    private String replacement;

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    @Override
    public boolean support(Object key) {
        // Null values, and any value while the pattern is blank, are not handled by this strategy.
        return null != key && StringUtils.isNotBlank(pattern);
    }

    @Override
    public String desensitization(Object key) {
        // A null replacement deletes what matches, e.g. pattern \d turns "abc123" into "abc".
        return key.toString().replaceAll(pattern, replacement == null ? "" : replacement);
    }
}
