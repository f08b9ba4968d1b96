/*
 * Spring configuration that scans this package and its subpackages for components, with
 * auto-configuration order 999.
 */
package com.valsalin.framework.jdbc;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@AutoConfigureOrder(999)
public class JdbcAutoScanConfiguration {
}
