/*
 * Holds one page of to-do work records; while hasMoreTodoWork is true, nextOffset supplies the
 * starting point of the next request.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Data;

import java.util.List;

@Data
public class SelectTodoWorkRecordInfoListResult {

    /**
     * 是否有更多的代办任务数据
     */
    private boolean hasMoreTodoWork;

    /**
     * 代办任务详情信息列表
     */
    private List<OaTodoWorkRecordInfo> todoWorkRecordInfoList;

    /**
     * 下次调用时传入的偏移量
     */
    private long nextOffset;
}
