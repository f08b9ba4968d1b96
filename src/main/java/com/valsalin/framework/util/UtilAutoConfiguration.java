package com.valsalin.framework.util;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 工具类扫描注入框架中
 *
 */
@Configuration
@ComponentScan
public class UtilAutoConfiguration {

}
