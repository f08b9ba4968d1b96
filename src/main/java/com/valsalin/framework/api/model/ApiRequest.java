package com.valsalin.framework.api.model;

import com.alibaba.fastjson.JSONObject;

import jakarta.validation.Valid;

import java.io.Serializable;

/**
 * api request param wrapper
 */
public class ApiRequest<T> implements Serializable {

    private static final long serialVersionUID = -2715846919058585513L;

    /**
     * json data
     */
    @Valid
    private T jsonData;

    /**
     * Physical Table name
     */
    private String tableName;

    /**
     * operate type: insert,update,delete
     */
    private String operateType;

    /**
     * related with business table's id ,which use to check whether save fail
     */
    private long dataId = -1;

    public ApiRequest() {
    }

    public ApiRequest(T jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Leaves dataId at -1, so a request built this way can't be matched to a business row by id.
     */
    public ApiRequest(T jsonData, String tableName, String operateType) {
        this.jsonData = jsonData;
        this.tableName = tableName;
        this.operateType = operateType;
    }

    /**
     * Only this constructor sets dataId; the other constructors leave it at -1.
     */
    public ApiRequest(T jsonData, String tableName, String operateType, long dataId) {
        this.jsonData = jsonData;
        this.tableName = tableName;
        this.operateType = operateType;
        this.dataId = dataId;
    }

    /**
     * dataId is always written, so a request built without one carries -1. jsonData is put in as
     * the given object rather than a copy, so later changes to it show in the result.
     */
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        obj.put("tableName", tableName);
        obj.put("operateType", operateType);
        obj.put("jsonData", jsonData);
        obj.put("dataId", dataId);
        return obj;
    }

    /**
     * @return the jsonData
     */
    public T getJsonData() {
        return jsonData;
    }

    /**
     * @param jsonData the jsonData to set
     */
    public void setJsonData(final T jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @param tableName the tableName to set
     */
    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    /**
     * @return the operateType
     */
    public String getOperateType() {
        return operateType;
    }

    /**
     * @param operateType the operateType to set
     */
    public void setOperateType(final String operateType) {
        this.operateType = operateType;
    }

    /**
     * @return the dataId
     */
    public long getDataId() {
        return dataId;
    }

    /**
     * @param dataId the dataId to set
     */
    public void setDataId(final long dataId) {
        this.dataId = dataId;
    }

}
