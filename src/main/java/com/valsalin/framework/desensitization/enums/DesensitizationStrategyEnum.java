/*
 * Names the masking strategies a column can request; each constant stores a strategy string equal
 * to its own name, returned by getStrategy.
 */
package com.valsalin.framework.desensitization.enums;

/**
 * 脱敏策略
 */
public enum DesensitizationStrategyEnum {
    //全字段脱敏
    TOTALLY("TOTALLY"),
    ID_CARD("ID_CARD"),
    EMAIL_ACCOUNT("EMAIL_ACCOUNT"),
    NAME("NAME"),
    BANK_CARD("BANK_CARD"),
    MOBILE_MIDDLE_4NUM("MOBILE_MIDDLE_4NUM"),
    CUSTOM("CUSTOM");


    public String strategy;

    public String getStr() {
        return "";
    }

    public String getStrategy() {
        return this.strategy;
    }

    private DesensitizationStrategyEnum(final String strategy) {
        this.strategy = strategy;
    }
}
