/*
 * Reads a user's data permissions for one permission code from Redis, where they are stored as a
 * JSON array of UserDataPermissionVO, and turns them into comma-separated source data ids for
 * query filtering. The result "-9999" means no rows should match, an empty string means
 * unrestricted reading, and a readable entry whose source data id is "-1" grants that unrestricted
 * access. Both id lookups first record the permission code in the UserPagePermission held by
 * UserDataPermissionHelper. getUserPermissionRole classifies the current operator by checking
 * salesman ids, then customer ids, then the department and company lookups, in that order.
 */
package com.valsalin.framework.datapermission.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.dao.repository.DynamicFormRedisRepository;
import com.valsalin.dynamicform.model.dto.DataPermissionConfig;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.business.service.BizOperatorService;
import com.valsalin.framework.datapermission.enums.UserPermissionType;
import com.valsalin.framework.datapermission.model.UserDataPermissionHelper;
import com.valsalin.framework.datapermission.model.UserPagePermission;
import com.valsalin.framework.datapermission.redis.UserDataPermissionRedisRepository;
import com.valsalin.framework.datapermission.vo.UserDataPermissionVO;
import com.valsalin.framework.redis.RedisHelper;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询权限工具
 */
public class DataPermissionUtil {

    /**
     * Returned when the user may see nothing, so filtering by this id matches no data.
     */
    private static final String NOT_PERMISSION_CODE = "-9999";

    /**
     * Compared as a string against each entry's source data id, so the result does not depend on
     * the id's numeric type.
     */
    private static final String TOTAL_PERMISSION_CODE = "-1";


    /**
     * 查询权限标识
     */
    public static final String PERMISSION = "PERMISSION";

    /**
     * 排除权限标识
     */
    public static final String EXCLUDE_PERMISSION = "EXCLUDE_PERMISSION";


    /**
     * 业务员权限标识
     */
    public static final String SALES_MAN_PERMISSION_CODE = "salesManPermission";


    /**
     * 客户数据权限标识
     */
    public static final String CUSTOMER_PERMISSION_CODE = "customerPermission";


    /**
     * 获取用户数据权限
     *
     * @param permissionCode 数据权限code
     * @return 数据权限添加对应code
     */
    @Deprecated
    public static String getPermissionDataIds(Long userId, String permissionCode) {
        // Runs before the Redis read, so the code is recorded even when the key is missing and
        // "-9999" is returned.
        addUserPagePermissionConfig(permissionCode);
        String redisKey = UserDataPermissionRedisRepository.buildUsrDataPermissionRedisKey(permissionCode, String.valueOf(userId));
        // hasKey returns a Boolean that can be null, and null is treated the same as a missing
        // key.
        final Boolean hasRedisKey = RedisHelper.getRedisTemplate().hasKey(redisKey);
        //有这个key
        if (hasRedisKey != null && hasRedisKey) {
            final String redisValue = RedisHelper.getRedisTemplate().opsForValue().get(redisKey);
            if (StringUtils.isBlank(redisValue)) {
                //理论上不存在，归纳为-9999(没有权限,则查不到任何数据)
                return NOT_PERMISSION_CODE;
            }
            final List<UserDataPermissionVO> permissionList = JSON.parseArray(redisValue, UserDataPermissionVO.class);
            // If any entry has source data id -1 with isRead true, the result is "" even when
            // other entries list specific ids.
            final long count = permissionList.stream().filter(item -> StringUtils.equals(String.valueOf(item.getSourceDataId()), TOTAL_PERMISSION_CODE) && item.getIsRead() != null && item.getIsRead()).count();
            if (count > 0) {
                //表示拥有所有权限
                return "";
            } else {
                // Only entries whose isRead is true count; for example, entries (5, read), (7,
                // read) and (9, not read) give "5,7".
                String dataIds = permissionList.stream()
                        .filter(userDataPermissionVO -> Objects.nonNull(userDataPermissionVO.getIsRead()) && userDataPermissionVO.getIsRead())
                        .map(userDataPermissionVO -> String.valueOf(userDataPermissionVO.getSourceDataId()))
                        .collect(Collectors.joining(","));
                // Entries exist but none is readable; "-9999" is returned because an empty string
                // would mean full access.
                if (StringUtils.isBlank(dataIds)) {
                    dataIds = NOT_PERMISSION_CODE;
                }
                return dataIds;
            }
        } else {
            //当前redis key失效，默认返回-9999 表示没有权限，导致不能查询到任何数据
            return NOT_PERMISSION_CODE;
        }
    }

    /**
     * 获取用户数据权限
     *
     * @param permissionCode 数据权限code
     * @return 数据权限添加对应code
     */
    public static Map<String, String> getPermissionDataIdMap(Long userId, String permissionCode) {
        // Works like getPermissionDataIds, but the result goes under PERMISSION, and
        // EXCLUDE_PERMISSION is filled only in the full-access branch.
        addUserPagePermissionConfig(permissionCode);
        Map<String, String> result = new HashMap<>();
        String redisKey = UserDataPermissionRedisRepository.buildUsrDataPermissionRedisKey(permissionCode, String.valueOf(userId));
        final Boolean hasRedisKey = RedisHelper.getRedisTemplate().hasKey(redisKey);
        //有这个key
        if (hasRedisKey != null && hasRedisKey) {
            final String redisValue = RedisHelper.getRedisTemplate().opsForValue().get(redisKey);
            if (StringUtils.isBlank(redisValue)) {
                //理论上不存在，归纳为-9999(没有权限,则查不到任何数据)
                result.put(PERMISSION, NOT_PERMISSION_CODE);
                return result;
            }
            final List<UserDataPermissionVO> permissionList = JSON.parseArray(redisValue, UserDataPermissionVO.class);
            final long count = permissionList.stream().filter(item -> StringUtils.equals(String.valueOf(item.getSourceDataId()), TOTAL_PERMISSION_CODE) && item.getIsRead() != null && item.getIsRead()).count();
            if (count > 0) {
                //表示拥有所有权限
                result.put(PERMISSION, "");
                // In the full-access case, excluded ids narrow the grant; for example, -1 (read)
                // plus 12 (isReadExclude) gives PERMISSION "" and EXCLUDE_PERMISSION "12". When
                // nothing is excluded, EXCLUDE_PERMISSION is an empty string.
                String excludeDataIds = permissionList.stream()
                        .filter(userDataPermissionVO -> Objects.nonNull(userDataPermissionVO.getIsReadExclude()) && userDataPermissionVO.getIsReadExclude())
                        .map(userDataPermissionVO -> String.valueOf(userDataPermissionVO.getSourceDataId()))
                        .collect(Collectors.joining(","));
                result.put(EXCLUDE_PERMISSION, excludeDataIds);
                return result;
            } else {
                String dataIds = permissionList.stream()
                        .filter(userDataPermissionVO -> Objects.nonNull(userDataPermissionVO.getIsRead()) && userDataPermissionVO.getIsRead())
                        .map(userDataPermissionVO -> String.valueOf(userDataPermissionVO.getSourceDataId()))
                        .collect(Collectors.joining(","));
                if (StringUtils.isBlank(dataIds)) {
                    result.put(PERMISSION, NOT_PERMISSION_CODE);
                    return result;
                }
                result.put(PERMISSION, dataIds);
                return result;
            }
        } else {
            //当前redis key失效，默认返回-9999 表示没有权限，导致不能查询到任何数据
            result.put(PERMISSION, NOT_PERMISSION_CODE);
            return result;
        }
    }


    /**
     * 获取用户排除的数据权限
     *
     * @param permissionCode 数据权限code
     * @return 排除的数据id，逗号分隔
     */
    public static String excludePermissionDataIds(Long userId, String permissionCode) {
        // Unlike the two lookups above, this one does not record the code in the page permission.
        String redisKey = UserDataPermissionRedisRepository.buildUsrDataPermissionRedisKey(permissionCode, String.valueOf(userId));
        final Boolean hasRedisKey = RedisHelper.getRedisTemplate().hasKey(redisKey);
        //有这个key
        if (hasRedisKey != null && hasRedisKey) {
            final String redisValue = RedisHelper.getRedisTemplate().opsForValue().get(redisKey);
            if (StringUtils.isNotBlank(redisValue)) {
                final List<UserDataPermissionVO> permissionList = JSON.parseArray(redisValue, UserDataPermissionVO.class);
                String excludeDataIds = permissionList.stream()
                        .filter(userDataPermissionVO -> Objects.nonNull(userDataPermissionVO.getIsReadExclude()) && userDataPermissionVO.getIsReadExclude())
                        .map(userDataPermissionVO -> String.valueOf(userDataPermissionVO.getSourceDataId()))
                        .collect(Collectors.joining(","));
                if (StringUtils.isNotBlank(excludeDataIds)) {
                    return excludeDataIds;
                }
            }
        }
        // A missing key, a blank value and no excluded entries all give "", so a caller cannot
        // tell these cases apart.
        return "";
    }


    /**
     * 获取用户角色
     */
    public static UserPermissionType getUserPermissionRole(Long userId) {

        final Object bizOperatorServiceBean = ApplicationContextHelper.getApplicationContext().getBean("bizOperatorService");
        final Object userDataPermissionRedisRepositoryBean = ApplicationContextHelper.getApplicationContext().getBean("userDataPermissionRedisRepository");
        if (bizOperatorServiceBean == null || userDataPermissionRedisRepositoryBean == null) {
            return UserPermissionType.NONE;
        }

        final BizOperatorService bizOperatorService = (BizOperatorService) bizOperatorServiceBean;
        // The role is worked out from the operator returned here, not from userId; userId is used
        // only for the two Redis lookups further down.
        final BizOperatorInfo bizOperatorInfo = bizOperatorService.selectCurrentBizOperator();

        if (bizOperatorInfo == null) {
            return UserPermissionType.NONE;
        }

        //业务员权限用户
        if (StringUtils.isNotBlank(bizOperatorInfo.getSalesManIds())) {
            return UserPermissionType.SALES_MAN;
        }

        final UserDataPermissionRedisRepository userDataPermissionRedisRepository = (UserDataPermissionRedisRepository) userDataPermissionRedisRepositoryBean;

        JSONObject customerObj = userDataPermissionRedisRepository.readUserCustomerInfoRedis(bizOperatorInfo.getUserName());

        String customerIds = customerObj.getString("customerIds");

        //客户权限用户
        if (StringUtils.isNotBlank(customerIds)) {
            return UserPermissionType.CUSTOMER;
        }

        // Both calls also record their codes in the page permission. Each returns "" only when its
        // key exists and holds a readable -1 entry, so a missing key gives "-9999" and leads to
        // NO_ALL.
        String childPermission = getPermissionDataIds(userId, "mdm_cause_dept_child");
        String companyPermission = getPermissionDataIds(userId, "mdm_company");

        //没有部分数据权限，就是全部权限了
        if (StringUtils.isBlank(childPermission) && StringUtils.isBlank(companyPermission)) {
            return UserPermissionType.ALL;
        }

        return UserPermissionType.NO_ALL;
    }

    /**
     * 添加配置信息
     */
    public static void addUserPagePermissionConfig(String permissionCode) {
        // Builds on the UserPagePermission already held by UserDataPermissionHelper, creating a
        // new one when none is held.
        DynamicFormRedisRepository dynamicFormRedisRepository = ApplicationContextHelper.getBean(DynamicFormRedisRepository.class);
        DataPermissionConfig dataPermissionConfig = dynamicFormRedisRepository.selectDataPermissionConfigByCode(permissionCode);
        UserPagePermission userPagePermission = UserDataPermissionHelper.getUserPagePermission();
        if (userPagePermission == null) {
            userPagePermission = new UserPagePermission();
        }
        if (dataPermissionConfig != null) {
            // The code is only added when a config exists and the code is not already listed, so
            // repeated lookups of the same code add its config once. The code list and the config
            // list grow together.
            if (!userPagePermission.getPermissionCodeList().contains(permissionCode)) {
                userPagePermission.getPermissionCodeList().add(permissionCode);
                userPagePermission.getPermissionConfigList().add(dataPermissionConfig);
            }
        }
        //判断是否有客户权限
        if (StringUtils.equalsIgnoreCase(CUSTOMER_PERMISSION_CODE, permissionCode)) {
            userPagePermission.setCustomerPermission(true);
        }
        //判断是否有业务员权限
        if (StringUtils.equalsIgnoreCase(SALES_MAN_PERMISSION_CODE, permissionCode)) {
            userPagePermission.setSalesManPermission(true);
        }
        // Stored back on every call; this matters when a new UserPagePermission was created above.
        UserDataPermissionHelper.setUserPagePermission(userPagePermission);
    }
}
