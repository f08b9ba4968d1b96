/*
 * Groups settings for extra databases: names lists them comma-separated, and each map is keyed by
 * one of those names to give that database's type, URL, driver class, username and password; off
 * by default.
 */
package com.valsalin.framework.jdbc.config;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * description: 从数据库配置信息,各项按从库名称取值
 */
@Data
public class SlaverDatabaseProperties {

    private boolean enabled = false;

    /**
     * 从库名称,逗号分隔
     */
    private String names;

    private Map<String, String> type = new HashMap<>();

    private Map<String, String> url = new HashMap<>();

    private Map<String, String> driverClassName = new HashMap<>();

    private Map<String, String> username = new HashMap<>();

    private Map<String, String> password = new HashMap<>();
}
