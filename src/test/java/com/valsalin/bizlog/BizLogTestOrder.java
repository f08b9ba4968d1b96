/*
 * Test entity for table t_bizlog_order whose class annotation turns on insert logging; only
 * status, deliverTime and customerId carry field-level log settings, each naming a value parser
 * and its parameters.
 */
package com.valsalin.bizlog;

import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.BizLogField;
import com.valsalin.framework.model.anntation.BizLogTable;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Test entity of table t_bizlog_order (created by BizLogTest): field-change logs on update, insert, batch and delete.
 */
@Data
@TableName("t_bizlog_order")
@BizLogTable(operateTableDesc = "测试订单", isInsertEnabled = true)
public class BizLogTestOrder extends BaseDo {

    private String orderNo;

    private BigDecimal amount;

    /**
     * The parser parameters map stored code 1 to Open and 2 to Closed.
     */
    @BizLogField(fieldDesc = "状态", logValueParser = "SelectorLogValueParser", parserParams = "{\"1\":\"Open\",\"2\":\"Closed\"}")
    private Integer status;

    @BizLogField(fieldDesc = "发货日期", logValueParser = "DateTimeLogValueParser", parserParams = "yyyy-MM-dd")
    private Date deliverTime;

    /**
     * The parameters name the customer table, its key column id and name as the column to show.
     */
    @BizLogField(fieldDesc = "客户", logValueParser = "ForeignKeyValueParser",
            parserParams = "{\"applicationName\":\"svc-demo\",\"showColumnName\":\"name\",\"tableName\":\"t_bizlog_customer\",\"id\":\"id\"}")
    private Long customerId;
}
