/*
 * Entity for perm_demo: dept, shop, salesman and customer fields feed the permission filters,
 * mobile carries the encrypt/decrypt marker, and realName the sensitive-column marker naming
 * perm_demo.real_name.
 */
package com.valsalin.perm;

import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.EnDecryptField;
import com.valsalin.framework.model.anntation.SensitiveColumn;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Business row of the 007/008 tests (table perm_demo).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("perm_demo")
public class PermDemo extends BaseDo {

    private Long deptId;

    private String shopCode;

    private String salesManIds;

    private Long customerId;

    @EnDecryptField
    private String mobile;

    @SensitiveColumn(tableColumn = "perm_demo.real_name")
    private String realName;
}
