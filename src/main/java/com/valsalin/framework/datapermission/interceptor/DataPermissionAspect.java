/*
 * Spring AOP aspect that runs around every method carrying DataPermissionAnon. Before the call it
 * looks up the current operator, reads their customer and union-customer data and their permission
 * from Redis repositories, and loads each annotated permission code's config. It then places a
 * UserDataPermission, a UserSensitiveColumn and a UserPagePermission in UserDataPermissionHelper
 * for code running in the same call to read. After the call it removes the user data permission
 * again. Failures in either advice are logged and swallowed, so the annotated method still runs.
 */
package com.valsalin.framework.datapermission.interceptor;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.dao.repository.DynamicFormRedisRepository;
import com.valsalin.dynamicform.enums.SensitiveTypeEnum;
import com.valsalin.dynamicform.model.dto.DataPermissionConfig;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.business.service.BizOperatorService;
import com.valsalin.framework.datapermission.annotation.DataPermissionAnon;
import com.valsalin.framework.datapermission.model.UserDataPermission;
import com.valsalin.framework.datapermission.model.UserDataPermissionHelper;
import com.valsalin.framework.datapermission.model.UserPagePermission;
import com.valsalin.framework.datapermission.model.UserSensitiveColumn;
import com.valsalin.framework.datapermission.redis.UserDataPermissionRedisRepository;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 给需要的注解权限的方法添加用户数据权限
 *
 */
@Aspect
@Component
@Slf4j
public class DataPermissionAspect {

    private final UserDataPermissionRedisRepository userDataPermissionRedisRepository;

    private final BizOperatorService bizOperatorService;

    private final DynamicFormRedisRepository dynamicFormRedisRepository;

    @Autowired
    public DataPermissionAspect(UserDataPermissionRedisRepository userDataPermissionRedisRepository, BizOperatorService bizOperatorService, DynamicFormRedisRepository dynamicFormRedisRepository) {
        this.userDataPermissionRedisRepository = userDataPermissionRedisRepository;
        this.bizOperatorService = bizOperatorService;
        this.dynamicFormRedisRepository = dynamicFormRedisRepository;
    }


    /**
     * Used only to work out the database name; since there is no default, startup fails when the
     * property is missing.
     */
    @Value("${spring.datasource.url}")
    private String datasourceUrl;

    /**
     * 定义切点，需要被数据权限生效的方法前添加注解@DataPermissionAnon
     */
    @Pointcut(value = "@annotation(com.valsalin.framework.datapermission.annotation.DataPermissionAnon)")
    public void userDataPermissionPointCut() {
    }

    /**
     * 定义边界值处理前置处理，即切点执行前,获取用户业务员和客户内容
     *
     * @param point 切点
     */
    @Before(value = "userDataPermissionPointCut()")
    public void beforeUserDataPermissionJoinPoint(JoinPoint point) {
        // Only Spring's proceeding join point carries the method needed here; other join point
        // types are skipped without setting anything.
        if (!(point instanceof MethodInvocationProceedingJoinPoint)) {
            return;
        }
        // Any exception is logged and not rethrown, so the target method still runs, with no user
        // data permission held because it was cleared first.
        try {
            // 先清空
            UserDataPermissionHelper.removeUserDataPermission();
            MethodInvocationProceedingJoinPoint methodJoinPoint = (MethodInvocationProceedingJoinPoint) point;
            if (methodJoinPoint.getSignature() instanceof MethodSignature) {
                MethodSignature methodSignature = (MethodSignature) methodJoinPoint.getSignature();
                Method mapperQueryMethod = methodSignature.getMethod();
                // A null annotation is possible here and is handled by the early return in
                // setUserDataPermission.
                DataPermissionAnon dataPermissionAnon = mapperQueryMethod.getAnnotation(DataPermissionAnon.class);
                setUserDataPermission(dataPermissionAnon);
            }
        } catch (Exception ex) {
            log.error("DataPermissionAspect.beforeUserDataPermissionJoinPoint.Error", ex);
        }
    }

    /**
     * 切点执行后清除用户数据权限
     *
     * @param joinPoint 切点
     */
    @After(value = "userDataPermissionPointCut()")
    public void afterUserDataPermissionJoinPoint(JoinPoint joinPoint) {
        // @After runs whether the target returns or throws, so the data permission is removed in
        // both cases.
        if (!(joinPoint instanceof MethodInvocationProceedingJoinPoint)) {
            return;
        }
        try {
            UserDataPermissionHelper.removeUserDataPermission();
        } catch (Exception ex) {
            log.error("DataPermissionAspect.afterUserDataPermissionJoinPoint.Error", ex);
        }
    }

    /**
     * Builds the current operator's permission objects from the annotation and stores them in the
     * helper; nothing is stored when the annotation is null.
     */
    private void setUserDataPermission(DataPermissionAnon dataPermissionAnon) {
        if (dataPermissionAnon == null) {
            return;
        }
        // Cleared again so that, if any later step throws, the thread holds no data permission
        // rather than an earlier one.
        UserDataPermissionHelper.removeUserDataPermission();
        // 用户信息
        BizOperatorInfo bizOperatorInfo = bizOperatorService.selectCurrentBizOperator();
        if (log.isDebugEnabled()) {
            log.debug("DataPermissionAspect.setUserDataPermission.userInfo={}", (bizOperatorInfo != null ? bizOperatorInfo.getUserName() : ""));
        }

        // 管理员，不处理后续流程
        if (bizOperatorInfo.isAdmin()) {
            // Admins get only the admin flag; the Redis reads and the sensitive-column and page
            // objects below are skipped.
            UserDataPermission userDataPermission = new UserDataPermission();
            userDataPermission.setAdmin(true);
            UserDataPermissionHelper.setUserDataPermission(userDataPermission);
            return;
        }
        // 本次标签所有的数据权限和汇总
        UserPagePermission userPagePermission = UserDataPermissionHelper.getUserPagePermission();
        // Reuses any page permission the helper already holds, so codes and flags from earlier
        // annotated calls build up; a new one is made only when none is held.
        if (userPagePermission == null) {
            userPagePermission = new UserPagePermission();
        }
        // 客户信息
        JSONObject customerObj = this.userDataPermissionRedisRepository.readUserCustomerInfoRedis(bizOperatorInfo.getUserName());
        // getString gives null when the key is absent, and that null is passed on to the
        // permission below.
        String customerIds = customerObj.getString("customerIds");
        String customerCodes = customerObj.getString("customerCodes");
        // 客户联合信息
        JSONObject unionCustomerObj = this.userDataPermissionRedisRepository.readUserUnionCustomerInfoRedis(bizOperatorInfo.getUserName());
        String unionCustomerIds = unionCustomerObj.getString("customerIds");
        String unionCustomerCodes = unionCustomerObj.getString("customerCodes");

        String dbName = "";
        if (StringUtils.isNotBlank(datasourceUrl)) {
            // 无连接参数时取到末尾
            int paramIndex = datasourceUrl.indexOf("?");
            int endIndex = paramIndex < 0 ? datasourceUrl.length() : paramIndex;
            dbName = datasourceUrl.substring(datasourceUrl.lastIndexOf("/", endIndex) + 1, endIndex);
        }

        // 用户数据权限
        UserDataPermission userDataPermission = userDataPermissionRedisRepository.selectUserPermission(dataPermissionAnon, String.valueOf(bizOperatorInfo.getUserId()));
        UserSensitiveColumn userSensitiveColumn = new UserSensitiveColumn();

        // 权限控制字段类型
        String[] permissionCodeArray = dataPermissionAnon.dataPermissionCode();
        String[] permissionFieldType = dataPermissionAnon.permissionFieldType();
        if (permissionFieldType.length != 0) {
            // Field types pair with codes by position, so both arrays are meant to have the same
            // length; a mismatch is only logged here.
            if (permissionCodeArray.length != permissionFieldType.length) {
                log.error("setUserDataPermission.permissionCodeArray!=permissionFieldType");
            }
        }
        List<DataPermissionConfig> permissionConfigList = new ArrayList<>();
        int permissionCodeIndex = 0;
        for (String permissionCode : permissionCodeArray) {
            if (permissionFieldType.length != 0) {
                // For example, codes {A, B} with types {CODE, ID} map A to CODE and B to ID; an
                // empty type array leaves the map untouched.
                userDataPermission.getDataPermissionFieldTypeMap().put(permissionCode, permissionFieldType[permissionCodeIndex]);
            }
            permissionCodeIndex++;
            DataPermissionConfig dataPermissionConfig = dynamicFormRedisRepository.selectDataPermissionConfigByCode(permissionCode);
            // Codes with no cached config are skipped for both lists.
            if (dataPermissionConfig != null) {
                permissionConfigList.add(dataPermissionConfig);
                // The page list adds each code only once, even across calls, while the per-call
                // list keeps every config that was found.
                if (!userPagePermission.getPermissionCodeList().contains(permissionCode)) {
                    userPagePermission.getPermissionCodeList().add(permissionCode);
                    userPagePermission.getPermissionConfigList().add(dataPermissionConfig);
                }
            }
        }
        userDataPermission.setPermissionConfigList(permissionConfigList);

        if (log.isDebugEnabled()) {
            log.debug("dataPermissionAnon.isSalesManPermission={},isCustomerPermission = {}", dataPermissionAnon.isSalesManPermission(), dataPermissionAnon.isCustomerPermission());
        }
        //业务员权限
        if (dataPermissionAnon.isSalesManPermission()) {
            if (log.isDebugEnabled()) {
                log.debug("dataPermissionAnon.isSalesManPermission={}", dataPermissionAnon.isSalesManPermission());
            }
            // Sales-man ids come from the operator, not from Redis; the page flag is only ever set
            // to true here and never reset.
            userDataPermission.setSalesManIds(bizOperatorInfo.getSalesManIds());
            userPagePermission.setSalesManPermission(true);
        }
        //客户权限
        if (dataPermissionAnon.isCustomerPermission()) {
            if (log.isDebugEnabled()) {
                log.debug("dataPermissionAnon.isCustomerPermission={}", dataPermissionAnon.isCustomerPermission());
            }
            // These are the values read earlier and may be null when Redis has no such key.
            userDataPermission.setCustomerIds(customerIds);
            userDataPermission.setCustomerCodes(customerCodes);
            userPagePermission.setCustomerPermission(true);
        }
        // 客户联合权限处理
        if (dataPermissionAnon.isUnionCustomerPermission()) {
            // Union values are set on the data permission only; the page permission has no union
            // flag set here.
            userDataPermission.setUnionCustomerIds(unionCustomerIds);
            userDataPermission.setUnionCustomerCodes(unionCustomerCodes);
        }
        // 敏感字段信息
        Map<String, List<String>> senColumnMap = this.dynamicFormRedisRepository.selectSensitiveColumnByUserId(bizOperatorInfo.getUserId(), SensitiveTypeEnum.DEFAULT_SENSITIVE.getType());
        // Both objects get the same map reference.
        userDataPermission.setSensitiveTableColumnMap(senColumnMap);
        userSensitiveColumn.setSensitiveTableColumnMap(senColumnMap);
        if (log.isDebugEnabled()) {
        }
        // Tells whoever reads the sensitive-column object whether to act on the map, based on the
        // annotation's flag.
        userSensitiveColumn.setSensitiveIntercept(dataPermissionAnon.isSensitive());
        // 用户ID
        userSensitiveColumn.setUserId(bizOperatorInfo.getUserId());

        userDataPermission.setDbName(dbName);
        userDataPermission.setDataPermissionAnon(dataPermissionAnon);
        // All three are stored only at the end, so nothing partial is published if an earlier step
        // throws.
        UserDataPermissionHelper.setUserDataPermission(userDataPermission);
        UserDataPermissionHelper.setUserSensitiveColumn(userSensitiveColumn);
        UserDataPermissionHelper.setUserPagePermission(userPagePermission);
    }
}
