/*
 * Binds the field-encryption key from valsalin.framework.encrypt.key as a plain string with no
 * default, so it stays null when unset.
 */
package com.valsalin.framework.security.encrypt.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 字段加解密密钥配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.framework.encrypt")
public class EncryptConfig {

    private String key;
}
