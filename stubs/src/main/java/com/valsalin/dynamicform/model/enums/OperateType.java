// Stands in for the dynamic-form service's operation type (outside code), used by 005's
// DynamicTableOperateMapperAspect.
package com.valsalin.dynamicform.model.enums;

public enum OperateType {
    INSERT,
    UPDATE,
    DELETE
}
