/*
 * Lists the value kinds an import column can hold, each pairing a code that matches its constant
 * name with a Chinese description.
 */
package com.valsalin.framework.excel.model;

public enum ImportColumnDataType {

	/**
	 * 数值
	 */
	DECIMAL("DECIMAL", "数值"),

	/**
	 * 字符串
	 */
	STRING("STRING", "字符串"),

	/**
	 * 整型
	 */
	INTEGER("INTEGER", "整型"),

	/**
	 * 日期
	 */
	DATE("DATE", "日期"),

	/**
	 * 时间
	 */
	DATETIME("DATETIME", "时间"),

	/**
	 * 图片
	 */
	IMAGE("IMAGE", "图片");

	private String code;

	private String desc;

	/**
	 * Both values are fixed per constant and only ever read afterwards.
	 */
	ImportColumnDataType(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}


}
