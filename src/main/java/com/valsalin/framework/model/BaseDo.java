/*
 * Common columns shared by table records: the ID, owning company and department, the creator,
 * owner and last updater with their IDs and names, create and update times, and a soft-delete flag
 * where 1 means deleted.
 */
package com.valsalin.framework.model;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据表公共字段
 */
@Data
public class BaseDo implements Serializable {

    private Long id;

    /**
     * 所属公司
     */
    private Long sysCompanyId;

    /**
     * 所属部门
     */
    private Long sysDepartId;

    private Date createTime;

    private Long createUserId;

    private String createUserName;

    private Long ownerUserId;

    private String ownerUserName;

    private Date updateTime;

    private Long updateUserId;

    private String updateUserName;

    /**
     * 是否删除 0:否 1:是
     */
    private Integer isDelete;
}
