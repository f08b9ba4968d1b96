package com.valsalin.framework.sms;

/**
 * 短信模板/签名 Key
 */
public class SmsResources {
    /**
     * 验证码
     * 调用时传入参数：验证码
     */
    public static final String VERIFICATION_CODE = "verification-code";
}
