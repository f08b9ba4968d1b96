/*
 * Accepts trimmed values made only of 12 to 19 digits as bank cards, and replaces any accepted
 * value with a fixed six-asterisk mask.
 */
package com.valsalin.framework.desensitization.strategy;

import cn.hutool.core.util.StrUtil;

import org.springframework.stereotype.Component;

@Component
public class BankCardDesensitizationStrategy implements DesensitizationStrategy {
    @Override
    public boolean support(Object key) {
        return null != key && StrUtil.trim(key.toString()).matches("\\d{12,19}");
    }

    @Override
    public String desensitization(Object key) {
        // No card digits are kept, so the original length is hidden too.
        return "******";
    }
}
