/*
 * Saves and pages business logs and reads operate logs. saveBusinessLog builds one BusinessLog
 * from the DTO, adds the client IP, request path and user agent when an HTTP request is bound to
 * the thread, takes an id from the sequence generator and inserts the row. Both query methods
 * split newline-separated filters into lists, run a count query and then a page query with the
 * same filters, and wrap the results in a PageResponse whose page count comes from getPages. The
 * configured tableSequenceKey is shared: it names the id sequence on save and is the first
 * argument of both business-log queries.
 */
package com.valsalin.framework.bizlog.biz;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.extra.servlet.JakartaServletUtil;

import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.dao.repository.impl.BizLogDbRepositoryServiceImpl;
import com.valsalin.framework.bizlog.dto.BusinessLogDto;
import com.valsalin.framework.bizlog.dto.OperateLogDto;
import com.valsalin.framework.bizlog.entity.BizLogInfo;
import com.valsalin.framework.bizlog.entity.BusinessLog;
import com.valsalin.framework.bizlog.enums.LogResultEnum;
import com.valsalin.framework.bizlog.service.impl.BusinessLogServiceImpl;
import com.valsalin.framework.bizlog.vo.BusinessLogVO;
import com.valsalin.framework.business.service.BaseDaoInitialService;
import com.valsalin.framework.model.PageResponse;
import com.valsalin.framework.sequence.IdSequenceGenerator;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 业务日志记录的业务逻辑处理
 *
 */
@Component
public class BusinessLogBiz {

    private static final Logger log = LoggerFactory.getLogger(BusinessLogBiz.class);

    /**
     * Reads operate logs from a log table chosen per call; used only by queryOperateLog.
     */
    private final BizLogDbRepositoryServiceImpl bizLogDbRepositoryService;

    /**
     * Inserts and reads BusinessLog rows for saveBusinessLog and queryBusinessLog.
     */
    private final BusinessLogServiceImpl businessLogService;

    /**
     * Supplies tableSequenceKey; when it is blank, queryBusinessLog returns an empty page without
     * querying.
     */
    private final BizLogProperties logProperties;

    private final IdSequenceGenerator idSequenceGenerator;

    private final BaseDaoInitialService baseDaoInitialService;

    public BusinessLogBiz(BizLogDbRepositoryServiceImpl bizLogDbRepositoryService, BusinessLogServiceImpl businessLogService,
                          BizLogProperties logProperties, IdSequenceGenerator idSequenceGenerator,
                          BaseDaoInitialService baseDaoInitialService) {
        this.bizLogDbRepositoryService = bizLogDbRepositoryService;
        this.businessLogService = businessLogService;
        this.logProperties = logProperties;
        this.idSequenceGenerator = idSequenceGenerator;
        this.baseDaoInitialService = baseDaoInitialService;
    }

    /**
     * 保存 业务日志 信息
     *
     * @param businessLogDto 业务日志入参
     * @return true
     */
    public boolean saveBusinessLog(BusinessLogDto businessLogDto) {
        // The result is always true once batchInsert returns; a failed insert surfaces only as an
        // exception.
        BusinessLog businessLog = new BusinessLog();
        businessLog.setBusinessId(businessLogDto.getBusinessId());
        businessLog.setTitle(businessLogDto.getTitle());
        businessLog.setBizType(businessLogDto.getBizType());
        businessLog.setBeforeData(businessLogDto.getBeforeData());
        businessLog.setAfterData(businessLogDto.getAfterData());
        // 成功标记
        businessLog.setOperateResult(LogResultEnum.SUCCESS.getResult());
        // Outside a request-bound thread this is null, so the else branch records localhost and
        // leaves the URI and user agent unset.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            // The cast requires the bound attributes to be servlet request attributes.
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            businessLog.setRemoteAddr(JakartaServletUtil.getClientIP(request));
            String requestUri = URLUtil.getPath(request.getRequestURI());
            // A null or empty path is stored as an empty string rather than null.
            if (StringUtils.isEmpty(requestUri)) {
                requestUri = StringUtils.EMPTY;
            }
            businessLog.setRequestUri(requestUri);
            businessLog.setUserAgent(request.getHeader("user-agent"));
        } else {
            // 没有请求上下文时，来源地址记为 localhost
            businessLog.setRemoteAddr("localhost");
        }
        // 生成主键ID
        businessLog.setId(idSequenceGenerator.generateId(logProperties.getTableSequenceKey()));
        // Runs after the id is set and just before the insert, so it receives the fully built row.
        baseDaoInitialService.initialInsertBaseDaoSystemValue(businessLog);
        // A single-element list lets the one-row save reuse the batch insert.
        List<BusinessLog> list = new ArrayList<>();
        list.add(businessLog);
        businessLogService.batchInsert(list);
        return true;
    }

    /**
     * 分页查询业务日志
     *
     * @param businessLogDto 业务日志Dto
     * @return 业务日志vo
     */
    public PageResponse<BusinessLogVO> queryBusinessLog(BusinessLogDto businessLogDto) {
        // With no sequence key, total and pages are zero and the caller's page size and number are
        // echoed back.
        if (StringUtils.isBlank(logProperties.getTableSequenceKey())) {
            return new PageResponse<>(new ArrayList<>(), 0L, 0, Long.valueOf(businessLogDto.getPageSize()), Long.valueOf(businessLogDto.getPageNum()));
        }
        List<String> operateTypeList = new ArrayList<>();
        // The afterData field carries the operate-type filter here. For example, "a\nb" becomes
        // [a, b], and because split treats adjacent separators as one, "a\n\nb" also gives two
        // entries. Arrays.asList returns a fixed-size list.
        if (StringUtils.isNotBlank(businessLogDto.getAfterData())) {
            operateTypeList = Arrays.asList(StringUtils.split(businessLogDto.getAfterData(), "\n"));
        }
        List<String> operateUserList = new ArrayList<>();
        if (StringUtils.isNotBlank(businessLogDto.getOperateUserName())) {
            operateUserList = Arrays.asList(StringUtils.split(businessLogDto.getOperateUserName(), "\n"));
        }
        // The count and the page query take identical filters, so the total describes the same
        // rows that are paged.
        Integer totalCount = businessLogService.selectLogCount(logProperties.getTableSequenceKey(), businessLogDto.getBizType(), businessLogDto.getBusinessId(), operateTypeList, businessLogDto.getTitle(), operateUserList, businessLogDto.getBeginTime(), businessLogDto.getEndTime());
        // For example, 25 rows with a page size of 10 give 3 pages.
        Long pages = getPages(totalCount, businessLogDto.getPageSize());
        List<BusinessLog> resultList = businessLogService.selectBusinessLogList(logProperties.getTableSequenceKey(),
                businessLogDto.getBizType(), businessLogDto.getBusinessId(), businessLogDto.getPageNum(),
                businessLogDto.getPageSize(), operateTypeList, businessLogDto.getTitle(),
                operateUserList, businessLogDto.getBeginTime(), businessLogDto.getEndTime());
        List<BusinessLogVO> voList = new ArrayList<>();
        if (CollUtil.isNotEmpty(resultList)) {
            resultList.forEach(x -> {
                BusinessLogVO vo = new BusinessLogVO();
                // Copies the properties whose names and types match between the entity and the VO;
                // any VO property without a match keeps its default.
                BeanUtils.copyProperties(x, vo);
                voList.add(vo);
            });
        }
        return new PageResponse<>(voList, totalCount.longValue(), pages.intValue(), Long.valueOf(businessLogDto.getPageSize()), Long.valueOf(businessLogDto.getPageNum()));
    }


    /**
     * 查询操作日志，日志表名称由入参指定
     *
     * @param request 入参
     * @return 按操作查询日志 操作时间， 操作人，操作列，操作内容(更改前，更改后的值)
     */
    public PageResponse<BizLogInfo> queryOperateLog(ApiRequest<OperateLogDto> request) {
        // 入参中记录的表名
        String entityTableName = request.getTableName();
        OperateLogDto parmObj = request.getJsonData();
        // 数据ID
        Long dataId = parmObj.getId();
        // An id of 0 is rejected the same way as a missing one.
        if (dataId == null || dataId == 0L) {
            // 数据ID为空,抛出异常
            throw new IllegalArgumentException("主数据ID为空");
        }
        // 提供默认的页码和分页大小
        Integer pageSize = parmObj.getPageSize();
        // Only null or 0 is replaced; a negative page size or index is passed through unchanged.
        if (pageSize == null || pageSize == 0) {
            pageSize = 10;
        }
        Integer pageNum = parmObj.getPageIndex();
        if (pageNum == null || pageNum == 0) {
            pageNum = 1;
        }

        // 要查询的字段名
        String operateColumn = parmObj.getOperateColumn();
        // The entity table name from the request becomes the only entry of the table filter.
        List<String> tableNameList = new ArrayList<>();
        tableNameList.add(entityTableName);

        // 获取操作的日志表名称
        String logTableName = parmObj.getLogTableName();
        // This check runs after the id check, so a request missing both reports the missing id.
        if (StringUtils.isBlank(logTableName)) {
            throw new IllegalArgumentException("日志表名称为空");
        }
        List<String> operateTypeList = new ArrayList<>();
        if (StringUtils.isNotBlank(parmObj.getOperateType())) {
            // Splits on newlines like queryBusinessLog, but reads the operate types from their own
            // field instead of afterData.
            operateTypeList = Arrays.asList(StringUtils.split(parmObj.getOperateType(), "\n"));
        }
        List<String> operateUserList = new ArrayList<>();
        if (StringUtils.isNotBlank(parmObj.getOperateUserName())) {
            operateUserList = Arrays.asList(StringUtils.split(parmObj.getOperateUserName(), "\n"));
        }
        // The before and after values and the column filter go to both the count and the list
        // query, keeping the total consistent with the page.
        Integer totalCount = bizLogDbRepositoryService.selectLogCount(logTableName, dataId, tableNameList, operateTypeList, operateColumn, parmObj.getBeforeUpdateValue(), parmObj.getAfterUpdateValue(), operateUserList, parmObj.getBeginTime(), parmObj.getEndTime());
        Long pages = getPages(totalCount, pageSize);
        List<BizLogInfo> resultList = bizLogDbRepositoryService.selectOperateLogList(logTableName,
                dataId, tableNameList,
                pageNum, pageSize,
                operateTypeList, operateColumn,
                parmObj.getBeforeUpdateValue(), parmObj.getAfterUpdateValue(),
                operateUserList, parmObj.getBeginTime(), parmObj.getEndTime());
        // Echoes the defaulted page size and number, not the raw request values.
        return new PageResponse<>(resultList, totalCount.longValue(), pages.intValue(), pageSize.longValue(), pageNum.longValue());
    }

    /**
     * Ceiling division of total by pageSize, with 0 returned for a page size of 0 instead of
     * dividing by zero. For example, 21 rows at size 10 give 21 / 10 = 2 plus 1 for the remainder,
     * so 3, while 20 rows give exactly 2.
     */
    private long getPages(long total, long pageSize) {
        if (pageSize == 0) {
            return 0L;
        }
        long pages = total / pageSize;
        if (total % pageSize != 0L) {
            pages++;
        }
        return pages;
    }
}
