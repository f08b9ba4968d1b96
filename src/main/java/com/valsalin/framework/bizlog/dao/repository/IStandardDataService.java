package com.valsalin.framework.bizlog.dao.repository;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads rows from a table named by the caller and returns each row as a JSON object.
 */
public interface IStandardDataService {

    /**
     * 获取指定ID数据
     *
     * @param tableName
     * @param dataId
     * @return
     */
    JSONObject selectDataById(String tableName, Long dataId);

    /**
     * 查询指定表单列的数据
     *
     * @param tableName
     * @param customParam
     * @return
     */
    JSONObject selectDataByCustomParam(String tableName, String customParam);

    /**
     * 根据值取指定列名数据
     *
     * @param tableName
     * @param columnName
     * @param dataId
     * @return
     */
    JSONObject selectBySpecifyColumn(String tableName, String columnName, Long dataId);

}
