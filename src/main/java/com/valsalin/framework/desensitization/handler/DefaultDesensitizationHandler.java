/*
 * Masks values inside a query result in place, driven by per-table column configuration and by the
 * columns the current user has chosen to see masked. handle first finds the table name, either
 * from a queryDataRequest argument or from the method annotation, checks the table-level switch,
 * and reads the user's column list for the current operate type. It then builds a
 * column-to-strategy map from the grid column configs and applies desensitizationField to each
 * record found under the response's content field. Strategies come from a map loaded by init,
 * which must run before handle is used.
 */
package com.valsalin.framework.desensitization.handler;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.dao.repository.DynamicFormRedisRepository;
import com.valsalin.dynamicform.enums.SensitiveTypeEnum;
import com.valsalin.dynamicform.model.dto.FormColumn;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.dynamicform.model.request.QueryDynamicFormDataRequest;
import com.valsalin.dynamicform.service.DynamicFormManager;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.business.service.BizOperatorService;
import com.valsalin.framework.desensitization.annotation.DesensitizationMethodAnnotation;
import com.valsalin.framework.desensitization.strategy.CustomDesensitizationStrategy;
import com.valsalin.framework.desensitization.strategy.DeSensitiveStrategyFactory;
import com.valsalin.framework.desensitization.strategy.DesensitizationStrategy;
import com.valsalin.framework.model.PageResponse;
import com.valsalin.framework.util.StringUtil;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.ExtendedServletRequestDataBinder;

@Slf4j
@Component
public class DefaultDesensitizationHandler implements DesensitizationHandler {

    /**
     * Keyed by the strategy type string stored in column config, such as CUSTOM; the same strategy
     * objects are reused by every call of this handler.
     */
    private Map<String, DesensitizationStrategy> desensitizationStrategyMap;
    private static final String TYPE_NAME = "type_name";
    private static final String FIELD_NAME = "field_name";
    private static final String CLASS_NAME = "class_name";
    private static final String OBJECT = "object";
    private static final String CLASS = "class ";
    /**
     * 主要是返回动态表的对象
     */
    private static final String API_CONTENT = "content";

    /**
     * Strategy type whose pattern and replacement are taken from the column config and set on the
     * strategy before masking.
     */
    private static final String CUSTOM_DE_SENSITIVE = "CUSTOM";

    @Autowired
    private DynamicFormManager formManager;
    @Autowired
    private DynamicFormRedisRepository dynamicFormRedisRepository;
    @Autowired
    private BizOperatorService bizOperatorService;

    /**
     * 初始化策略
     */
    @PostConstruct
    public void init() {
        desensitizationStrategyMap = DeSensitiveStrategyFactory.getDesensitizationStrategyMap();
    }

    @Override
    public void handle(ProceedingJoinPoint point, Object apiResponse) {
        try {
            // The current operator's user id selects whose masked-column list is read below.
            BizOperatorInfo bizOperatorInfo = bizOperatorService.selectCurrentBizOperator();
            Class modelClass = null;
            String tableName = null;
            Map<String, Object> paramMap = getRequestParameter(point);
            // Found only when the intercepted method names its parameter queryDataRequest; for
            // other methods this is null and the annotation branch is tried.
            QueryDynamicFormDataRequest request = (QueryDynamicFormDataRequest) paramMap.get("queryDataRequest");
            //判断是否需要脱敏
            if (request != null && StringUtils.isNotEmpty(request.getTableName())) {
                tableName = request.getTableName();
                FormTable formTable = dynamicFormRedisRepository.selectFormTable(request.getTableName(), null);
                //是否表级别数据脱敏配置
                if (formTable != null && !getTableDeSensitive(formTable.getTableProperties())) {
                    return;
                }
            } else if (point.getSignature() instanceof org.aspectj.lang.reflect.MethodSignature) {
                MethodSignature methodSignature = (MethodSignature) point.getSignature();
                Method mapperQueryMethod = methodSignature.getMethod();
                DesensitizationMethodAnnotation desensitizationMethodAnnotation = mapperQueryMethod.getAnnotation(DesensitizationMethodAnnotation.class);
                if (desensitizationMethodAnnotation != null) {
                    modelClass = desensitizationMethodAnnotation.value();
                    tableName = desensitizationMethodAnnotation.tableName();
                }
            }
            if (StringUtils.isBlank(tableName)) {
                return;
            }

            String operateType = getOperateType(point);
            List<String> userDeSenColumnList = new ArrayList<>();
            String deSensitiveStr = null;
            //只要没有操作类型，都认为不导出，这时只要判断不导出的脱敏字段
            if (StringUtils.isBlank(operateType)) {
                deSensitiveStr = dynamicFormRedisRepository.selectUserSensitiveColumn(SensitiveTypeEnum.DES_SENSITIVE.getType(), tableName, bizOperatorInfo.getUserId());
            } else {
                //导出，判断导出脱敏字段
                if (StringUtils.equalsIgnoreCase(operateType, "EXPORT")) {
                    deSensitiveStr = dynamicFormRedisRepository.selectUserSensitiveColumn(SensitiveTypeEnum.EXPORT_DES_SENSITIVE.getType(), tableName, bizOperatorInfo.getUserId());

                }
            }
            // The stored value is a comma-separated list of column names, e.g. "phone,id_no" gives
            // [phone, id_no].
            userDeSenColumnList = StringUtils.isBlank(deSensitiveStr) ? new ArrayList<>() : Arrays.asList(StringUtils.split(deSensitiveStr, ","));
            //如果用户都没有配置脱敏字段，那跳过
            if (CollUtil.isEmpty(userDeSenColumnList)) {
                return;
            }
            // The response object must have a field named content; its runtime type decides which
            // branch below walks the records.
            Object content = ReflectUtil.getFieldValue(apiResponse, API_CONTENT);
            if (content == null) {
                return;
            }
            Map<String, JSONObject> desensitizationFieldNameStrategyMapList = new HashMap<>();
            // Only columns the user listed that also have a desensitization config enter the map,
            // so an empty map means nothing to mask.
            addColumnStrategy(tableName, desensitizationFieldNameStrategyMapList, userDeSenColumnList);
            if (CollUtil.isEmpty(desensitizationFieldNameStrategyMapList)) {
                return;
            }
            // A JSONObject content is treated as one record keyed by column name.
            if (content instanceof JSONObject) {
                for (Map.Entry<String, JSONObject> entry : desensitizationFieldNameStrategyMapList.entrySet()) {
                    desensitizationField(content, entry.getKey(), entry.getValue());
                }
                return;
            }
            // Branch order: JSONObject, then List, then any other non-page object, and finally
            // PageResponse, whose records are masked one by one.
            if (!(content instanceof PageResponse)) {
                if (content instanceof List) {
                    List<?> tableListResult = (List<?>) content;
                    tableListResult.stream().forEach(object -> {
                        desensitizationFieldNameStrategyMapList.forEach((fieldName, strategy) -> {
                            desensitizationField(object, fieldName, strategy);
                        });
                    });
                    return;
                }
                List<Map<String, String>> contentFieldMapList = getFieldsInfo(content);
                // modelClass is set only on the annotation path, so a request-driven call never
                // takes this branch; a content of exactly the annotated type is masked as a single
                // record.
                if (content.getClass().equals(modelClass)) {
                    for (Map.Entry<String, JSONObject> entry : desensitizationFieldNameStrategyMapList.entrySet()) {
                        String fieldName = entry.getKey();
                        JSONObject strategy = entry.getValue();
                        desensitizationField(content, fieldName, strategy);
                    }
                    return;
                }
                // With more than one declared field, content is treated as a wrapper: every field
                // whose type string contains List, such as "interface java.util.List" or "class
                // java.util.ArrayList", has each element masked, and other fields are left alone.
                // With one field or none, content itself is masked as a record.
                if (contentFieldMapList.size() > 1) {
                    for (int i = 0; i < contentFieldMapList.size(); i++) {
                        Map<String, String> fieldMap = contentFieldMapList.get(i);
                        if (fieldMap.get(TYPE_NAME).contains("List")) {
                            //如果是list表格对象，获取其内容以及所有属性
                            String propertyName = fieldMap.get(FIELD_NAME);
                            List tableListResult = (List) ReflectUtil.getFieldValue(content, propertyName);
                            // Null or empty lists are skipped so the next List field is still
                            // processed.
                            if (CollUtil.isEmpty(tableListResult)) {
                                continue;
                            }
                            tableListResult.stream().forEach(object -> {
                                desensitizationFieldNameStrategyMapList.forEach((fieldName, strategy) -> {
                                    desensitizationField(object, fieldName, strategy);
                                });
                            });
                        }
                    }
                    return;
                }
                for (Map.Entry<String, JSONObject> entry : desensitizationFieldNameStrategyMapList.entrySet()) {
                    String fieldName = entry.getKey();
                    JSONObject strategy = entry.getValue();
                    desensitizationField(content, fieldName, strategy);
                }
                return;
            }
            // For a page, only its records are masked; an empty page returns at once.
            content = ((PageResponse) content).getRecords();
            List tableListResult = (List) content;
            if (CollUtil.isEmpty(tableListResult)) {
                return;
            }
            tableListResult.stream().forEach(object -> {
                desensitizationFieldNameStrategyMapList.forEach((fieldName, strategy) -> {
                    desensitizationField(object, fieldName, strategy);
                });
            });
            return;
        } catch (Exception e) {
            // Any failure is logged and rethrown, so the intercepted call fails instead of
            // returning a result that may be partly unmasked.
            log.error("DesensitizationAspect.desensitization.ERROR", e);
            throw new IllegalStateException("DesensitizationAspect.desensitization.ERROR", e);
        }
    }

    /**
     * Reads the table's grid-visible columns, keeps those in the user's list that have a
     * desensitization config, and adds name-to-strategy entries to the given map; columns not
     * shown in the grid are never masked. Collectors.toMap throws IllegalStateException on a
     * repeated column name, which handle turns into a failed call.
     */
    private void addColumnStrategy(String tableName, Map<String, JSONObject> desensitizationFieldNameStrategyMapList,
                                   List<String> userDeSenColumnList) {
        if (CollUtil.isEmpty(userDeSenColumnList)) {
            return;
        }
        List<FormColumn> formColumnList = formManager.selectGridShowFormColumnList(tableName);
        //过滤得到配置了脱敏的字段
        Map<String, JSONObject> columnStrategyMap = formColumnList.stream()
                .filter(showColumn -> (null != getDesensitizationStrategy(showColumn.getColumnConfig()) && userDeSenColumnList.contains(showColumn.getColumnName())))
                .collect(Collectors.toMap(FormColumn::getColumnName, formColumn -> getDesensitizationStrategy(formColumn.getColumnConfig())));
        desensitizationFieldNameStrategyMapList.putAll(columnStrategyMap);
    }


    /**
     * 获取操作类型
     */
    private String getOperateType(ProceedingJoinPoint point) {
        Map<String, Object> paramMap = getRequestParameter(point);
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (entry.getValue() instanceof QueryDynamicFormDataRequest) {
                QueryDynamicFormDataRequest request = (QueryDynamicFormDataRequest) entry.getValue();
                return request.getOperateType();
            }
            Object operateType = ReflectUtil.getFieldValue(entry.getValue(), "operateType");
            if (operateType != null) {
                return operateType.toString();
            }
        }
        return null;
    }


    /**
     * Same as the other addColumnStrategy but without the user's column list, so every grid column
     * with a desensitization config is added.
     */
    private void addColumnStrategy(Map<String, JSONObject> desensitizationFieldNameStrategyMapList, String tableName) {
        List<FormColumn> formColumnList = formManager.selectGridShowFormColumnList(tableName);
        //过滤得到配置了脱敏的字段
        Map<String, JSONObject> columnStrategyMap = formColumnList.stream()
                .filter(showColumn -> (null != getDesensitizationStrategy(showColumn.getColumnConfig())))
                .collect(Collectors.toMap(FormColumn::getColumnName, formColumn -> getDesensitizationStrategy(formColumn.getColumnConfig())));
        desensitizationFieldNameStrategyMapList.putAll(columnStrategyMap);
    }


    /**
     * 脱敏某个字段
     */
    public void desensitizationField(Object object, String fieldName, JSONObject desStrategy) {
        //判断策略
        if (desStrategy == null) {
            return;
        }
        String strategyType = desStrategy.getString("strategy");
        String pattern = "";
        String replacement = "";
        if (StringUtils.equalsIgnoreCase(strategyType, CUSTOM_DE_SENSITIVE)) {
            pattern = desStrategy.getString("pattern");
            replacement = desStrategy.getString("replacement");
        }
        DesensitizationStrategy strategy = desensitizationStrategyMap.get(strategyType);
        if (strategy == null) {
            return;
        }
        // Strategy objects are shared, and the custom one keeps pattern and replacement as fields,
        // so setting them and masking must happen under one lock; otherwise another thread could
        // swap the pattern between the two steps.
        synchronized (strategy) {
            if (strategy instanceof CustomDesensitizationStrategy) {
                ((CustomDesensitizationStrategy) strategy).setReplacement(replacement);
                ((CustomDesensitizationStrategy) strategy).setPattern(pattern);
            }
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                // Read as a string; a masked value is put back under the same key.
                String columnValue = jsonObject.getString(fieldName);
                if (strategy.support(columnValue)) {
                    String desensitizationVal = strategy.desensitization(columnValue);
                    jsonObject.put(fieldName, desensitizationVal);
                }
            } else {
                Object propertyValue = ReflectUtil.getFieldValue(object, fieldName);
                // A missing or null value retries with the column name converted from underscore
                // to camel case, and that converted name is also the one written below.
                if (propertyValue == null) {
                    //尝试下划线转驼峰
                    fieldName = StringUtil.underlineToHump(fieldName);
                    propertyValue = ReflectUtil.getFieldValue(object, fieldName);
                }
                if (strategy.support(propertyValue)) {
                    String desensitizationVal = strategy.desensitization(propertyValue);
                    // The masked String is written back, so the target field must accept a String.
                    ReflectUtil.setFieldValue(object, fieldName, desensitizationVal);
                }
            }
        }

    }

    /**
     * 获取方法参数集合
     *
     * @return 参数名与参数值的映射
     */
    private Map<String, Object> getRequestParameter(ProceedingJoinPoint joinPoint) {
        // Pairs each argument with its parameter name by position, dropping data binders and
        // response wrappers; on any error it logs and returns the entries collected so far.
        Map<String, Object> paramMap = new HashMap<>();
        try {
            Object[] objs = joinPoint.getArgs();
            //获取参数名
            String[] argNames = ((MethodSignature) joinPoint.getSignature()).getParameterNames();
            for (int i = 0; i < objs.length; i++) {
                //排除参数中的ServletRequestDataBinder和HttpServletResponseWrapper对象
                if ((objs[i] instanceof ExtendedServletRequestDataBinder) ||
                        (objs[i] instanceof HttpServletResponseWrapper)) {
                    continue;
                }
                paramMap.put(argNames[i], objs[i]);
            }
        } catch (Exception e) {
            log.error("DesensitizationAspect.getRequestParameter.ERROR:", e);
        }
        return paramMap;
    }


    /**
     * Lists the content class's own declared fields, not inherited ones, skipping
     * serialVersionUID; each entry holds the Class.toString form of the type and the field name.
     */
    private List<Map<String, String>> getFieldsInfo(Object o) {
        Field[] fields = o.getClass().getDeclaredFields();
        List<Map<String, String>> list = new ArrayList();
        Map<String, String> infoMap = null;
        for (int i = 0; i < fields.length; i++) {
            if ("serialVersionUID".equals(fields[i].getName())) {
                continue;
            }
            infoMap = new HashMap();
            infoMap.put(TYPE_NAME, fields[i].getType().toString());
            infoMap.put(FIELD_NAME, fields[i].getName());
            list.add(infoMap);
        }
        return list;
    }

    /**
     * 获取列脱敏策略
     */
    public JSONObject getDesensitizationStrategy(String columnConfig) {
        JSONObject jsonObject = getConfigJSONObject(columnConfig);
        if (null == jsonObject) {
            return null;
        }

        return jsonObject.getJSONObject("desensitization");
    }


    /**
     * 获取表级别是否脱敏
     */
    public boolean getTableDeSensitive(String tableProperties) {
        JSONObject jsonObject = getConfigJSONObject(tableProperties);
        if (null == jsonObject) {
            return false;
        }

        return jsonObject.getBooleanValue("isDesSensitive");

    }


    /**
     * Parse errors are logged and mapped to null so both callers treat a malformed config like an
     * absent one.
     */
    private static JSONObject getConfigJSONObject(String config) {
        if (StringUtils.isBlank(config)) {
            return null;
        }
        try {
            return JSON.parseObject(config);
        } catch (JSONException jsonEx) {
            log.error("DynamicPropertiesConvert.getColumnConfigJSONObject.ERROR", jsonEx);
            return null;
        }
    }


}
