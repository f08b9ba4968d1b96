/*
 * Kinds of user permission, each paired with an integer code that the enum gives no accessor for.
 */
package com.valsalin.framework.datapermission.enums;

public enum UserPermissionType {

    /** 业务员权限 **/
    SALES_MAN(1),
    /** 客户权限 **/
    CUSTOMER(2),
    /** 全部 **/
     ALL(-1),

    NO_ALL(-2),
    /** 无权限 **/
    NONE(-3);


    private Integer code;

    UserPermissionType(Integer code) {
        this.code = code;
    }


}
