/*
 * Reads users from the Feishu contact API and converts each returned User into a
 * FeiShuSystemUserInfo, using a client from the injected builder on every call. A mobile number is
 * first resolved to an open id, which then fetches the full user. A department's users are read
 * page by page, with exception retries and recursion on the page token. Conversion strips the +86
 * prefix, folds gender to 0 or 1, marks resigned users disabled and derives a display order from
 * the user's order within the primary or the given department.
 */
package com.valsalin.framework.feishu.service;

import com.lark.oapi.Client;
import com.lark.oapi.service.contact.v3.model.BatchGetIdUserReq;
import com.lark.oapi.service.contact.v3.model.BatchGetIdUserReqBody;
import com.lark.oapi.service.contact.v3.model.BatchGetIdUserResp;
import com.lark.oapi.service.contact.v3.model.FindByDepartmentUserReq;
import com.lark.oapi.service.contact.v3.model.FindByDepartmentUserResp;
import com.lark.oapi.service.contact.v3.model.GetUserReq;
import com.lark.oapi.service.contact.v3.model.GetUserResp;
import com.lark.oapi.service.contact.v3.model.User;
import com.lark.oapi.service.contact.v3.model.UserContactInfo;
import com.lark.oapi.service.contact.v3.model.UserOrder;
import com.valsalin.framework.feishu.FeiShuClientBuilder;
import com.valsalin.framework.feishu.model.FeiShuSystemUserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class FeiShuUserService {
    private final FeiShuClientBuilder feiShuClientBuilder;

    /**
     * Resigned users are included, and since userIdType is open_id the returned id is an open id.
     * Only the first entry is used, and "" comes back when the call is unsuccessful or lists no
     * users.
     */
    public String selectUserOpenIdByMobile(String mobile) throws Exception {
        Client client = feiShuClientBuilder.buildFeiShuClient();
        BatchGetIdUserReq req = BatchGetIdUserReq.newBuilder()
                .userIdType("open_id")
                .batchGetIdUserReqBody(
                        BatchGetIdUserReqBody.newBuilder()
                                .mobiles(new String[]{
                                        mobile
                                })
                                .includeResigned(true)
                                .build()
                ).build();

        BatchGetIdUserResp resp = client.contact().user().batchGetId(req);
        if (resp.success() && resp.getData() != null && ArrayUtils.isNotEmpty(resp.getData().getUserList())) {
            UserContactInfo contactInfo = resp.getData().getUserList()[0];
            return contactInfo.getUserId();
        }
        // Also reached on a successful call with an empty list, so the logged code can be a
        // success code.
        log.error("selectUserIdByMobile.Error.Code={};Msg={};RequestId={}", resp.getCode(), resp.getMsg(), resp.getRequestId());
        return "";
    }

    private FeiShuSystemUserInfo convertSystemUserInfo(User selectUser, String currentDepartId) {
        FeiShuSystemUserInfo feiShuSystemUserInfo = new FeiShuSystemUserInfo();
        feiShuSystemUserInfo.setName(selectUser.getName());
        feiShuSystemUserInfo.setTitle(selectUser.getJobTitle());
        String mobile = selectUser.getMobile();
        // Removes "+86" wherever it occurs, so "+8613800000000" becomes "13800000000". Other
        // country prefixes are kept, and a null mobile stays null.
        mobile = StringUtils.replace(mobile, "+86", "");
        feiShuSystemUserInfo.setMobile(mobile);
        feiShuSystemUserInfo.setUserId(selectUser.getUserId());
        feiShuSystemUserInfo.setOpenId(selectUser.getOpenId());
        feiShuSystemUserInfo.setUnionId(selectUser.getUnionId());
        feiShuSystemUserInfo.setJobNumber(selectUser.getEmployeeNo());
        // Only an API gender of 1 maps to 1; null and every other value give 0.
        int gender = 0;
        if(Integer.valueOf(1).equals(selectUser.getGender())) {
            gender = 1;
        }
        feiShuSystemUserInfo.setGender(gender);
        feiShuSystemUserInfo.setEmail(selectUser.getEmail());
        // With no department ids the list is left unset rather than set empty.
        if (ArrayUtils.isNotEmpty(selectUser.getDepartmentIds())) {
            feiShuSystemUserInfo.setInDepartIdList(Arrays.asList(selectUser.getDepartmentIds()));
        }
        if (selectUser.getStatus() != null && selectUser.getStatus().getIsResigned()) {
            if (log.isDebugEnabled()) {
                log.debug("SelectFeiShuUserInfo.Resigned.Name={};Mobile={}", selectUser.getName(), selectUser.getMobile());
            }
            // Disabled is only ever set to true here, never to false.
            feiShuSystemUserInfo.setDisabled(true);
        }
        //设置用户在部门内的排序
        if (ArrayUtils.isNotEmpty(selectUser.getOrders())) {
            if (StringUtils.isEmpty(currentDepartId)) {
                //未指定部门时取主部门的userOrder，以999999减去后取绝对值作为展示顺序
                for (UserOrder userOrder : selectUser.getOrders()) {
                    if (userOrder.getIsPrimaryDept()) {
                        int showOrder = userOrder.getUserOrder();
                        // A userOrder of 100 gives |100 - 999999| = 999899, and 200 gives 999799,
                        // so a larger API order yields a smaller showOrder.
                        showOrder = Math.abs(showOrder - 999999);
                        feiShuSystemUserInfo.setShowOrder(showOrder);
                        break;
                    }
                }
            } else {
                // The given department id is matched case-insensitively. If no order entry
                // matches, or no primary entry exists in the branch above, showOrder stays unset.
                for (UserOrder userOrder : selectUser.getOrders()) {
                    if (StringUtils.equalsIgnoreCase(userOrder.getDepartmentId(), currentDepartId)) {
                        int showOrder = userOrder.getUserOrder();
                        showOrder = Math.abs(showOrder - 999999);
                        feiShuSystemUserInfo.setShowOrder(showOrder);
                        break;
                    }
                }
            }
        }
        return feiShuSystemUserInfo;
    }

    /**
     * Rejects an empty open id with an exception before any API call. Otherwise it returns the
     * converted user, or null after logging when the call is unsuccessful or holds no user.
     */
    public FeiShuSystemUserInfo selectUserInfoByOpenId(String openId) throws Exception {
        if (StringUtils.isEmpty(openId)) {
            throw new RuntimeException("OpenId不允许为空，请确认入参！");
        }
        Client client = feiShuClientBuilder.buildFeiShuClient();
        GetUserReq req = GetUserReq.newBuilder()
                .userIdType("open_id")
                .departmentIdType("open_department_id")
                .userId(openId)
                .build();

        GetUserResp resp = client.contact().user().get(req);
        if (resp.success() && resp.getData() != null && resp.getData().getUser() != null) {
            User selectUser = resp.getData().getUser();
            // An empty department id makes the display order come from the primary department.
            return convertSystemUserInfo(selectUser, "");
        }
        log.error("selectUserInfoByUserId.Error.Code={};Msg={};RequestId={}", resp.getCode(), resp.getMsg(), resp.getRequestId());
        return null;
    }

    public FeiShuSystemUserInfo selectUserInfoByMobile(String mobile) throws Exception {
        // An unmatched or failed lookup gives "", so the next call throws rather than returning
        // null.
        String openId = selectUserOpenIdByMobile(mobile);
        return selectUserInfoByOpenId(openId);
    }

    /**
     * Returns the users of one department from the given page token onward, with each user's
     * showOrder taken from their order in this department.
     */
    public List<FeiShuSystemUserInfo> selectUserInfoList(String departId, int pageSize, String pageToken) throws Exception {
        Client client = feiShuClientBuilder.buildFeiShuClient();
        FindByDepartmentUserReq req = FindByDepartmentUserReq.newBuilder()
                .userIdType("open_id")
                .departmentIdType("open_department_id")
                .departmentId(departId)
                .pageToken(pageToken)
                .pageSize(pageSize)
                .build();
        FindByDepartmentUserResp resp = null;
        int tryTimes = 0;
        // Only exceptions are retried, with at most four attempts and waits of 1, 2, 3 and 4
        // seconds after the failures. Any response, successful or not, ends the loop.
        while (tryTimes <= 3) {
            try {
                resp = client.contact().user().findByDepartment(req);
                break;
            } catch (Exception ex) {
                log.error("selectUserInfoList.Error.departId={};pageSize={};pageToken={}", departId, pageSize, pageToken, ex);
                tryTimes++;
                try {
                    Thread.sleep(1000L * tryTimes);
                } catch (Exception ex1) {
                    log.error("SelectChildDepartList.Thread.Sleep.Exception", ex1);
                }
            }
        }
        List<FeiShuSystemUserInfo> systemUserInfoList = new ArrayList<>();
        // If every attempt threw, an exception is raised, so the walk does not take the department
        // as having no users. An unsuccessful response gives null.
        if (resp == null) {
            log.error("selectChildDepartList.Response.Null.departId={};pageSize={};pageToken={}", departId, pageSize, pageToken);
            throw new IllegalStateException("selectUserInfoList.Response.Null.departId=" + departId);
        }
        if (!resp.success()) {
            log.error("selectUserInfoList.Error.Code={};Msg={};RequestId={}", resp.getCode(), resp.getMsg(), resp.getRequestId());
            // Null rather than an empty list marks an API-reported error. In the recursion below,
            // such a null from a later page is dropped and the earlier users are kept.
            return null;
        }
        if (resp.success() && resp.getData() != null && ArrayUtils.isNotEmpty(resp.getData().getItems())) {
            for (User user : resp.getData().getItems()) {
                FeiShuSystemUserInfo feiShuSystemUserInfo = convertSystemUserInfo(user, departId);
                systemUserInfoList.add(feiShuSystemUserInfo);
            }
            // Paging stops on an empty page even if more were flagged, since this check is inside
            // the non-empty branch. For example, 120 users at 50 per page take three nested calls.
            if (resp.getData().getHasMore()) {
                List<FeiShuSystemUserInfo> moreUserList = selectUserInfoList(departId, pageSize, resp.getData().getPageToken());
                if (CollectionUtils.isNotEmpty(moreUserList)) {
                    systemUserInfoList.addAll(moreUserList);
                }
            }
        }
        return systemUserInfoList;
    }

    /**
     * Starts at the first page (null token) with 50 users per page.
     */
    public List<FeiShuSystemUserInfo> selectUserInfoList(String departId) throws Exception {
        return selectUserInfoList(departId, 50, null);
    }
}
