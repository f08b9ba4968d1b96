/*
 * Spring configuration that component-scans this package and its subpackages, with
 * auto-configuration order -1.
 */
package com.valsalin.framework.redis;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@AutoConfigureOrder(-1)
public class RedisAutoScanConfiguration {


}
