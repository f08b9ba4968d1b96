/*
 * Keeps a name-to-instance registry of field value parsers. BizLogBeanPostProcessor fills it
 * through addSpiBean, and getSpiBean reads it by name.
 */
package com.valsalin.framework.bizlog.service;

import com.valsalin.framework.bizlog.spi.parser.IBizLogFieldValueParser;
import com.valsalin.framework.exception.SpiBeanDuplicateException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 系统操作日志字段值解析Bean管理器
 *
 */
@Component
public class BizLogFieldValueParserBeanManager {
    private static final Logger log = LoggerFactory.getLogger(BizLogFieldValueParserBeanManager.class);

    private final Map<String, IBizLogFieldValueParser> fieldLogValueParserMap = new ConcurrentHashMap<>();

    /**
     * Names are unique: a second registration under an existing name throws
     * SpiBeanDuplicateException and keeps the first parser. A null name or parser throws
     * NullPointerException, because ConcurrentHashMap rejects nulls.
     */
    public void addSpiBean(String beanName, IBizLogFieldValueParser fieldLogValueParser) {
        if (fieldLogValueParserMap.containsKey(beanName)) {
            throw new SpiBeanDuplicateException("IBizLogFieldValueParser.Bean.Exist.Name=" + beanName);
        }
        fieldLogValueParserMap.put(beanName, fieldLogValueParser);
        if (log.isInfoEnabled()) {
            log.info("BizLogFieldValueParserBeanManager.AddSpiBean.Name={},Class={}", beanName, fieldLogValueParser.getClass());
        }
    }

    public IBizLogFieldValueParser getSpiBean(String parserName) {
        // An unregistered name yields null rather than an exception.
        return fieldLogValueParserMap.getOrDefault(parserName, null);
    }
}
