// Stand-in for the dynamic-form product's data permission config (com.valsalin.dynamicform), members its callers use.
package com.valsalin.dynamicform.model.dto;

import lombok.Data;

/**
 * 数据权限配置, kept in Redis `dynamicform:permission_config:{permissionCode}` (JSON).
 */
@Data
public class DataPermissionConfig {

    private String permissionCode;

    private String permissionDesc;

    private String permissionDataUrl;

    private String sysApplicationName;

    /**
     * business-table columns the permission ids apply to, comma list (e.g. dept_id,shop_id)
     */
    private String permissionColumnName;
}
