/*
 * Accepts trimmed values that pass Hutool's email check, then replaces everything before the @
 * with five asterisks and keeps the domain.
 */
package com.valsalin.framework.desensitization.strategy;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.StrUtil;

import org.springframework.stereotype.Component;

@Component
public class EmailAccountDesensitizationStrategy implements DesensitizationStrategy {
    @Override
    public boolean support(Object key) {
        return null != key && Validator.isEmail(StrUtil.trim(key.toString()));
    }

    @Override
    public String desensitization(Object key) {
        String email = key.toString();
        return "*****" + email.substring(email.indexOf("@"));
    }
}
