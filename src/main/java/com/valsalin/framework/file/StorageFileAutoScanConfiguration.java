package com.valsalin.framework.file;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * 自动扫描配置
 **/
@Component
@ComponentScan
public class StorageFileAutoScanConfiguration {
}
