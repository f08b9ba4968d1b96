/*
 * Reads a user's data-permission and customer entries from Redis and passes permission data to
 * UserDataPermissionFiller. A permission lookup builds one key per permission code, skips codes
 * whose key is absent, and parses each value as a JSON array of UserDataPermissionVO. The results
 * are concatenated in code order, then the filler builds either a UserDataPermission or a
 * UserSensitiveColumn from them. Customer lookups use the Spring-serialized template and return an
 * empty JSONObject when the value is missing or anything throws. An empty or null code input
 * returns a default object without touching Redis.
 */
package com.valsalin.framework.datapermission.redis;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.datapermission.annotation.DataPermissionAnon;
import com.valsalin.framework.datapermission.model.UserDataPermission;
import com.valsalin.framework.datapermission.model.UserSensitiveColumn;
import com.valsalin.framework.datapermission.util.UserDataPermissionFiller;
import com.valsalin.framework.datapermission.vo.UserDataPermissionVO;
import com.valsalin.framework.redis.RedisHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 用户数据权限的Redis读取
 */
@Component
public class UserDataPermissionRedisRepository {

    private final static Logger log = LoggerFactory.getLogger(UserDataPermissionRedisRepository.class);
    private static final long DEFAULT_REDIS_TIME_OUT = 24 * 3600;
    @Autowired
    private UserDataPermissionFiller userDataPermissionFiller;

    /**
     * Key is valsalin:sys:permission:data:{permissionCode}:{userId}; code "A" and user "7" give
     * valsalin:sys:permission:data:A:7. Static so the key can be built without an instance.
     */
    public static String buildUsrDataPermissionRedisKey(String permissionCode, String userId) {
        StringBuilder stringBuilder = new StringBuilder("valsalin").append(":").append("sys").append(":").append("permission").append(":").append("data").append(":").append(permissionCode).append(":").append(userId);
        return stringBuilder.toString();
    }

    public String buildUserCustomerRedisKey(String userName) {
        //valsalin:login:user_customer
        return "valsalin:login:user_customer:" + userName;
    }

    public String buildUserUnionCustomerRedisKey(String userName) {
        //valsalin:login:user_union_customer
        return "valsalin:login:user_union_customer:" + userName;
    }

    /**
     * 读取登录用户关联的客户信息
     */
    public JSONObject readUserCustomerInfoRedis(String userName) {
        try {
            String redisKey = this.buildUserCustomerRedisKey(userName);
            // A missing key makes get return null, and String.valueOf turns that into the text
            // "null", which the next check catches.
            String redisValue = String.valueOf(RedisHelper.getSpringSerializeRedisTemplate().opsForValue().get(redisKey));

            if (StringUtils.isEmpty(redisValue) || StringUtils.equalsIgnoreCase("null", redisValue)) {
                return new JSONObject();
            }
            return JSON.parseObject(redisValue);
        } catch (Exception ex) {
            log.error("UserDataPermissionRedisRepository.readUserCustomerInfoRedis.Error", ex);
            return new JSONObject();
        }
    }

    /**
     * 读取登录用户关联的联合客户信息
     */
    public JSONObject readUserUnionCustomerInfoRedis(String userName) {
        try {
            String redisKey = this.buildUserUnionCustomerRedisKey(userName);
            // Same flow as the customer read, under the user_union_customer key.
            String redisValue = String.valueOf(RedisHelper.getSpringSerializeRedisTemplate().opsForValue().get(redisKey));

            if (StringUtils.isEmpty(redisValue) || StringUtils.equalsIgnoreCase("null", redisValue)) {
                return new JSONObject();
            }
            return JSON.parseObject(redisValue);
        } catch (Exception ex) {
            log.error("UserDataPermissionRedisRepository.readUserCustomerInfoRedis.Error", ex);
            return new JSONObject();
        }
    }


    /**
     * 获取最后组装的用户数据权限
     */
    public UserDataPermission selectUserPermission(DataPermissionAnon dataPermissionAnon, String userId) {
        // Delegates to the array overload with the annotation's codes, so both entry points share
        // the empty check and the Redis loop.
        return this.selectUserPermission(dataPermissionAnon.dataPermissionCode(), userId);
    }


    public UserSensitiveColumn selectUserSensitivePermission(List<String> dataPermissionCodeList, String userId) {

        // CollUtil.isEmpty is true for both null and empty lists, so both give a
        // UserSensitiveColumn with empty collections and false flags.
        if (CollUtil.isEmpty(dataPermissionCodeList)) {
            return new UserSensitiveColumn();
        }

        // Converted to an array so the same loader serves both the sensitive-column path and the
        // plain permission path.
        String[] dataPermissionCodeArray = dataPermissionCodeList.toArray(new String[dataPermissionCodeList.size()]);

        List<UserDataPermissionVO> resultList = this.getUserDataPermissionVOList(dataPermissionCodeArray, userId);

        //数据权限整理
        UserSensitiveColumn userSensitiveColumn = userDataPermissionFiller.fillUserSensitiveDataPermission(resultList);

        return userSensitiveColumn;
    }


    public UserDataPermission selectUserPermission(String[] dataPermissionCodeArray, String userId) {
        // ArrayUtils.isEmpty also treats null as empty, so no Redis call is made for either.
        if (ArrayUtils.isEmpty(dataPermissionCodeArray)) {
            return new UserDataPermission();
        }
        List<UserDataPermissionVO> resultList = this.getUserDataPermissionVOList(dataPermissionCodeArray, userId);
        //数据权限整理
        return userDataPermissionFiller.fillUserDataPermission(resultList);
    }

    private List<UserDataPermissionVO> getUserDataPermissionVOList(String[] dataPermissionCodeArray, String userId) {

        List<UserDataPermissionVO> resultList = new ArrayList<>();

        //逐个权限编码读取对应的缓存
        for (String permissionCode : dataPermissionCodeArray) {

            // For code "A" and user "7" this reads valsalin:sys:permission:data:A:7. There is one
            // key per code, so N codes cost up to 2N round trips: hasKey, then get.
            String redisKey = buildUsrDataPermissionRedisKey(permissionCode, userId);

            // hasKey returns a Boolean that can be null, so the test below checks for null before
            // unboxing.
            Boolean hasRedisKey = RedisHelper.getRedisTemplate().hasKey(redisKey);

            //没有匹配到对应的权限缓存
            if (hasRedisKey == null || !hasRedisKey) {
                continue;
            }

            String redisValue = RedisHelper.getRedisTemplate().opsForValue().get(redisKey);

            //解析为JSONObject列表
            List<JSONObject> jsonList = JSON.parseObject(redisValue, List.class);
            //进行模型转换
            for (JSONObject obj : jsonList) {
                // Each array element becomes one VO. Entries from different codes are appended
                // as-is, with no merging or de-duplication. The filler receives them in code
                // order.
                UserDataPermissionVO userFunctionPermission = JSON.toJavaObject(obj, UserDataPermissionVO.class);
                resultList.add(userFunctionPermission);
            }
        }
        // Empty when none of the codes has a cached key. The filler then works from an empty list.
        return resultList;
    }

}
