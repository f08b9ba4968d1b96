/*
 * Stand-in for the dynamic-form product's table model (com.valsalin.dynamicform, not available here):
 * only the members the framework reads.
 */
package com.valsalin.dynamicform.model.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
public class FormTable implements Serializable {

    private String tableName;

    private String tableDesc;

    /**
     * JSON text of the table's properties
     */
    private String tableProperties;

    private String fullClassName;

    private List<FormColumn> formColumnList = new ArrayList<>();
}
