/*
 * Spring MVC endpoints under /perm-test that the permission and masking tests call over HTTP or as
 * a bean. Each handler returns mapper rows or its own input wrapped in ApiResponse; masking and
 * request decryption come from the annotations on the handlers and on DecryptDto, not from code in
 * the handlers.
 */
package com.valsalin.perm;

import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.datapermission.util.DataPermissionUtil;
import com.valsalin.framework.desensitization.annotation.DesensitizationDecryptAnnotation;
import com.valsalin.framework.desensitization.annotation.DesensitizationMethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP entry points of the 007/008 tests (found by the start's scan of com.valsalin).
 */
@RestController
@RequestMapping("/perm-test")
public class PermTestController {

    @Autowired
    private PermDemoMapper permDemoMapper;

    @GetMapping("/rows")
    public ApiResponse<List<PermDemo>> rows() {
        return ApiResponse.success(permDemoMapper.selectByDept());
    }

    /** a transfer grid: page permission of a code plus the transfer configs */
    @GetMapping("/transfer")
    public ApiResponse<String> queryGridDynamicFormData() {
        DataPermissionUtil.addUserPagePermissionConfig("perm_t_dept");
        ApiResponse<String> response = ApiResponse.success("ok");
        response.setDebugMessage("sg_b_transfer");
        return response;
    }

    @DesensitizationMethodAnnotation(value = PermDemo.class, tableName = "perm_demo")
    @PostMapping("/mask")
    public ApiResponse<List<PermDemo>> mask(@RequestBody ApiRequest<String> request) {
        // The request body is never read; every row comes back from selectList(null), and the
        // annotation masks the columns listed for the caller and perm_demo.
        return ApiResponse.success(permDemoMapper.selectList(null));
    }

    /** a wrapper whose first List field is empty */
    @DesensitizationMethodAnnotation(value = PermDemo.class, tableName = "perm_demo")
    @GetMapping("/wrapper")
    public ApiResponse<Wrapper> wrapper() {
        Wrapper wrapper = new Wrapper();
        // rows is filled while the preinitialized empty list sits before it, so masking has to
        // walk past an empty List field to reach these rows.
        wrapper.setRows(permDemoMapper.selectList(null));
        return ApiResponse.success(wrapper);
    }

    @PostMapping("/decrypt")
    public ApiResponse<DecryptDto> decrypt(@RequestBody ApiRequest<DecryptDto> request) {
        // Echoes jsonData as deserialized, so the response shows which fields were decrypted on
        // the way in.
        return ApiResponse.success(request.getJsonData());
    }

    @Data
    public static class Wrapper {

        private List<PermDemo> empty = new ArrayList<>();

        private List<PermDemo> rows;
    }

    @Data
    public static class DecryptDto {

        @DesensitizationDecryptAnnotation
        private String mobile;

        private String remark;

        /**
         * Self-referencing list, so decryption is checked on DecryptDto objects nested inside
         * another.
         */
        private List<DecryptDto> items;
    }
}
