/*
 * Adds the current user's data-permission descriptors to every ApiResponse body before Spring MVC
 * writes it. beforeBodyWrite reads the page permission held by UserDataPermissionHelper and turns
 * each configured permission into a JSON entry. It adds fixed entries for the customer and
 * salesman flags, and for the transfer grid query it appends four configs loaded through
 * DynamicFormRedisRepository. The result is attached as dataConfig only when the
 * view-data-permission switch is on, and only then is the stored page permission removed.
 */
package com.valsalin.framework.datapermission.interceptor;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.dao.repository.DynamicFormRedisRepository;
import com.valsalin.dynamicform.model.dto.DataPermissionConfig;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.datapermission.config.ViewDataPermissionConfig;
import com.valsalin.framework.datapermission.model.UserDataPermissionHelper;
import com.valsalin.framework.datapermission.model.UserPagePermission;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class UserPermissionResponseBodyAdvice implements ResponseBodyAdvice<Object> {
    @Autowired
    private DynamicFormRedisRepository dynamicFormRedisRepository;
    @Autowired
    private ViewDataPermissionConfig viewDataPermissionConfig;
    @Override
    public boolean supports(MethodParameter methodParameter, Class<? extends HttpMessageConverter<?>> aClass) {
        // Applies to every controller return value; the ApiResponse check in beforeBodyWrite does
        // the filtering.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object object, MethodParameter methodParameter, MediaType mediaType, Class<? extends HttpMessageConverter<?>> aClass, ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {
        if (object instanceof ApiResponse) {
            ApiResponse response = (ApiResponse) object;
            UserPagePermission userPagePermission = UserDataPermissionHelper.getUserPagePermission();
            JSONObject permissionObj = new JSONObject();
            // With no permission or an empty config list the body is returned untouched, so the
            // customer and salesman flags are not reported and the stored permission is not
            // removed.
            if(userPagePermission == null || CollUtil.isEmpty(userPagePermission.getPermissionConfigList())){
                return object;
            }

            JSONArray dataArray = new JSONArray();
            //添加数据看权限的配置
            userPagePermission.getPermissionConfigList().stream().forEach(permissionConfig -> {
                JSONObject data = new JSONObject();
                data.put("permissionCode", permissionConfig.getPermissionCode());
                data.put("permissionDesc", permissionConfig.getPermissionDesc());
                data.put("url", permissionConfig.getPermissionDataUrl());
                data.put("app", permissionConfig.getSysApplicationName());
                dataArray.add(data);
            });

            // Flag entries use fixed codes and carry no url or app keys.
            if (userPagePermission.isCustomerPermission()) {
                JSONObject data = new JSONObject();
                data.put("permissionCode", "customerPermission");
                data.put("permissionDesc", "客户权限");
                dataArray.add(data);
            }
            if (userPagePermission.isSalesManPermission()) {
                JSONObject data = new JSONObject();
                data.put("permissionCode", "salesManPermission");
                data.put("permissionDesc", "业务员权限");
                dataArray.add(data);
            }
            // Only the grid query whose response debug message is sg_b_transfer, both compared
            // ignoring case, gets the four extra configs.
            if (StringUtils.equalsIgnoreCase("queryGridDynamicFormData", methodParameter.getMethod().getName())
                    && StringUtils.equalsIgnoreCase(response.getDebugMessage(), "sg_b_transfer")) {
                addTransferDataPermissionConfig(dataArray, "sg_warehouse_out");
                addTransferDataPermissionConfig(dataArray, "sg_warehouse_in");
                addTransferDataPermissionConfig(dataArray, "sg_store_in");
                addTransferDataPermissionConfig(dataArray, "sg_store_out");
            }
            permissionObj.put("permissions", dataArray);
            // When the switch is off, the response is written without dataConfig and the page
            // permission stays stored.
            if(this.viewDataPermissionConfig.isViewDataPermissionEnabled()){
                response.setDataConfig(permissionObj);
                UserDataPermissionHelper.removeUserPagePermission();
            }
        }
        return object;
    }


    private void addTransferDataPermissionConfig(JSONArray jsonArray,String permissionCode) {

        // A code with no stored config is skipped without error, so fewer than four extra entries
        // may be added.
        DataPermissionConfig dataPermissionConfig = getDataPermissionConfig(permissionCode);
        if(dataPermissionConfig == null){
            return;
        }
        JSONObject data = new JSONObject();
        data.put("permissionCode", dataPermissionConfig.getPermissionCode());
        data.put("permissionDesc", dataPermissionConfig.getPermissionDesc());
        data.put("url", dataPermissionConfig.getPermissionDataUrl());
        data.put("app", dataPermissionConfig.getSysApplicationName());

        jsonArray.add(data);

    }

    private DataPermissionConfig getDataPermissionConfig(String permissionCode) {

        // One repository lookup per code, so a matching transfer request makes four lookups.
        return dynamicFormRedisRepository.selectDataPermissionConfigByCode(permissionCode);
    }
}
