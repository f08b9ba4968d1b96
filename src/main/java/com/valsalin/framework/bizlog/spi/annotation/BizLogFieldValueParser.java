package com.valsalin.framework.bizlog.spi.annotation;

import com.valsalin.framework.bizlog.spi.parser.ParserDefinitionNames;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注业务日志字段值解析器实现类，并指定解析器名称
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BizLogFieldValueParser {

    /**
     * 当前解析器名称，默认名称 {@link com.valsalin.framework.bizlog.spi.parser.ParserDefinitionNames#DEFAULT_PARSER_NAME}
     * 以及一些已经约定好的可用名
     */
    String name() default ParserDefinitionNames.DEFAULT_PARSER_NAME;

}
