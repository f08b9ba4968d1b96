/*
 * Records business logs for rows written or deleted through DynamicFormDbRepository's
 * saveDynamicFormData and deleteDynamicFormData. It acts only when logging is enabled and the
 * form's class carries an enabled BizLogTable annotation. The table name in the first argument is
 * resolved to a FormTable by dynamicFormRedisRepository, its class is loaded by full name, and its
 * table properties may redirect reads to a contrast table keyed by a source id column. For updates
 * and deletes the old rows are read before the call, and for deletes the rows are read again after
 * it, so each log pairs old and new data; inserts log only the new data.
 */
package com.valsalin.framework.bizlog.aspect;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.dynamicform.dao.repository.DynamicFormRedisRepository;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.dynamicform.model.enums.OperateType;
import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.dao.repository.impl.StandardDataServiceImpl;
import com.valsalin.framework.bizlog.service.BizLogWrapperService;
import com.valsalin.framework.business.service.BaseDaoInitialService;
import com.valsalin.framework.model.anntation.BizLogTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 动态表操作自动记录日志的AOP切面
 *
 */
@Aspect
@Component
public class DynamicTableOperateMapperAspect {

    private static final Logger log = LoggerFactory.getLogger(DynamicTableOperateMapperAspect.class);
    private final StandardDataServiceImpl standardDataService;
    private final BizLogWrapperService bizLogWrapperService;
    private final BizLogProperties logProperties;
    private final BaseDaoInitialService baseDaoInitialService;
    private final DynamicFormRedisRepository dynamicFormRedisRepository;

    /**
     * Keys read from the form's table-properties JSON, also used as keys of the map
     * getContrastTable returns.
     */
    public static final String CONTRAST_TABLE = "contrastTable";
    public static final String SOURCEID_COLUMNNAME = "sourceIdColumnName";

    @Autowired
    public DynamicTableOperateMapperAspect(StandardDataServiceImpl standardDataService,
                                           BizLogWrapperService bizLogWrapperService, BizLogProperties logProperties, BaseDaoInitialService baseDaoInitialService, DynamicFormRedisRepository dynamicFormRedisRepository) {
        this.standardDataService = standardDataService;
        this.bizLogWrapperService = bizLogWrapperService;
        this.logProperties = logProperties;
        this.baseDaoInitialService = baseDaoInitialService;
        this.dynamicFormRedisRepository = dynamicFormRedisRepository;
    }

    /**
     * Both methods are expected to take (tableName, OperateType, data), as checked in
     * updateAddLog.
     */
    @Pointcut("execution(* com.valsalin.dynamicform.dao.repository.DynamicFormDbRepository.saveDynamicFormData(..))|| "
            + "execution(* com.valsalin.dynamicform.dao.repository.DynamicFormDbRepository.deleteDynamicFormData(..))")
    public void updateDynamicFormDataLogPointCut() {
    }

    @Around(value = "updateDynamicFormDataLogPointCut()")
    public Object updateAddLog(ProceedingJoinPoint joinPoint) throws Throwable {

        Object[] args = joinPoint.getArgs();
        // The third argument's type depends on operateType: a JSONObject for insert and update, a
        // List<Long> of ids for delete.
        if (logProperties.isEnabled() && args[0] instanceof String && args[1] instanceof OperateType) {

            String tableName = (String) args[0];
            OperateType operateType = (OperateType) args[1];
//          通过动态表名获取完整Bean名
            FormTable mainFormTable = dynamicFormRedisRepository.selectFormTable(tableName, null);
            // Without a class name there is no annotation to inspect, so the call runs unlogged.
            if (StringUtils.isBlank(mainFormTable.getFullClassName())) {
                return joinPoint.proceed();
            }

            Class formClass = null;
            try {
                // Any failure to load the class makes the call run unlogged.
                formClass = Class.forName(mainFormTable.getFullClassName());
            } catch (Exception e) {
//              类无法加载,跳过
                return joinPoint.proceed();
            }

            boolean isContrastTable = false;
            Map<String, String> contrastTableMap = getContrastTable(mainFormTable);
            String sourceIdColumnName = "";
            // For example properties {"contrastTable":"x_ref"} with no source column switch reads
            // to x_ref keyed by sku_id.
            if (StringUtils.isNotBlank(contrastTableMap.get(CONTRAST_TABLE))) {
                tableName = contrastTableMap.get(CONTRAST_TABLE);
                sourceIdColumnName = contrastTableMap.get(SOURCEID_COLUMNNAME);

                if (StringUtils.isBlank(sourceIdColumnName)) {
                    sourceIdColumnName = "sku_id";
                }
                isContrastTable = true;
            }


            if (formClass == null) {
                return joinPoint.proceed();
            }

            boolean isLogEnabled = false;
            // The raw Class type needs this cast to get the annotation.
            BizLogTable logTable = (BizLogTable) formClass.getAnnotation(BizLogTable.class);
            if (logTable != null) {
                isLogEnabled = logTable.isEnabled();
            }
            if (isLogEnabled) {

                Object obj = null;
                // Inserts run first and are logged afterwards with the data argument as the new
                // state.
                if (operateType == OperateType.INSERT) {
                    JSONObject dataObj = (JSONObject) args[2];
                    obj = joinPoint.proceed();
                    bizLogWrapperService.saveInsertBizLog(formClass, dataObj);
                } else if (operateType == OperateType.UPDATE || operateType == OperateType.DELETE) {
                    if (operateType == OperateType.UPDATE) {
                        JSONObject dataObj = (JSONObject) args[2];
                        JSONObject oldModel = null;
                        Long originalObjId = null;
                        if (isContrastTable) {
                            // The old row is looked up in the contrast table by the source id
                            // value found in the new data.
                            oldModel = standardDataService.selectBySpecifyColumn(tableName, sourceIdColumnName, dataObj.getLong(sourceIdColumnName));
                        } else {
                            originalObjId = dataObj.getLong("id");
                            oldModel = standardDataService.selectDataById(tableName, originalObjId);
                        }

                        // With no old row to compare against, the update runs without a log.
                        if (oldModel == null) {
                            if (log.isErrorEnabled()) {
                                log.error("SystemOperateLogAspect.updateAddLog.error.Data.NotExist.TableName={},ID={}", tableName, originalObjId);
                            }
                            return joinPoint.proceed();
                        }
                        obj = joinPoint.proceed();
//                        参照表以sourceIdColumnName的值作为日志数据id
                        if (isContrastTable) {
                            // dataObj is the caller's argument object, so the changed id is also
                            // visible to the caller after return.
                            dataObj.put("id", dataObj.getLong(sourceIdColumnName));
                        }

                        bizLogWrapperService.saveBizLog(formClass, dataObj, oldModel);
                    } else if (operateType == OperateType.DELETE) {
                        List<Long> ids = (List<Long>) args[2];
                        // With null ids the delete runs without a log.
                        if (ids == null) {
                            obj = joinPoint.proceed();
                        } else {
                            Map<Long, JSONObject> oldModelMap = new HashMap<>();
                            // Old rows are read one by one before the delete, keyed by id; a
                            // repeated id keeps one map entry.
                            for (Long id : ids) {
                                JSONObject oldModel = standardDataService.selectDataById(tableName, id);
                                oldModelMap.put(id, oldModel);
                            }
                            obj = joinPoint.proceed();
                            for (Long id : ids) {
                                // Whatever the table returns for the id after the delete is passed
                                // as the new data.
                                JSONObject newModel = standardDataService.selectDataById(tableName, id);
                                bizLogWrapperService.saveBizLog(formClass, newModel, oldModelMap.get(id));
                            }
                        }
                    }
                }
                return obj;
            }

            return joinPoint.proceed();
        }
        return joinPoint.proceed();
    }

    /**
     * Parses tableProperties; if the parsed config is empty the map stays empty, so callers get
     * null for both keys.
     */
    public Map<String, String> getContrastTable(FormTable formTable) {
        JSONObject configJson = JSON.parseObject(formTable.getTableProperties());
        Map<String, String> resultMap = new HashMap<>();

        if (CollUtil.isNotEmpty(configJson)) {
            String contrastTableName = configJson.getString(CONTRAST_TABLE);
            String sourceIdColumn = configJson.getString(SOURCEID_COLUMNNAME);
            resultMap.put(CONTRAST_TABLE, contrastTableName);
            resultMap.put(SOURCEID_COLUMNNAME, sourceIdColumn);
        }
        return resultMap;
    }
}
