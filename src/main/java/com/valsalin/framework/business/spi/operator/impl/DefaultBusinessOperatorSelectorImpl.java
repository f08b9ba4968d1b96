/*
 * Default selector, registered under the name Default. It builds a new BizOperatorInfo from the
 * logged-in user reported by GateWayWebAuthService. When no user is available it returns a fixed
 * administrator identity instead, so callers such as the audit stamping in BaseDaoInitialService
 * always receive a non-null operator from it.
 */
package com.valsalin.framework.business.spi.operator.impl;

import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.business.spi.operator.IBusinessOperatorSelector;
import com.valsalin.framework.business.spi.operator.annotation.BizOperatorSelector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 人员选择器默认实现类
 * 未取到登录人员时返回系统管理员；新使用业务模块请自定义实现！
 */
@Component
@BizOperatorSelector(name = "Default")
public class DefaultBusinessOperatorSelectorImpl implements IBusinessOperatorSelector {

    private final GateWayWebAuthService webAuthService;

    @Autowired
    public DefaultBusinessOperatorSelectorImpl(GateWayWebAuthService webAuthService) {
        this.webAuthService = webAuthService;
    }

    /**
     * 获取当前操作人员信息
     *
     * @return 操作人员信息
     */
    @Override
    public BizOperatorInfo selectCurrentBizOperator() {
        // A null result is the only signal that no user is logged in, and it selects the fallback
        // branch below.
        LoginUserInfo loginUserInfo = webAuthService.getCurrentLoginUserInfo();
        BizOperatorInfo logOperator = new BizOperatorInfo();

        // Copies the login fields one by one onto a new object, so the login info object itself is
        // never returned.
        if (loginUserInfo != null) {
            logOperator.setId(loginUserInfo.getId());
            logOperator.setUserId(loginUserInfo.getUserId());
            logOperator.setUserName(loginUserInfo.getUserName());
            logOperator.setFullName(loginUserInfo.getName());
            logOperator.setCompanyId(loginUserInfo.getCompanyId());
            logOperator.setDepartId(loginUserInfo.getDepartId());
            logOperator.setMdmDepartId(loginUserInfo.getMdmDepartId());
            logOperator.setDepartName(loginUserInfo.getDepartName());
            logOperator.setUserAgent(loginUserInfo.getUserAgent());
            logOperator.setRemoteAddr(loginUserInfo.getRemoteAddr());
            logOperator.setSalesManIds(loginUserInfo.getSalesManIds());
            logOperator.setNeedCustomerPermission(loginUserInfo.isNeedCustomerPermission());
            logOperator.setCustomerIds(loginUserInfo.getCustomerIds());
            logOperator.setCustomerCodes(loginUserInfo.getCustomerCodes());
            logOperator.setOpenId(loginUserInfo.getOpenId());
            logOperator.setAlipayUserId(loginUserInfo.getAlipayUserId());
            logOperator.setSystemId(loginUserInfo.getSystemId());
            logOperator.setInternalPurchaseCustomer(loginUserInfo.getInternalPurchaseCustomer());
            logOperator.setPhoneNumber(loginUserInfo.getPhoneNumber());
            // Admin is only ever set to true here; for a non-admin user it is left as the new
            // object was constructed.
            if (loginUserInfo.isAdmin()) {
                logOperator.setAdmin(true);
            }
        } else {
            // Fallback identity: user, company and department ids are all 1 and admin is on. The
            // id, mdmDepartId, customer and contact fields are not assigned in this branch.
            logOperator.setUserId(1L);
            logOperator.setUserName("admin");
            logOperator.setFullName("系统管理员");
            logOperator.setCompanyId(1L);
            logOperator.setDepartId(1L);
            logOperator.setDepartName("");
            logOperator.setAdmin(true);
        }
        // Company name is set to an empty string in both branches; nothing from the login info is
        // copied into it.
        logOperator.setCompanyName("");
        return logOperator;
    }
}
