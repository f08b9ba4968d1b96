/*
 * Builds a lookup from strategy enum constant names to masking strategy instances. The instances
 * are static singletons created with new when the class loads, not obtained from the Spring
 * container. Every returned map shares them. Each call returns a fresh HashMap, so a caller may
 * change its own map without affecting the maps of other callers.
 */
package com.valsalin.framework.desensitization.strategy;

import com.valsalin.framework.desensitization.enums.DesensitizationStrategyEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 脱敏策略类工厂
 */
public class DeSensitiveStrategyFactory {
    /**
     * The shown strategy classes have no instance fields, so one shared instance per class can
     * serve every map and thread.
     */
    private static final WholeDesensitizationStrategy WHOLE_DESENSITIZATION_STRATEGY = new WholeDesensitizationStrategy();
    private static final NameDesensitizationStrategy NAME_DESENSITIZATION_STRATEGY = new NameDesensitizationStrategy();
    private static final MobileMiddelNumDesensitizationStrategy MOBILE_MIDDEL_NUM_DESENSITIZATION_STRATEGY = new MobileMiddelNumDesensitizationStrategy();
    private static final IDCardDesensitizationStrategy ID_CARD_DESENSITIZATION_STRATEGY = new IDCardDesensitizationStrategy();
    private static final EmailAccountDesensitizationStrategy EMAIL_ACCOUNT_DESENSITIZATION_STRATEGY = new EmailAccountDesensitizationStrategy();
    private static final BankCardDesensitizationStrategy BANK_CARD_DESENSITIZATION_STRATEGY = new BankCardDesensitizationStrategy();
    private static final CustomDesensitizationStrategy CUSTOM_DESENSITIZATION_STRATEGY = new CustomDesensitizationStrategy();

    /**
     * 获取脱敏策略MAP
     * @return
     */
    public static Map<String, DesensitizationStrategy> getDesensitizationStrategyMap() {
        // Keys are enum constant names. For example, "BANK_CARD" maps to the bank card strategy,
        // and a name with no entry gives null on get.
        Map<String, DesensitizationStrategy> strategyMap = new HashMap<>();

        strategyMap.put(DesensitizationStrategyEnum.TOTALLY.name(), WHOLE_DESENSITIZATION_STRATEGY);
        strategyMap.put(DesensitizationStrategyEnum.EMAIL_ACCOUNT.name(), EMAIL_ACCOUNT_DESENSITIZATION_STRATEGY);
        strategyMap.put(DesensitizationStrategyEnum.MOBILE_MIDDLE_4NUM.name(), MOBILE_MIDDEL_NUM_DESENSITIZATION_STRATEGY);
        strategyMap.put(DesensitizationStrategyEnum.ID_CARD.name(), ID_CARD_DESENSITIZATION_STRATEGY);
        strategyMap.put(DesensitizationStrategyEnum.NAME.name(), NAME_DESENSITIZATION_STRATEGY);
        strategyMap.put(DesensitizationStrategyEnum.BANK_CARD.name(), BANK_CARD_DESENSITIZATION_STRATEGY);
        strategyMap.put(DesensitizationStrategyEnum.CUSTOM.name(), CUSTOM_DESENSITIZATION_STRATEGY);

        return strategyMap;
    }
}
