package com.valsalin.framework.datapermission.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
@ConfigurationProperties(prefix = "valsalin.framework")
public class ViewDataPermissionConfig {

    /**
     * Bound under the valsalin.framework prefix; stays true unless configured false.
     */
    private boolean viewDataPermissionEnabled =  true;
}
