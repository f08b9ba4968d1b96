/*
 * One department in a query result: its numeric ID and name.
 */
package com.valsalin.framework.ruoyi.response;

import lombok.Data;

@Data
public class SelectDeptResponse {

    private Long deptId;

    private String deptName;

}
