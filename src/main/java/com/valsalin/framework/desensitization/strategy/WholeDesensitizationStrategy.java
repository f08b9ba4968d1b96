/*
 * Accepts every value, including null, and always returns a fixed six-asterisk mask, so it can
 * serve as a catch-all strategy.
 */
package com.valsalin.framework.desensitization.strategy;

import org.springframework.stereotype.Component;

@Component
public class WholeDesensitizationStrategy implements DesensitizationStrategy {
    @Override
    public boolean support(Object key) {
        return true;
    }

    @Override
    public String desensitization(Object key) {
        return "******";
    }
}
