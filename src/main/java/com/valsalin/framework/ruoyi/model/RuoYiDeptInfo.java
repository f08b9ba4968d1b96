package com.valsalin.framework.ruoyi.model;

import lombok.Data;

/**
 * 若依部门信息
 */
@Data
public class RuoYiDeptInfo {
    /**
     * 部门ID
     */
    private String deptId;

    /**
     * 部门名称
     */
    private String deptName;
}
