package com.valsalin.framework.bizlog.entity;

import com.valsalin.framework.model.BaseDo;
import lombok.Data;

/**
 * 内部日志：业务方法内通过 LogRecordContext.putInnerLog 追加的日志，id 为内部单据ID(必填)
 */
@Data
public class InnerLog extends BaseDo {

    /**
     * 业务类型
     */
    private String type;

    /**
     * 日志标题
     */
    private String title;

    /**
     * 操作前数据
     */
    private String beforeData;

    /**
     * 操作后数据
     */
    private String afterData;
}
