/*
 * Builds a BizLogTableInfo for an entity class from its MyBatis-Plus TableName and BizLogTable
 * annotations, the dynamic form column descriptions of the resolved table, and each field's
 * BizLogField annotation. Field entries are keyed by underscore column name and keep the reflected
 * Field. The DynamicFormManager is fetched from the Spring context on every call.
 */
package com.valsalin.framework.bizlog.service;

import cn.hutool.core.text.CharSequenceUtil;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;
import com.valsalin.dynamicform.model.dto.FormColumn;
import com.valsalin.dynamicform.service.DynamicFormManager;
import com.valsalin.framework.bizlog.model.BizLogFieldInfo;
import com.valsalin.framework.bizlog.model.BizLogTableInfo;
import com.valsalin.framework.model.anntation.BizLogField;
import com.valsalin.framework.model.anntation.BizLogTable;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统操作日志注解帮助类
 *
 */
public class BizLogAnnotationHelper {

    /**
     * Private constructor, since the class holds only static methods.
     */
    private BizLogAnnotationHelper() {
    }

    /**
     * 解析日志实体类的注解
     */
    public static BizLogTableInfo parseBizLogTableInfo(final Class<?> modelClass) {
        if (modelClass == null) {
            return null;
        }

        // The default table name is the simple class name in underscore case, e.g. SysUser becomes
        // sys_user. A TableName annotation replaces it with its value.
        String operateTableName = CharSequenceUtil.toUnderlineCase(modelClass.getSimpleName());
        TableName tableNameAnnotation = modelClass.getAnnotation(TableName.class);
        if (tableNameAnnotation != null) {
            operateTableName = tableNameAnnotation.value();
        }
        // The description falls back to the table name unless BizLogTable gives a non-empty
        // operateTableDesc. Without BizLogTable, logTableName and hasLogicDelete keep the model's
        // defaults.
        String operateTableDesc = operateTableName;
        BizLogTableInfo operateLogModel = new BizLogTableInfo();
        BizLogTable sysOperateLog = modelClass.getAnnotation(BizLogTable.class);
        if (sysOperateLog != null) {
            operateLogModel.setLogTableName(sysOperateLog.logTableName());
            operateLogModel.setHasLogicDelete(sysOperateLog.hasLogicDelete());
            if (StringUtils.isNotEmpty(sysOperateLog.operateTableDesc())) {
                operateTableDesc = sysOperateLog.operateTableDesc();
            }
        }
        operateLogModel.setOperateTableName(operateTableName);
        operateLogModel.setOperateTableDesc(operateTableDesc);

        //获得表字段
        Map<String, BizLogFieldInfo> logFieldInfoList = new HashMap<>(16);
        //从动态表单中获取字段描述信息
        DynamicFormManager dynamicFormManager = ApplicationContextHelper.getBean(DynamicFormManager.class);
        // The form lookup uses the table name resolved so far, before any masterTablleName
        // override below. A null or empty column list leaves mapColumn null, so every description
        // falls back to the column name.
        List<FormColumn> listFormColumn = dynamicFormManager.selectFormColumnList(operateTableName);
        Map<String, String> mapColumn = null;
        if (null != listFormColumn && listFormColumn.size() > 0) {
            // Columns with a null description are dropped, and when a column name repeats, the
            // later description wins.
            mapColumn = listFormColumn.stream().filter(c -> c.getColumnDesc() != null).collect(Collectors.toMap(FormColumn::getColumnName, FormColumn::getColumnDesc, (key1, key2) -> key2));
        }

        //获取所有属性
        List<Field> declaredFields = ReflectionKit.getFieldList(modelClass);
        for (Field declaredField : declaredFields) {
            BizLogField annotation = declaredField.getAnnotation(BizLogField.class);
            //判断是否排除屏蔽该属性，直接剔除
            if (annotation != null && annotation.isExclude()) {
                continue;
            }
            BizLogFieldInfo logFieldInfo = new BizLogFieldInfo();
            // A field name such as orderNo becomes the column name order_no. That name is both the
            // form lookup key and the result map key.
            String dbColumnName = com.baomidou.mybatisplus.core.toolkit.StringUtils.camelToUnderline(declaredField.getName());
            //判断是否主表Id字段
            if (annotation != null && annotation.isMasterTableIdField()) {
                // If several fields are marked as master id, each overwrites the previous one, so
                // the last in field order is kept.
                operateLogModel.setMasterTableIdColumnName(dbColumnName);
                operateLogModel.setMasterTableIdField(declaredField);
                //如果设置了主表表名，则不从TableName中取值
                if (StringUtils.isNotEmpty(annotation.masterTablleName())) {
                    operateLogModel.setOperateTableName(annotation.masterTablleName());
                }
                logFieldInfo.setMasterTableIdField(true);
            }
            logFieldInfo.setLogField(declaredField);
            logFieldInfo.setColumnName(dbColumnName);
            String columnDesc = dbColumnName;
            if (null != mapColumn) {
                // A column missing from the form map keeps its own name as its description.
                columnDesc = mapColumn.get(dbColumnName) == null ? dbColumnName : mapColumn.get(dbColumnName);
            }
            // An annotated field always takes fieldDesc from its annotation, even where the form
            // map has a description. Only unannotated fields use the form description.
            logFieldInfo.setColumnDesc(annotation != null ? annotation.fieldDesc() : columnDesc);
            logFieldInfo.setParserParams(annotation != null ? annotation.parserParams() : "");
            logFieldInfo.setLogValueParser(annotation != null ? annotation.logValueParser() : "");
            // Unannotated fields get empty parser settings and every flag false.
            logFieldInfo.setIgnore(annotation != null ? annotation.isIgnore() : false);
            logFieldInfo.setAllowEmpty(annotation != null ? annotation.isAllowEmpty() : false);
            logFieldInfo.setDesSensitiveColumn(annotation != null ? annotation.isDesSensitiveColumn() : false);
            // Two fields mapping to the same column name leave only the later one in the map.
            logFieldInfoList.put(dbColumnName, logFieldInfo);
        }

        operateLogModel.setLogFieldInfoList(logFieldInfoList);

        return operateLogModel;
    }
}
