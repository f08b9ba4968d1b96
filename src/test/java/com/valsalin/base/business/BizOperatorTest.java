/*
 * Integration tests for operator resolution and audit fields. BizOperatorService reports the
 * current operator, and the system admin when no login is bound. BaseDaoInitialService stamps
 * create, owner and update fields onto BaseDo rows and JSON objects from that operator. loginAs
 * binds a mock request with a fresh token, and the binding is reset after each test.
 */
package com.valsalin.base.business;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.business.service.BaseDaoInitialService;
import com.valsalin.framework.business.service.BizOperatorService;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.stubs.login.LoginStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.*;

class BizOperatorTest extends BaseTest {

    @Autowired
    BizOperatorService bizOperatorService;
    @Autowired
    BaseDaoInitialService baseDaoInitialService;
    @Autowired
    LoginStub loginStub;

    @AfterEach
    void clearRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * The id passed here becomes the operator's user id. The name gives a full name "Full
     * <userName>", and deptId is a comma list, "7,8".
     */
    private void loginAs(String userName, long id) {
        JSONObject login = new JSONObject();
        login.put("userName", userName);
        login.put("loginSystem", "xqy_dms");
        login.put("id", id);
        login.put("name", "Full " + userName);
        login.put("deptId", "7,8");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("token", loginStub.login(login));
        request.addHeader("loginSystem", "xqy_dms");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    /** 001-a: the Default selector copies the login user; without one it is the system admin. */
    @Test
    void job001aCurrentOperator() {
        // No request is bound at this point, so the result is the admin with user id 1.
        BizOperatorInfo admin = bizOperatorService.selectCurrentBizOperator();
        assertEquals(1L, admin.getUserId());
        assertEquals("admin", admin.getUserName());
        assertTrue(admin.isAdmin());

        loginAs("op-user", 42L);
        BizOperatorInfo operator = bizOperatorService.selectCurrentBizOperator();
        assertEquals(42L, operator.getUserId());
        assertEquals("op-user", operator.getUserName());
        assertEquals("Full op-user", operator.getFullName());
        assertFalse(operator.isAdmin());
    }

    /** 001-b: audit fields on insert and update, BaseDo and JSON forms. */
    @Test
    void job001bAuditFields() {
        loginAs("audit-user", 43L);
        BaseDo row = new BaseDo();
        row.setSysCompanyId(0L);
        // The one-argument form uses the bound operator 43 for the create and owner ids, takes the
        // update name from the full name, and sets the create time.
        baseDaoInitialService.initialInsertBaseDaoSystemValue(row);
        assertEquals(43L, row.getCreateUserId());
        assertEquals(43L, row.getOwnerUserId());
        assertEquals("Full audit-user", row.getUpdateUserName());
        assertNotNull(row.getCreateTime());

        BizOperatorInfo operator = new BizOperatorInfo();
        operator.setCompanyId(9L);
        operator.setDepartId(8L);
        BaseDo unset = new BaseDo();
        unset.setSysCompanyId(0L);
        unset.setSysDepartId(3L);
        // With an explicit operator, company id 0 is replaced by the operator's 9, while the
        // preset depart id 3 wins over the operator's 8.
        baseDaoInitialService.initialInsertBaseDaoSystemValue(unset, operator);
        assertEquals(9L, unset.getSysCompanyId(), "a company id <= 0 is replaced");
        assertEquals(3L, unset.getSysDepartId(), "a set depart id stays");

        BaseDo kept = new BaseDo();
        kept.setCreateUserId(5L);
        baseDaoInitialService.initialInsertBaseDaoSystemValue(kept);
        // A create user id that is already set, 5, is not overwritten.
        assertEquals(5L, kept.getCreateUserId());

        JSONObject json = new JSONObject();
        // JSON objects use snake_case keys, and create_time is a "yyyy-MM-dd HH:mm:ss" string.
        baseDaoInitialService.initialInsertJsonSystemValue(json);
        assertEquals(43L, json.getLong("create_user_id"));
        assertTrue(json.getString("create_time").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        JSONObject update = new JSONObject();
        update.put("update_user_id", 1);
        // An existing update_user_id of 1 is overwritten with 43, and no update_time key is added.
        baseDaoInitialService.initialUpdateJsonSystemValue(update);
        assertEquals(43L, update.getLong("update_user_id"));
        assertEquals("Full audit-user", update.getString("update_user_name"));
        assertFalse(update.containsKey("update_time"));
    }
}
