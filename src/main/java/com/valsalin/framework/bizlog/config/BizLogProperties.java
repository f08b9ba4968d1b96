package com.valsalin.framework.bizlog.config;

import java.math.RoundingMode;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 业务日志 配置类
 *
 */
@Data
@Configuration
@ConfigurationProperties("valsalin.biz.log")
public class BizLogProperties {


    /**
     * 业务事件ID 生成器 Bean 名称
     */
    private String logIdGeneratorBeanName = "Default";


    /**
     * 业务事件属性值区域 double 类型 精度
     */
    private int logParserBigDecimalScale = 4;

    /**
     * 业务事件属性值区域 double 类型 舍入模式
     */
    private RoundingMode logParserBigDecimalRoundingMode = RoundingMode.HALF_UP;


    /**
     * 是否启用
     */
    private boolean enabled = true;


    private String tableSequenceKey;


}
