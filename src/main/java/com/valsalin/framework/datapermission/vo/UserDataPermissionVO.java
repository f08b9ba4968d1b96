/*
 * Holds one user's data-permission entry: a permission code, the source record's id, value and
 * code, and read, write and read-exclude flags.
 */
package com.valsalin.framework.datapermission.vo;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field; the flags are
 * boxed Booleans, so they can be null.
 */
@Data
public class UserDataPermissionVO {

    private Long id;

    /**
     * 用户id
     */
    private Long sysUserId;

    /**
     * 数据权限标识
     */
    private String dataPermissionCode;

    /**
     * 数据权限id
     */
    private Long sourceDataId;

    /**
     * 数据权限值
     */
    private String sourceDataValue;

    /**
     * 数据权限code
     */
    private String sourceDataCode;

    /**
     * 是否可见
     */
    private Boolean isRead;

    /**
     * 是否可操作
     */
    private Boolean isWrite;

    /**
     * 是否是排除的key
     */
    private Boolean isReadExclude;


}
