/*
 * Holds one page of process instance data; when hasMoreInstanceInfo is true, nextCursor is the
 * value to pass in the following query.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Data;

import java.util.List;

@Data
public class SelectProcessInstanceInfoListResult {

    /**
     * 是否还有更多的实例数据
     */
    private boolean hasMoreInstanceInfo;

    /**
     * 审批实例信息
     */
    private List<OaProcessInstanceInfo> processInstanceInfoList;

    /**
     * 数据批次标记，用于下次查询
     */
    private long nextCursor;
}
