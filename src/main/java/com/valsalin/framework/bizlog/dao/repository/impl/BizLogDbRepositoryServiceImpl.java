/*
 * Stores and reads business log rows in log tables whose name is passed on each call rather than
 * fixed by the entity. Writes go through saveOperateLog, which inserts a list row by row after
 * opening a batch-mode session and reports whether any insert counted. Reads come in pairs: a
 * class-keyed overload looks up the log table name in BizLogTableInfoCacheManager and delegates to
 * a table-name overload, which passes the filters straight to BizLogMapper. List queries turn a
 * 1-based page number into a row offset, while count queries take no paging.
 */
package com.valsalin.framework.bizlog.dao.repository.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.valsalin.framework.bizlog.dao.mapper.mysql.BizLogMapper;
import com.valsalin.framework.bizlog.dao.repository.IBizLogRepositoryService;
import com.valsalin.framework.bizlog.entity.BizLogInfo;
import com.valsalin.framework.bizlog.model.BizLogTableInfo;
import com.valsalin.framework.bizlog.service.BizLogTableInfoCacheManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BizLogDbRepositoryServiceImpl extends ServiceImpl<BizLogMapper, BizLogInfo> implements IBizLogRepositoryService {

    /**
     * Injected template whose session factory supplies the batch session opened in saveOperateLog.
     */
    private final SqlSessionTemplate sqlSessionTemplate;

    @Autowired
    public BizLogDbRepositoryServiceImpl(SqlSessionTemplate sqlSessionTemplate) {
        this.sqlSessionTemplate = sqlSessionTemplate;
    }

    @Override
    public boolean saveOperateLog(String logTableName, List<BizLogInfo> logList) throws IllegalArgumentException {
        // A null or empty table name is rejected before any session is opened, since each insert
        // needs a target table.
        if (StringUtils.isEmpty(logTableName)) {
            throw new IllegalArgumentException("TablaName.IsNull");
        }
        // A null or empty list counts as success and opens no session.
        if (CollectionUtils.isEmpty(logList)) {
            return true;
        }
        // 批量提交
        SqlSessionFactory sqlSessionFactory = sqlSessionTemplate.getSqlSessionFactory();
        // BATCH executor with auto-commit off, so nothing is committed until the explicit commit
        // below.
        SqlSession sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false);
        int result = 0;
        try {
            for (BizLogInfo operateLog : logList) {
                // Each row is inserted into the table named by logTableName, and the returned
                // counts are summed.
                int saveResult = this.baseMapper.insertBizLogInfo(logTableName, operateLog);
                result += saveResult;
            }
            // The session is committed, its cache cleared and then closed. The close is in a
            // finally block, so an exception from an insert skips the commit but still closes it.
            sqlSession.commit();
            sqlSession.clearCache();
        } finally {
            sqlSession.close();
        }
        // True only when the summed count is positive: three inserts returning 1 each give 3 and
        // true, while inserts that all return 0 give false.
        return result > 0;
    }

    public List<BizLogInfo> selectOperateLogList(Class<?> operateObjClazz,
                                                 Long operateDataId,
                                                 List<String> operateTableNameList,
                                                 Integer pageIndex,
                                                 Integer pageSize,
                                                 List<String> operateTypeList,
                                                 String updateContent,
                                                 String beforeUpdateValue,
                                                 String afterUpdateValue,
                                                 List<String> operateUserList,
                                                 Date beginTime,
                                                 Date endTime) {
        // A class with no cached log-table entry yields an empty list and no query is run.
        BizLogTableInfo operateLogModel = BizLogTableInfoCacheManager.getBizLogTableInfo(operateObjClazz);
        if (operateLogModel == null) {
            return new ArrayList<>();
        }
        return selectOperateLogList(operateLogModel.getLogTableName(), operateDataId, operateTableNameList, pageIndex, pageSize, operateTypeList, updateContent, beforeUpdateValue, afterUpdateValue, operateUserList, beginTime, endTime);
    }

    public List<BizLogInfo> selectOperateLogList(String logTableName,
                                                 Long operateDataId,
                                                 List<String> operateTableNameList,
                                                 Integer pageIndex,
                                                 Integer pageSize,
                                                 List<String> operateTypeList,
                                                 String updateContent,
                                                 String beforeUpdateValue,
                                                 String afterUpdateValue,
                                                 List<String> operateUserList,
                                                 Date beginTime,
                                                 Date endTime) {
        // pageIndex is 1-based: pageIndex 3 with pageSize 20 gives offset 40, and a null pageIndex
        // starts at offset 0. A non-null pageIndex with a null pageSize throws
        // NullPointerException when unboxed.
        int start = pageIndex == null ? 0 : (pageIndex - 1) * pageSize;
        return this.baseMapper.selectLogList(
                logTableName, operateDataId, operateTableNameList,
                start, pageSize,
                operateTypeList,
                updateContent, beforeUpdateValue, afterUpdateValue, operateUserList,
                beginTime, endTime
        );
    }

    public Integer selectLogCount(Class<?> operateObjClazz,
                                  Long operateDataId,
                                  List<String> operateTableNameList,
                                  List<String> operateTypeList,
                                  String updateContent,
                                  String beforeUpdateValue,
                                  String afterUpdateValue,
                                  List<String> operateUserList,
                                  Date beginTime,
                                  Date endTime) {
        // Same lookup as the list overload, so a class with no cached entry gets a count of 0
        // without a query.
        BizLogTableInfo operateLogModel = BizLogTableInfoCacheManager.getBizLogTableInfo(operateObjClazz);
        if (operateLogModel == null) {
            return 0;
        }
        return selectLogCount(operateLogModel.getLogTableName(), operateDataId, operateTableNameList, operateTypeList, updateContent, beforeUpdateValue, afterUpdateValue, operateUserList, beginTime, endTime);
    }

    /**
     * Takes the list query's filters without paging, so a page and its total can be read with
     * matching arguments.
     */
    public Integer selectLogCount(String logTableName,
                                  Long operateDataId,
                                  List<String> operateTableNameList,
                                  List<String> operateTypeList,
                                  String updateContent,
                                  String beforeUpdateValue,
                                  String afterUpdateValue,
                                  List<String> operateUserList,
                                  Date beginTime,
                                  Date endTime) {
        return this.baseMapper.selectLogCount(
                logTableName,
                operateDataId,
                operateTableNameList,
                operateTypeList,
                updateContent, beforeUpdateValue, afterUpdateValue, operateUserList,
                beginTime, endTime
        );
    }
}
