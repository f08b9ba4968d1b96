/*
 * Department data for create, update and sync calls; besides the local deptId and parentId it
 * carries the other system's department ID and parent department ID.
 */
package com.valsalin.framework.ruoyi.request;

import lombok.Data;

/**
 * 若依部门的新增、修改与同步请求
 */
@Data
public class SyncDeptRequest {

    private Long deptId;

    private Long parentId;

    private String deptName;

    private Integer orderNum;

    private String status;

    /**
     * 第三方系统部门ID
     */
    private String thirdDepartId;

    /**
     * 第三方系统父部门ID
     */
    private String parentThirdDepartId;

}
