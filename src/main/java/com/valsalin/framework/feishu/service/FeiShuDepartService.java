/*
 * Reads departments from the Feishu contact API and turns each returned Department into a
 * FeiShuSystemDepartInfo, using a client taken from the injected builder on every call. One
 * department can be fetched by open department id, optionally with its parent attached one level
 * up. A department's children are fetched page by page: each page request is retried on
 * exceptions, and further pages are followed by recursion on the page token. An unsuccessful API
 * response is logged and gives null, while an exception from the single-department call propagates
 * to the caller.
 */
package com.valsalin.framework.feishu.service;

import com.lark.oapi.Client;
import com.lark.oapi.service.contact.v3.model.ChildrenDepartmentReq;
import com.lark.oapi.service.contact.v3.model.ChildrenDepartmentResp;
import com.lark.oapi.service.contact.v3.model.Department;
import com.lark.oapi.service.contact.v3.model.GetDepartmentReq;
import com.lark.oapi.service.contact.v3.model.GetDepartmentResp;
import com.valsalin.framework.feishu.FeiShuClientBuilder;
import com.valsalin.framework.feishu.model.FeiShuSystemDepartInfo;

import java.util.ArrayList;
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
public class FeiShuDepartService {
    private final FeiShuClientBuilder feiShuClientBuilder;

    /**
     * Copies the ids, name and order, and starts the child and user lists as empty mutable lists
     * rather than null.
     */
    private FeiShuSystemDepartInfo convertSystemDepartInfo(Department department) {
        FeiShuSystemDepartInfo systemDepartInfo = new FeiShuSystemDepartInfo();
        systemDepartInfo.setDepartId(department.getDepartmentId());
        systemDepartInfo.setName(department.getName());
        systemDepartInfo.setParentDepartId(department.getParentDepartmentId());
        systemDepartInfo.setOpenDepartId(department.getOpenDepartmentId());
        systemDepartInfo.setShowOrder(department.getOrder());
        systemDepartInfo.setChildDepartInfoList(new ArrayList<>());
        systemDepartInfo.setUserInfoList(new ArrayList<>());
        return systemDepartInfo;
    }

    /**
     * The departId is sent as an open department id. A missing department or an unsuccessful
     * response returns null after the code, message and request id are logged.
     */
    public FeiShuSystemDepartInfo selectDepartInfoByDeptId(String departId, boolean selectParentDepart) throws Exception {
        Client client = feiShuClientBuilder.buildFeiShuClient();
        GetDepartmentReq req = GetDepartmentReq.newBuilder()
                .userIdType("open_id")
                .departmentIdType("open_department_id")
                .departmentId(departId)
                .build();
        GetDepartmentResp resp = client.contact().department().get(req);

        if (resp.success() && resp.getData() != null && resp.getData().getDepartment() != null) {
            Department department = resp.getData().getDepartment();
            FeiShuSystemDepartInfo info = convertSystemDepartInfo(department);
            // Only one level up: the parent is looked up without its own parent.
            if (selectParentDepart && StringUtils.isNotEmpty(info.getParentDepartId()) && !"0".equals(info.getParentDepartId())) {
                // If the parent lookup fails it returns null, so the result then has a null parent
                // instead of the whole call failing. An empty or "0" parent id skips the lookup.
                info.setParentDepartInfo(selectDepartInfoByDeptId(info.getParentDepartId(), false));
            }
            return info;
        }
        log.error("selectDepartInfoByDeptId.Error.Code={};Msg={};RequestId={}", resp.getCode(), resp.getMsg(), resp.getRequestId());
        return null;
    }
    private List<FeiShuSystemDepartInfo> selectChildDepartList(String departId, int pageSize, String pageToken) throws Exception {
        Client client = feiShuClientBuilder.buildFeiShuClient();
        ChildrenDepartmentReq req = ChildrenDepartmentReq.newBuilder()
                .departmentId(departId)
                .userIdType("open_id")
                .departmentIdType("open_department_id")
                .pageToken(pageToken)
                .pageSize(pageSize)
                .build();
        ChildrenDepartmentResp resp = null;
        int tryTimes = 0;
        // Only exceptions are retried, with at most four attempts (tryTimes 0 to 3). After each
        // failure the wait grows by a second (1, 2, 3, then 4 seconds), so four failures cost
        // about ten seconds before the loop ends with resp still null.
        while (tryTimes <= 3) {
            try {
                resp = client.contact().department().children(req);
                // Any response ends the loop, including an unsuccessful one, which is not retried.
                break;
            } catch (Exception ex) {
                log.error("selectChildDepartList.Error.departId={};pageSize={};pageToken={}", departId, pageSize, pageToken, ex);
                tryTimes++;
                try {
                    Thread.sleep(1000L * tryTimes);
                } catch (Exception ex1) {
                    log.error("SelectChildDepartList.Thread.Sleep.Exception", ex1);
                }
            }
        }
        List<FeiShuSystemDepartInfo> systemDepartInfoList = new ArrayList<>();
        // If every attempt threw, an exception is raised, so the walk does not take the department
        // as childless. An unsuccessful response below gives null.
        if (resp == null) {
            log.error("selectChildDepartList.Response.Null.departId={};pageSize={};pageToken={}", departId, pageSize, pageToken);
            throw new IllegalStateException("selectChildDepartList.Response.Null.departId=" + departId);
        }
        // Null, not an empty list, signals an API-reported error for this page.
        if (!resp.success()) {
            log.error("selectChildDepartList.Error.Code={};Msg={};RequestId={}", resp.getCode(), resp.getMsg(), resp.getRequestId());
            return null;
        }
        // An empty page ends paging, because hasMore is only checked inside this branch.
        if (resp.getData() != null && ArrayUtils.isNotEmpty(resp.getData().getItems())) {
            for (Department department : resp.getData().getItems()) {
                systemDepartInfoList.add(convertSystemDepartInfo(department));
            }
            if (resp.getData().getHasMore()) {
                // Each further page is one nested call. For example, 120 children at 50 per page
                // give three calls returning 50, 50 and 20. A later page that fails with null is
                // dropped, leaving the earlier pages.
                List<FeiShuSystemDepartInfo> moreDepartList = selectChildDepartList(departId, pageSize, resp.getData().getPageToken());
                if (CollectionUtils.isNotEmpty(moreDepartList)) {
                    systemDepartInfoList.addAll(moreDepartList);
                }
            }
        }
        return systemDepartInfoList;
    }
    /**
     * Starts at the first page (null token) with 50 per page.
     */
    public List<FeiShuSystemDepartInfo> selectChildDepartList(String departId) throws Exception {
        return selectChildDepartList(departId, 50, null);
    }
}
