package com.valsalin.framework.bizlog.spi.parser;

/**
 * @Description: 解析器接口
 */
public interface IBizLogFieldValueParser {

    /**
     * 对业务日志数据解析接口
     *
     * @param obj         待解析字段值
     * @param parseParams 解析规则
     * @return 返回值解析结果
     */
    String parse(Object obj, String parseParams);

}
