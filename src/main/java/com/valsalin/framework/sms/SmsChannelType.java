/*
 * Runtime-visible class marker that gives an SMS client its channel code, which is used as the
 * registry key, plus a display description.
 */
package com.valsalin.framework.sms;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SmsChannelType {
	/**
	 * 编码
	 */
	public String code();
	
	/**
	 * 名称
	 * */
	public String desc();
}
