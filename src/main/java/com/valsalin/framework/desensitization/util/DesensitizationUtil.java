/*
 * Supports export masking in two steps. The first step builds, for a table and user, a map from
 * column name to strategy config. The second step applies that map to an exported object, so the
 * first method's result is the second's input. The user's columns to mask come from a
 * comma-separated string in the Redis-backed repository. Only grid-shown columns whose config
 * yields a strategy are kept.
 */
package com.valsalin.framework.desensitization.util;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.dao.repository.DynamicFormRedisRepository;
import com.valsalin.dynamicform.enums.SensitiveTypeEnum;
import com.valsalin.dynamicform.model.dto.FormColumn;
import com.valsalin.dynamicform.service.DynamicFormManager;
import com.valsalin.framework.desensitization.handler.DefaultDesensitizationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DesensitizationUtil {

    @Autowired
    private DynamicFormRedisRepository dynamicFormRedisRepository;

    @Autowired
    private DynamicFormManager formManager;

    @Autowired
    private DefaultDesensitizationHandler defaultDesensitizationHandler;

    /**
     * 获取导出脱敏策略MAP
     *
     * @return 列名到脱敏策略的映射
     */
    public Map<String, JSONObject> getExportDesensitiveByTableNameUserId(String tableName, Long userId) {
        String deSensitiveStr = dynamicFormRedisRepository.selectUserSensitiveColumn(SensitiveTypeEnum.EXPORT_DES_SENSITIVE.getType(), tableName, userId);
        // With no configured columns nothing is masked, and a new empty mutable map is returned.
        if (StringUtils.isBlank(deSensitiveStr)) {
            return new HashMap<>();
        }
        // The blank case has already returned above, so this always splits. For example,
        // "phone,email" gives [phone, email]. Parts are not trimmed, so "phone, email" keeps a
        // leading space that will not match a column name.
        List<String> userDeSenColumnList = StringUtils.isBlank(deSensitiveStr) ? new ArrayList<>() : Arrays.asList(StringUtils.split(deSensitiveStr, ","));
        //显示的表头
        List<FormColumn> formColumnList = formManager.selectGridShowFormColumnList(tableName);
        // The strategy is looked up twice per kept column, once to filter and once as the value.
        // Collectors.toMap throws IllegalStateException if two shown columns share a name.
        Map<String, JSONObject> columnStrategyMap = formColumnList.stream().filter(showColumn -> defaultDesensitizationHandler.getDesensitizationStrategy(showColumn.getColumnConfig()) != null
                && userDeSenColumnList.contains(showColumn.getColumnName())).collect(Collectors.toMap(FormColumn::getColumnName,
                formColumn -> defaultDesensitizationHandler.getDesensitizationStrategy(formColumn.getColumnConfig())));
        return columnStrategyMap;
    }


    /**
     * 导出拦截器的脱敏
     *
     * @param object
     */
    public void desensitizationObject(Object object, Map<String, JSONObject> desensitizationFieldNameStrategyMapList) {

        // A null or empty map leaves the object untouched.
        if (CollUtil.isEmpty(desensitizationFieldNameStrategyMapList)) {
            return;
        }

        // Hands each field name and its strategy config to the handler together with the same
        // object. Nothing is returned, so the effect depends on what the handler does to that
        // object.
        desensitizationFieldNameStrategyMapList.forEach((fieldName, strategy) -> defaultDesensitizationHandler.desensitizationField(object, fieldName, strategy));
    }

}
