/*
 * Data bean pairing an on switch, default true, with child producer settings keyed by name.
 */
package com.valsalin.framework.mq.config.producer;

import java.util.Map;

import lombok.Data;

@Data
public class MqProducerConfig {
    /**
     * 启用
     */
    private boolean enabled = true;

    /**
     * 配置列表
     */
    private Map<String, ChildMqProducerConfig> configList;
}
