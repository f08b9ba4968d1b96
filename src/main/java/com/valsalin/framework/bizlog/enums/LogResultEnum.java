/*
 * Two-valued outcome flag, each value carrying an integer result (1 for SUCCESS, 0 for FAILED) and
 * a Chinese description.
 */
package com.valsalin.framework.bizlog.enums;

public enum LogResultEnum {
	/**
	 * 成功
	 */
	SUCCESS(1, "成功"),
	/**
	 * 失败
	 */
	FAILED(0, "失败");

	private final Integer result;
	private final String description;

	public Integer getResult() {
		return result;
	}

	public String getDescription() {
		return description;
	}

	LogResultEnum(final Integer result, final String description) {
		this.result = result;
		this.description = description;
	}
}
