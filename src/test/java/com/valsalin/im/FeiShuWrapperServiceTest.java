/*
 * Checks the Feishu wrapper service against a stub, covering user lookups by mobile and open id,
 * departments with their parents, children and members, the full department-and-user tree, and
 * text messages. The stub records each sent payload so the tests can inspect it. Missing data
 * comes back as an empty string, null or a RuntimeException, depending on the call.
 */
package com.valsalin.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.BaseTest;
import com.valsalin.framework.feishu.FeiShuWrapperService;
import com.valsalin.framework.feishu.model.FeiShuSystemDepartInfo;
import com.valsalin.framework.feishu.model.FeiShuSystemUserInfo;
import com.valsalin.stubs.im.FeiShuStub;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FeiShuWrapperServiceTest extends BaseTest {

    @Autowired
    private FeiShuWrapperService feiShu;

    @Autowired
    private FeiShuStub stub;

    @Test
    void job011a_usersByMobileAndOpenId() throws Exception {
        // An unknown mobile gives an empty open id. The full user lookup by that mobile then
        // fails, because it needs that open id.
        assertEquals("ou-zhao", feiShu.selectUserOpenIdByMobile("13900000001"));
        assertEquals("", feiShu.selectUserOpenIdByMobile("10000000000"));
        assertTrue(assertThrows(RuntimeException.class, () -> feiShu.selectUserInfoByMobile("10000000000"))
                .getMessage().contains("OpenId不允许为空"));

        // A known mobile resolves through its open id to the full user record.
        FeiShuSystemUserInfo zhao = feiShu.selectUserInfoByMobile("13900000001");
        assertEquals("13900000001", zhao.getMobile());
        assertEquals(1, zhao.getGender());
        assertFalse(zhao.isDisabled());
        // no department given: the primary department's order, reversed from 999999
        assertEquals(9, zhao.getShowOrder());
        FeiShuSystemUserInfo qian = feiShu.selectUserInfoByOpenId("ou-qian");
        assertTrue(qian.isDisabled());
        assertEquals(0, qian.getGender());
        // A user in two departments lists both department ids, and the disabled flag and gender 0
        // come through as the stub holds them.
        assertEquals(List.of("od-111", "od-110"), qian.getInDepartIdList());
    }

    @Test
    void job011b_departmentsChildrenUsersAndTree() throws Exception {
        FeiShuSystemDepartInfo design = feiShu.selectDepartInfoByDeptId("od-111");
        // the parent is filled one level up only
        assertEquals("产品部", design.getParentDepartInfo().getName());
        assertNull(design.getParentDepartInfo().getParentDepartInfo());
        assertNull(feiShu.selectDepartInfoByDeptId("od-100").getParentDepartInfo());
        assertNull(feiShu.selectDepartInfoByDeptId("od-missing"));

        // Only direct children are returned: od-100's child is od-110, not od-111, which sits one
        // level lower.
        assertEquals(List.of("od-110"), feiShu.selectChildDepartList("od-100").stream()
                .map(FeiShuSystemDepartInfo::getOpenDepartId).collect(Collectors.toList()));
        List<FeiShuSystemUserInfo> productUsers = feiShu.selectUserInfoList("od-110");
        assertEquals(List.of("ou-zhao", "ou-qian"), productUsers.stream().map(FeiShuSystemUserInfo::getOpenId).collect(Collectors.toList()));
        // a department given: that department's order, not the primary one
        assertEquals(999994, productUsers.get(1).getShowOrder());

        // The tree nests children and users: the root, then the product department with two users,
        // then the design group holding one of them.
        List<FeiShuSystemDepartInfo> tree = feiShu.selectDepartAndUserInfo();
        FeiShuSystemDepartInfo product = tree.get(0).getChildDepartInfoList().get(0);
        assertEquals("飞书总部", tree.get(0).getName());
        assertEquals(2, product.getUserInfoList().size());
        assertEquals("设计组", product.getChildDepartInfoList().get(0).getName());
        assertEquals("ou-qian", product.getChildDepartInfoList().get(0).getUserInfoList().get(0).getOpenId());
    }

    @Test
    void job011c_textMessagesSentAndFoundInStandIn() throws Exception {
        // sendMessage resolves the mobile to an open id before sending. The stub record shows that
        // id as receive_id, with the text wrapped in a JSON content string.
        String messageId = feiShu.sendMessage("13900000001", "飞书你好");
        JSONObject sent = stub.getSentMessages().stream().filter(m -> messageId.equals(m.getString("message_id"))).findFirst().orElseThrow();
        assertEquals("ou-zhao", sent.getString("receive_id"));
        assertEquals("飞书你好", JSON.parseObject(sent.getString("content")).getString("text"));
        // An unknown open id yields null instead of a message id.
        assertNull(feiShu.sendMessageByUserOpenId("ou-nobody", "x"));
    }
}
