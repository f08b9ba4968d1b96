package com.valsalin.framework.desensitization.strategy;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.StrUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class NameDesensitizationStrategy implements DesensitizationStrategy {
    @Override
    public boolean support(Object key) {
        // The check runs on the trimmed text, while desensitization receives the raw value.
        return null != key && Validator.isGeneralWithChinese(StrUtil.trim(key.toString()));
    }

    @Override
    public String desensitization(Object key) {
        // Masking follows Hutool's CHINESE_NAME rule rather than any logic in this class.
        return DesensitizedUtil.desensitized(key.toString(), DesensitizedUtil.DesensitizedType.CHINESE_NAME);
    }

    /**
     * Standalone demo that prints the results of several Hutool masking calls and a padding
     * approach. It is not used by support or desensitization.
     */
    public static void main(String[] args) {
        String fullName = "黄晓明";
        System.out.println(Validator.isChinese(fullName));
        // Takes the first character as the surname for the padding example below.
        String surname = StringUtils.left(fullName, 1);
        DesensitizedUtil.DesensitizedType bankCardType = DesensitizedUtil.DesensitizedType.BANK_CARD;
        String mobileMasked = StrUtil.desensitized("13188888887", DesensitizedUtil.DesensitizedType.MOBILE_PHONE);
        System.out.println(mobileMasked);
        // Pads the surname with asterisks up to the full length, so a three-character name yields
        // its first character followed by two asterisks.
        String paddedName = StringUtils.rightPad(surname, StringUtils.length(fullName), "*");
        System.out.println(paddedName);
        System.out.println(StrUtil.desensitized("alksjdfla", DesensitizedUtil.DesensitizedType.PASSWORD));
    }
}
