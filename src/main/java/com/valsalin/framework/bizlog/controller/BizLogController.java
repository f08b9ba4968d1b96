/*
 * Exposes three POST endpoints under /log that hand request bodies to BusinessLogBiz and wrap each
 * result in ApiResponse.success. The two query endpoints return pages, and the save endpoint
 * returns a Boolean. The two queryLog overloads differ only by parameter type and are routed by
 * their URLs.
 */
package com.valsalin.framework.bizlog.controller;

import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.bizlog.biz.BusinessLogBiz;
import com.valsalin.framework.bizlog.dto.BusinessLogDto;
import com.valsalin.framework.bizlog.dto.OperateLogDto;
import com.valsalin.framework.bizlog.entity.BizLogInfo;
import com.valsalin.framework.bizlog.vo.BusinessLogVO;
import com.valsalin.framework.model.PageResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/log")
public class BizLogController {

    @Autowired
    private BusinessLogBiz businessLogBiz;

    /**
     *  query operate log list
     */
    @PostMapping("/v1/query_log")
    public ApiResponse<PageResponse<BizLogInfo>> queryLog(@RequestBody ApiRequest<OperateLogDto> operateLogDto) {

        // The whole ApiRequest wrapper is passed on, whereas the save endpoint unwraps jsonData
        // itself.
        PageResponse<BizLogInfo> page = businessLogBiz.queryOperateLog(operateLogDto);

        return ApiResponse.success(page);

    }

    /**
     *  query business log list
     */
    @PostMapping("/v1/query_biz_log")
    public ApiResponse<PageResponse> queryLog(@RequestBody BusinessLogDto businessLogDto) {
        // Unlike the other two endpoints, this body is a bare BusinessLogDto, not wrapped in
        // ApiRequest.
        PageResponse<BusinessLogVO> pageResult = businessLogBiz.queryBusinessLog(businessLogDto);
        return ApiResponse.success(pageResult);
    }

    /**
     * save business log
     */
    @PostMapping("/v1/save_biz_log")
    public ApiResponse<Boolean> saveBizLog(@RequestBody ApiRequest<BusinessLogDto> businessLogDto) {
        // getJsonData pulls the DTO out of the request wrapper, and the Boolean from
        // saveBusinessLog becomes the response payload.
        return ApiResponse.success(businessLogBiz.saveBusinessLog(businessLogDto.getJsonData()));
    }

}
