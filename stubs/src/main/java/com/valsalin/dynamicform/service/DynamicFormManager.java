/*
 * Stand-in for the dynamic-form product's form manager (com.valsalin.dynamicform, not available here).
 * Reads the form tables kept by DynamicFormRedisRepository.
 */
package com.valsalin.dynamicform.service;

import com.valsalin.dynamicform.dao.repository.DynamicFormRedisRepository;
import com.valsalin.dynamicform.model.dto.FormColumn;
import com.valsalin.dynamicform.model.dto.FormTable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;

@Component
public class DynamicFormManager {

    @Autowired
    private DynamicFormRedisRepository dynamicFormRedisRepository;

    public FormTable selectFormTableFromRedis(String tableName) {
        return dynamicFormRedisRepository.selectFormTable(tableName, null);
    }

    /**
     * The table's columns; empty when the table is unknown.
     */
    public List<FormColumn> selectFormColumnList(String tableName) {
        FormTable formTable = selectFormTableFromRedis(tableName);
        return formTable == null || formTable.getFormColumnList() == null ? new ArrayList<>() : formTable.getFormColumnList();
    }

    public List<FormColumn> selectGridShowFormColumnList(String tableName) {
        return selectFormColumnList(tableName);
    }
}
