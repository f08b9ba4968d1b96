package com.valsalin.bizlog;

import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.BizLogTable;
import lombok.Data;

/**
 * Test entity named by the FormTable of dynamic table t_bizlog_form (005-e).
 */
@Data
@TableName("t_bizlog_form")
@BizLogTable(operateTableDesc = "测试表单")
public class BizLogTestForm extends BaseDo {

    private String title;

    private Integer qty;
}
