/*
 * Data record for one business-log entry about a single column change: the affected row id, table
 * and column with their descriptions, the operation type code and its label, the values before and
 * after the change with readable descriptions, and the caller's IP address and user-agent string.
 */
package com.valsalin.framework.bizlog.entity;

import com.valsalin.framework.model.BaseDo;
import lombok.Data;

/**
 * Lombok generates getters, setters, toString, equals and hashCode; by default equals/hashCode use
 * only the fields declared here, not those inherited from BaseDo.
 */
@Data
public class BizLogInfo extends BaseDo {

    /**
     * Fixed stream version id, so Java serialization does not derive one from the class shape.
     */
    private static final long serialVersionUID = -1L;

    /**
     * 操作数据ID
     */
    private Long operateDataId;

    /**
     * 操作类型
     */
    private String operateTypeCode;

    /**
     * 操作类型描述
     */
    private String operateTypeDesc;

    /**
     * 操作前值
     */
    private String beforeUpdateValue;

    /**
     * 操作前值描述
     */
    private String beforeUpdateValueDesc;

    /**
     * 操作后值
     */
    private String afterUpdateValue;

    /**
     * 操作后值描述
     */
    private String afterUpdateValueDesc;

    /**
     * 操作表名
     */
    private String operateTableName;

    /**
     * 操作表描述
     */
    private String operateTableDesc;

    /**
     * 操作字段名
     */
    private String operateColumnName;

    /**
     * 操作字段描述
     */
    private String operateColumnDesc;

    /**
     * ip
     */
    private String remoteAddr;

    /**
     * user-agent
     */
    private String userAgent;



}
