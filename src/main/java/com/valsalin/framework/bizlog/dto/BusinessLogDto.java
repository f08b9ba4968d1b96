package com.valsalin.framework.bizlog.dto;

import lombok.Data;

import java.util.Date;

/**
 * 业务日志保存与查询入参
 */
@Data
public class BusinessLogDto {

    /**
     * 业务单据ID
     */
    private String businessId;

    /**
     * 业务类型
     */
    private String bizType;

    /**
     * 日志标题
     */
    private String title;

    /**
     * 操作前数据
     */
    private String beforeData;

    /**
     * 操作后数据，查询时按换行拆分
     */
    private String afterData;

    /**
     * 操作人，查询时按换行拆分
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
     * 每页多少行
     */
    private Integer pageSize = 10;

    /**
     * 页码
     */
    private Integer pageNum = 1;
}
