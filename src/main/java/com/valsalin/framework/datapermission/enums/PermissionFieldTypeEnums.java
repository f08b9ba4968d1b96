/*
 * Two kinds of permission field, CODE and ID, each holding its own name as text.
 */
package com.valsalin.framework.datapermission.enums;

public enum PermissionFieldTypeEnums {

    CODE("CODE"),
    ID("ID");

    private String type;

    public String getType() {
        return type;
    }

    PermissionFieldTypeEnums(String type) {
        this.type = type;
    }

}
