package com.valsalin.framework.bizlog.spi.parser;

/**
 * 当前已开放的解析器名称,请在使用 {@link com.valsalin.framework.bizlog.spi.annotation.BizLogFieldValueParser} 时，使用此类中预置好的名称<br>
 *
 * @Description: 当前已开放的解析器名称
 */
public class ParserDefinitionNames {

    /**
     * 默认解析器名称
     */
    public static final String DEFAULT_PARSER_NAME = "Default";

    /**
     * 时间日期解析器名称
     */
    public static final String DATETIME_PARSER_NAME = "DateTimeLogValueParser";

    /**
     * 选择器解析器名称
     * parseParams是字段值与显示文本对应关系的JSON
     */
    public static final String SELECTOR_PARSER_NAME = "SelectorLogValueParser";

    /**
     * 外键解析器名称
     * parseParams是包含applicationName、showColumnName、tableName、id的JSON
     */
    public static final String FOREIGN_KEY_PARSER_NAME = "ForeignKeyValueParser";



    /**
     * 工具类构造函数，禁止实例化
     */
    private ParserDefinitionNames() {

    }


}
