/*
 * Holds the outcome of one table import: buildInfo copies the row list, failed-row list and
 * verification flag out of an easypoi ExcelImportResult, while tableName and failMsgList are
 * filled separately through their setters.
 */
package com.valsalin.framework.excel.model;

import cn.afterturn.easypoi.excel.entity.result.ExcelImportResult;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class ImportTransferResult implements Serializable {

    private static final long serialVersionUID = 3813616901030712345L;

    private String tableName;
    /**
     * 入库列表对象
     * 可用于一些自定义业务操作 ,数据源
     */
    private List<Map<String, Object>> list;
    /**
     * @Description 验证之后是否失败
     */
    private boolean verifyFail;

    /**
     * @Description 错误结果集
     */
    private List<Map<String, Object>> failList;

    /**
     * 存放导入错误信息的集合
     */
    private List<ImportErrorMsgDto> failMsgList;

    /**
     * Overwrites list, failList and verifyFail with the result's values and leaves tableName and
     * failMsgList unchanged.
     */
    public void buildInfo(ExcelImportResult<Map<String, Object>> result) {
        setList(result.getList());
        setFailList(result.getFailList());
        setVerifyFail(result.isVerifyFail());
    }
}
