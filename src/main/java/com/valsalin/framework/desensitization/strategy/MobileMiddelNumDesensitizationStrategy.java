/*
 * Accepts trimmed values that Hutool recognizes as mobile numbers and masks the middle four of the
 * eleven digits.
 */
package com.valsalin.framework.desensitization.strategy;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.StrUtil;

import org.springframework.stereotype.Component;

@Component
public class MobileMiddelNumDesensitizationStrategy implements DesensitizationStrategy {
    /**
     * An optional 0, 86 or +86 prefix is consumed by the match and dropped. For example,
     * "+8613812345678" becomes "138****5678".
     */
    public static final String pattern = "(?:0|86|\\+86)?(\\d{3})\\d{4}(\\d{4})";

    @Override
    public boolean support(Object key) {
        return null != key && Validator.isMobile(StrUtil.trim(key.toString()));
    }

    @Override
    public String desensitization(Object key) {
        String mobile = key.toString();
        return mobile.replaceAll(pattern, "$1****$2");
    }
}
