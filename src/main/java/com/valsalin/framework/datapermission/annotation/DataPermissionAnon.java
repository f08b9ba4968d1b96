package com.valsalin.framework.datapermission.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用户数据权限
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DataPermissionAnon {

    /**
     * 数据权限代码
     *
     * @return  数据权限代码
     */
    String[] dataPermissionCode() default {};

    /**
     * 权限控制字段类型
     *
     * @return 权限控制字段类型
     */
    String[] permissionFieldType() default {};

    /**
     * 是否是敏感字段 , 用户解密操作
     *
     * @return true 是敏感字段
     */
    boolean isSensitive() default false;

    /**
     * 查询表名
     * @return 查询表名
     */
    String[] searchTableName() default {};

    /**
     * 业务表别名
     * @return 业务表别名
     */
    String[] tableAliasName() default {};

    /**
     * 字段权限默认为空则不处理
     * @return true 不处理空值
     */
    boolean allowFieldNull() default false;

    /**
     * 业务员权限
     *
     * @return true=启用业务员权限
     */
    boolean isSalesManPermission() default false;

    /**
     * 查询业务员字段
     * @return 查询业务员字段
     */
    String[] salesManColumn()  default {};

    /**
     * 客户权限
     *
     * @return true=启用客户权限
     */
    boolean isCustomerPermission() default false;

    /**
     * 查询客户字段
     * @return 查询客户字段
     */
    String[] customerColumn()  default {};

    /**
     * 多个权限联合权限
     *
     * @return true=启用客户联合权限
     */
    boolean isUnionCustomerPermission() default false;

    /**
     * 联合权限编码
     * @return 联合权限编码
     */
    String[] unionPermissionCodes() default {};

    /**
     * 权限字段配置
     * @return 权限字段配置
     */
    String[] columnPermission() default {};
    /**
     * 排除表拼装数据权限字段
     * @return 排除表拼装数据权限字段
     */
    String[] excludeTableColumn() default {};



}
