// Stand-in for the dynamic-form product's sensitive column types (com.valsalin.dynamicform).
package com.valsalin.dynamicform.enums;

/**
 * 脱敏类型; the type is the constant's name (part of the Redis key `dynamicform:sensitive:{type}:{userId}`).
 */
public enum SensitiveTypeEnum {

    DEFAULT_SENSITIVE,
    DES_SENSITIVE,
    EXPORT_DES_SENSITIVE;

    public String getType() {
        return name();
    }
}
