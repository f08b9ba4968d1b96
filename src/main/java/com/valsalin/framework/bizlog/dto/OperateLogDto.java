/*
 * Carries one operation-log entry together with the filters used to search such entries, so one
 * object can describe a stored change and a query. Record fields hold the target table, the log
 * table, the changed column and the before and after values with readable descriptions. beginTime,
 * endTime, pageIndex and pageSize only matter when searching.
 */
package com.valsalin.framework.bizlog.dto;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.util.Date;

/**
 * Lombok generates accessors, equals, hashCode and toString over all fields, so two instances are
 * equal only if paging and time filters match as well.
 */
@Data
public class OperateLogDto {
    private Long id;

    /**
     * 表单名称：data_warehouse
     */
    private String tableName;

    /**
     * 操作日志表名称：oplog_data_warehouse
     */
    private String logTableName;

    /**
     * 相关数据实体：Json （操作类型 = Delete || Add）
     */
    private JSONObject jsonData;

    /**
     * 操作数据ID
     */
    private Long operateId;

    /**
     * 操作类型（1新增/2修改/3删除）
     */
    private String operateType;

    /**
     * 修改列名（操作类型 = Delete || Add , 为空）
     */
    private String operateColumn;

    /**
     * 修改前的值
     */
    private String beforeUpdateValue;

    /**
     * 修改后的值
     */
    private String afterUpdateValue;

    /**
     * 修改后的值（中文描述）
     */
    private String afterUpdateValueDesc;

    /**
     * 操作用户
     */
    private String operateUserName;

    /**
     * 开始时间
     */
    private Date beginTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 每页条数
     */
    private Integer pageSize;

    /**
     * 页码，从1开始
     */
    private Integer pageIndex;

    /**
     * 操作类型编码
     */
    private String operateTypeCode;

    /**
     * 操作类型名称
     */
    private String operateTypeDesc;

    /**
     * 操作表名称
     */
    private String operateTableDesc;

    /**
     * 操作列名称
     */
    private String operateColumnDesc;

    /**
     * 修改前的值（中文描述）
     */
    private String beforeUpdateValueDesc;

}
