/*
 * Binds the valsalin.file prefix, where defaultFileOperateName is the registry name
 * StorageFileHelper treats as default; invalid fields are ignored.
 */
package com.valsalin.framework.file.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "valsalin.file", ignoreInvalidFields = true)
public class StorageFileProperties {
    private String defaultFileOperateName;
}
