/*
 * Carries one import error: the sheet and row where it arose, its message, the cell value
 * involved, a remark, and per-line, per-column messages for a child table in one-to-many imports.
 * It is Serializable, and every field has a plain getter and setter.
 */
package com.valsalin.framework.excel.model;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class ImportErrorMsgDto implements Serializable {

    /**
     * Fixed so serialized instances stay readable while the fields keep compatible shapes.
     */
    private static final long serialVersionUID = 3813616901030712345L;

    private int sheetNo;

    /**
     * Boxed so it can be null, unlike the primitive sheet number.
     */
    private Integer rowNo;

    private String errorMsg;

    private Object value;

    /**
     * 备注
     */
    private String remark;

    /**
     * 一对多结构，子表错误信息 Map#k-line#v-map<Integer, String> k-col, v-errorMsg
     */
    private Map<Integer, Map<Integer, String>> slaveErrorMsg;

    public ImportErrorMsgDto() {
    }

    /**
     * Sets only the location and message; value, remark and the child-table map stay null until
     * their setters run.
     */
    public ImportErrorMsgDto(int sheetNo, Integer rowNo, String errorMsg) {
        this.sheetNo = sheetNo;
        this.rowNo = rowNo;
        this.errorMsg = errorMsg;
    }

    public int getSheetNo() {
        return this.sheetNo;
    }

    public Integer getRowNo() {
        return this.rowNo;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public Object getValue() {
        return this.value;
    }

    public String getRemark() {
        return this.remark;
    }

    public Map<Integer, Map<Integer, String>> getSlaveErrorMsg() {
        return this.slaveErrorMsg;
    }

    public void setSheetNo(int sheetNo) {
        this.sheetNo = sheetNo;
    }

    public void setRowNo(Integer rowNo) {
        this.rowNo = rowNo;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Keeps the caller's map reference; outer key is line, inner key column, value the message.
     */
    public void setSlaveErrorMsg(Map<Integer, Map<Integer, String>> slaveErrorMsg) {
        this.slaveErrorMsg = slaveErrorMsg;
    }
}
