/*
 * Reads rows from arbitrary tables as JSONObject, with the table, and for one method the column,
 * named by the caller. Each method forwards to StandardDataMapper and wraps the call so that any
 * exception is logged under the method's name and turned into a null result. Callers therefore get
 * null both on failure and whenever the mapper itself returns null, and must check for it.
 */
package com.valsalin.framework.bizlog.dao.repository.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.valsalin.framework.bizlog.dao.mapper.mysql.StandardDataMapper;
import com.valsalin.framework.bizlog.dao.repository.IStandardDataService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StandardDataServiceImpl extends ServiceImpl<StandardDataMapper, JSONObject> implements IStandardDataService {
    private static final Logger log = LoggerFactory.getLogger(StandardDataServiceImpl.class);

    @Override
    public JSONObject selectDataById(String tableName, Long dataId) {
        // Catching Exception means database errors never reach the caller; the stack trace appears
        // only in the error log.
        try {
            return this.baseMapper.selectDataById(tableName, dataId);
        } catch (Exception ex) {
            log.error("StandardDataServiceImpl.selectDataById.Error", ex);
            return null;
        }
    }

    @Override
    public JSONObject selectDataByCustomParam(String tableName, String customParam) {
        try {
            return this.baseMapper.selectDataByCustomParam(tableName, customParam);
        } catch (Exception ex) {
            log.error("StandardDataServiceImpl.selectDataByCustomParam.Error", ex);
            return null;
        }
    }

    @Override
    public JSONObject selectBySpecifyColumn(String tableName, String columnName, Long dataId) {
        try {
            return this.baseMapper.selectDataBySpecifyColumnName(tableName, columnName, dataId);
        } catch (Exception ex) {
            log.error("StandardDataServiceImpl.selectBySpecifyColumn.Error", ex);
            return null;
        }
    }

    /**
     * Not declared in IStandardDataService, so it is reachable only through this class; on failure
     * it returns null rather than an empty list.
     */
    public List<JSONObject> selectDataByIds(String tableName, List<Long> dataIds) {
        try {
            return this.baseMapper.selectDataByIds(tableName, dataIds);
        } catch (Exception ex) {
            log.error("StandardDataServiceImpl.selectDataByIds.Error", ex);
            return null;
        }
    }
}
