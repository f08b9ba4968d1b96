package com.valsalin.framework.auth.config;

import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Filled from properties under valsalin.gateway; appMap stays null when no entries are set.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "valsalin.gateway")
public class GateWayConfig {

  /**
   * 微服务名称与应用名称的对应关系
   */
  private Map<String, String> appMap;
}
