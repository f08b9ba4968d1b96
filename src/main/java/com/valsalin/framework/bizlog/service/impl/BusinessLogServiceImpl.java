/*
 * Service over business-log rows that inserts logs one at a time and runs count and paged list
 * queries through the mapper. Callers name the log table on each query. The paged methods turn a
 * 1-based page index into a row offset before calling the mapper, and a null index starts at row
 * zero.
 */
package com.valsalin.framework.bizlog.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.entity.BusinessLog;
import com.valsalin.framework.bizlog.mapper.BusinessLogMapper;
import com.valsalin.framework.bizlog.service.BusinessLogService;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Marked primary so Spring injects this bean when more than one BusinessLogService candidate
 * exists.
 */
@Primary
@Service
public class BusinessLogServiceImpl extends ServiceImpl<BusinessLogMapper, BusinessLog> implements BusinessLogService {

    @Autowired
    private BizLogProperties bizLogProperties;

    @Override
    public void batchInsert(List<BusinessLog> businessLogList) {

        // Each log is its own mapper insert and carries the configured table sequence key. An
        // empty list inserts nothing.
        for (BusinessLog businessLog : businessLogList) {
            this.baseMapper.insertBusinessLogInfo(bizLogProperties.getTableSequenceKey(),businessLog);
        }

    }

    /**
     * Counts logs matching the same filters that selectBusinessLogList takes, so a caller can pair
     * the total with a page.
     */
    public Integer selectLogCount(String logTableName, String bizType, String businessId,List<String> operateTypeList,String updateContent,List<String> operateUserList,Date beginTime,Date endTime) {

        return this.baseMapper.selectBusinessLogCount(logTableName, bizType, businessId,operateTypeList,updateContent,operateUserList,beginTime,endTime);
    }

    public Integer selectBusinessLogListCount(String logTableName, String bizType, List<Long> businessIdList) {
        return this.baseMapper.selectBusinessLogListCount(logTableName, bizType, businessIdList);
    }

    public List<BusinessLog> selectBusinessLogList(String logTableName, String bizType, String businessId, Integer pageIndex, Integer pageSize,List<String> operateTypeList,String updateContent,List<String> operateUserList,Date beginTime,Date endTime) {

        // Page 3 with size 20 gives offset (3 - 1) * 20 = 40, so the index is treated as 1-based.
        int start = pageIndex == null ? 0 : (pageIndex - 1) * pageSize;

        return this.baseMapper.selectLogList(logTableName, bizType, businessId, start, pageSize,operateTypeList,updateContent,operateUserList,beginTime,endTime);
    }

    /**
     * 查询批量单据日志
     * @param logTableName 日志表名
     * @param bizType 业务类型
     * @param businessIdList 要查询的单据ID集合
     * @param pageIndex 页码
     * @param pageSize 每页多少行
     * @return 日志列表
     */
    public List<BusinessLog> selectBatchBusinessLogList(String logTableName, String bizType, List<Long> businessIdList,
                                                        Integer pageIndex, Integer pageSize) {
        // Uses the same 1-based offset rule as the single-document list: page 1 starts at row 0.
        int start = pageIndex == null ? 0 : (pageIndex - 1) * pageSize;
        return this.baseMapper.selectBatchLogList(logTableName,bizType,businessIdList,start,pageSize);
    }
}
