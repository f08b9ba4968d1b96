/*
 * Registers this package and its subpackages for Spring component scanning as a configuration
 * class.
 */
package com.valsalin.framework.auth;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan
@Configuration
public class AuthAutoScanConfiguration {

}
