/*
 * Fixed @Select queries on perm_demo whose results are shaped by the DataPermissionAnon settings
 * on each method: permission code, table and alias, masking, and salesman, customer or
 * union-customer filters. Methods without the annotation give the unfiltered rows as JSON objects.
 */
package com.valsalin.perm;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.framework.datapermission.annotation.DataPermissionAnon;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PermDemoMapper extends BaseMapper<PermDemo> {

    /**
     * Filters by perm_t_dept, whose configured column in PermTestSupport is dept_id.
     */
    @DataPermissionAnon(dataPermissionCode = "perm_t_dept", searchTableName = "perm_demo")
    @Select("SELECT * FROM perm_demo ORDER BY id")
    List<PermDemo> selectByDept();

    @DataPermissionAnon(dataPermissionCode = "perm_t_dept", searchTableName = "perm_demo", isSensitive = true)
    @Select("SELECT * FROM perm_demo ORDER BY id")
    List<PermDemo> selectSensitive();

    /**
     * Same annotation as selectSensitive over a two-column projection, leaving every other field
     * of the returned entities null.
     */
    @DataPermissionAnon(dataPermissionCode = "perm_t_dept", searchTableName = "perm_demo", isSensitive = true)
    @Select("SELECT real_name, mobile FROM perm_demo ORDER BY id")
    List<PermDemo> selectSensitiveNames();

    /**
     * No permission annotation: every row with id, shop_code and mobile as raw JSON objects.
     */
    @Select("SELECT id, shop_code, mobile FROM perm_demo ORDER BY id")
    List<JSONObject> selectShopJson();

    /** old WHERE with an OR; code column with nulls allowed; salesman and customer columns */
    @DataPermissionAnon(dataPermissionCode = "perm_t_shop", permissionFieldType = "CODE", searchTableName = "perm_demo",
            tableAliasName = "d", allowFieldNull = true, isSalesManPermission = true, salesManColumn = "d.sales_man_ids",
            isCustomerPermission = true, customerColumn = "d.customer_id")
    @Select("SELECT d.* FROM perm_demo d WHERE d.id = 2 OR d.id > 0 ORDER BY d.id")
    List<PermDemo> selectMixed();

    /**
     * Selects from a derived table aliased t with customerColumn left unqualified, unlike
     * selectMixed, which qualifies its columns with the alias d.
     */
    @DataPermissionAnon(dataPermissionCode = "perm_t_dept", searchTableName = "perm_demo", isUnionCustomerPermission = true,
            unionPermissionCodes = "perm_t_dept", customerColumn = "customer_id")
    @Select("SELECT * FROM (SELECT * FROM perm_demo) t ORDER BY id")
    List<PermDemo> selectUnion();

    @Select("SELECT id, mobile FROM perm_demo ORDER BY id")
    List<JSONObject> selectJson(@Param("formTable") FormTable formTable);
}
