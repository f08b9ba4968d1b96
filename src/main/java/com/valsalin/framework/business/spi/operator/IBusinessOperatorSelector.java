package com.valsalin.framework.business.spi.operator;

import com.valsalin.framework.business.model.BizOperatorInfo;

/**
 * 人员选择器接口，由使用业务模块实现，并注入Spring IoC容器
 * 由业务模块提供
 */
public interface IBusinessOperatorSelector {
    /**
     * 获取当前操作人员信息
     * 
     * @return 操作人员信息
     */
    BizOperatorInfo selectCurrentBizOperator();
}
