package com.valsalin.framework.desensitization.strategy;

/**
 * @Description: 脱敏策略接口
 */
public interface DesensitizationStrategy {
    /**
     * 是否支持转换
     */
    boolean support(Object key);

    /**
     * 脱敏
     */
    String desensitization(Object key);
}
