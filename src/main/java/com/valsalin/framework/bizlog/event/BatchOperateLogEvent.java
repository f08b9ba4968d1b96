package com.valsalin.framework.bizlog.event;

import org.springframework.context.ApplicationEvent;

/**
 * @description: 批量操作日志事件
 *      key: originalDbDataList, value:数据库原始数据
 *         key: updatedDataList, value:修改后的数据
 *         key: insertDataList, value:新增的数据
 *
 */
public class BatchOperateLogEvent extends ApplicationEvent {

    /**
     * The source must be a Map using the keys listed above; any key may be absent.
     */
    public BatchOperateLogEvent(Object source) {
        super(source);
    }
}
