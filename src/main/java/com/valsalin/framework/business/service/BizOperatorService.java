/*
 * Resolves the operator behind the current call. It looks up the selector whose registered name is
 * configured in BizServiceProperties and delegates to it.
 */
package com.valsalin.framework.business.service;

import com.valsalin.framework.business.config.BizServiceProperties;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.business.spi.operator.IBusinessOperatorSelector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 人员选择服务类
 */
@Component
public class BizOperatorService {

    private final BizOperatorSelectorBeanManager bizOperatorSelectorBeanManager;
    private final BizServiceProperties bizServiceProperties;

    @Autowired
    public BizOperatorService(BizOperatorSelectorBeanManager bizOperatorSelectorBeanManager, BizServiceProperties bizServiceProperties) {
        this.bizOperatorSelectorBeanManager = bizOperatorSelectorBeanManager;
        this.bizServiceProperties = bizServiceProperties;
    }

    /**
     * 获取当前登录人员信息
     */
    public BizOperatorInfo selectCurrentBizOperator() {
        // A selector must already be registered under the configured name, because the result of
        // getSpiBean is used without a null check.
        IBusinessOperatorSelector operateUserInfoSelector = bizOperatorSelectorBeanManager.getSpiBean(bizServiceProperties.getOperatorSelectorBeanName());
        return operateUserInfoSelector.selectCurrentBizOperator();
    }
}
