/*
 * Accepts trimmed values that Hutool validates as citizen ID numbers and masks them with Hutool's
 * ID_CARD desensitization type. The main method is a standalone demo that prints the masked form
 * of a sample 18-character number.
 */
package com.valsalin.framework.desensitization.strategy;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.StrUtil;

import org.springframework.stereotype.Component;

@Component
public class IDCardDesensitizationStrategy implements DesensitizationStrategy {
    @Override
    public boolean support(Object key) {
        return null != key && Validator.isCitizenId(StrUtil.trim(key.toString()));
    }

    @Override
    public String desensitization(Object key) {
        // Passes the untrimmed string, unlike support, which checks the trimmed one.
        return DesensitizedUtil.desensitized(key.toString(), DesensitizedUtil.DesensitizedType.ID_CARD);
    }

    public static void main(String[] args) {
        String idNo = "110101199001011234";
        System.out.println(DesensitizedUtil.desensitized(idNo.toString(), DesensitizedUtil.DesensitizedType.ID_CARD));
    }
}
