/*
 * Wraps the MyBatis-Plus IService methods saveBatch, saveOrUpdateBatch and updateBatchById to
 * collect data for a batch operation log. Logging applies when it is switched on, the first
 * argument is a List holding BaseDo entries, and the first entry's class carries an enabled
 * @BizLogTable. In that case it reads the current rows for the entries' ids, splits the entries
 * into an update list and an insert list, runs the batch call, and publishes a
 * BatchOperateLogEvent. In every other case the call simply proceeds. The proceeded and succeeded
 * flags stop a failure in the logging steps from running the batch call twice or hiding the call's
 * own exception.
 */
package com.valsalin.framework.bizlog.aspect;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.dao.repository.impl.StandardDataServiceImpl;
import com.valsalin.framework.bizlog.event.BatchOperateLogEvent;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.BizLogTable;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 批量增加记录日志
 */
@Aspect
@Component
public class BatchOperateLogAspect {
    private static final Logger log = LoggerFactory.getLogger(BatchOperateLogAspect.class);
    private StandardDataServiceImpl standardDataService;
    private BizLogProperties logProperties;
    private GateWayWebAuthService gateWayWebAuthService;

    @Autowired
    public BatchOperateLogAspect(StandardDataServiceImpl standardDataService
            , BizLogProperties logProperties
            , GateWayWebAuthService gateWayWebAuthService) {
        this.standardDataService = standardDataService;
        this.logProperties = logProperties;
        this.gateWayWebAuthService = gateWayWebAuthService;
    }

    @Pointcut("execution(* com.baomidou.mybatisplus.extension.service.IService.saveOrUpdateBatch(..)) ||" +
            " execution(* com.baomidou.mybatisplus.extension.service.IService.updateBatchById(..))" +
            "|| execution(* com.baomidou.mybatisplus.extension.service.IService.saveBatch(..))"
    )
    public void batchLogPointCut() {
    }

    @Around("batchLogPointCut()")
    public Object batchAddLog(ProceedingJoinPoint joinPoint) throws Throwable {
        // proceeded is set just before the batch call runs and succeeded just after it returns;
        // the catch block uses them to tell a logging failure from a failure of the call itself.
        boolean proceeded = false;
        boolean succeeded = false;
        Object obj = null;
        try {
            Object[] args = joinPoint.getArgs();
            // Only a List first argument is inspected; other collection types, and calls with
            // logging off, fall through to the plain proceed at the end.
            if (logProperties.isEnabled() && args[0] instanceof List) {
                //判断当前数据是否存在@BizLogTable注解
                List<?> objects = (List<?>) args[0];
                // An empty list has nothing to log, so the call runs directly.
                if (CollUtil.isEmpty(objects)) {
                    proceeded = true;
                    return joinPoint.proceed();
                }
                List<BaseDo> baseDataList = new ArrayList<>();
                for (Object object : objects) {
                    if (object instanceof BaseDo) {
                        BaseDo baseModel = (BaseDo) object;
                        baseDataList.add(baseModel);
                    }
                }
                if (CollUtil.isEmpty(baseDataList)) {
                    proceeded = true;
                    return joinPoint.proceed();
                }
                // Only the first entry's class decides whether logging is on and which table to
                // read, so the list is treated as holding a single entity type.
                BaseDo baseModel = baseDataList.get(0);
                boolean isLogEnabled = false;
                BizLogTable logTable = baseModel.getClass().getAnnotation(BizLogTable.class);
                if (logTable != null) {
                    isLogEnabled = logTable.isEnabled();
                }
                if (isLogEnabled) {
                    TableName tableAnnotation = baseModel.getClass().getAnnotation(TableName.class);
                    // Without @TableName the table name is the snake case of the class name, e.g.
                    // OrderItem gives order_item.
                    String tableName = CharSequenceUtil.toUnderlineCase(baseModel.getClass().getSimpleName());
                    if (tableAnnotation != null) {
                        tableName = tableAnnotation.value();
                    }
                    // Unsaved entries may have null ids; these never match a stored row and so end
                    // up in the insert list.
                    List<Long> originalObjIds = baseDataList.stream().map(BaseDo::getId).collect(Collectors.toList());
                    //获取原始数据
                    List<JSONObject> originalDbDataList = standardDataService.selectDataByIds(tableName, originalObjIds);
                    //已存在数据id列表
                    List<Long> existsDataIdList = new ArrayList<>();
                    //遍历操作前原始数据
                    for (JSONObject oldModel : originalDbDataList) {
                        Long oldId = oldModel.getLong("id");
                        if (ObjectUtil.isNotNull(oldId)) {
                            existsDataIdList.add(oldId);
                        }
                    }
                    /**更新数据列表*/
                    List<BaseDo> updateModelList = new ArrayList<>();
                    /**新增数据列表*/
                    List<BaseDo> insertModelList = new ArrayList<>();
                    //如果已存在数据非空，存放到更新数据列表
                    if (CollUtil.isNotEmpty(existsDataIdList)) {
                        // An entry goes to the update list when its id matches a row read above,
                        // and to the insert list otherwise; e.g. ids [1,2,3] with stored rows 1
                        // and 3 give updates [1,3] and inserts [2].
                        updateModelList = baseDataList.stream().filter(baseData -> existsDataIdList.contains(baseData.getId())).collect(Collectors.toList());
                        insertModelList = baseDataList.stream().filter(baseData -> !existsDataIdList.contains(baseData.getId())).collect(Collectors.toList());
                    } else {
                        insertModelList = baseDataList;
                    }
                    // Set before proceeding so that an exception from the batch call itself is
                    // rethrown below instead of the call being run again.
                    proceeded = true;
                    obj = joinPoint.proceed();
                    succeeded = true;
                    //拼接上下文
                    Map<String, Object> map = new HashMap<>();
                    map.put("originalDbDataList", originalDbDataList);
                    map.put("updatedDataList", updateModelList);
                    map.put("insertDataList", insertModelList);
                    //拦截当前方法之后的处理
                    ApplicationContextHelper.getApplicationContext().publishEvent(new BatchOperateLogEvent(map));
                    return obj;
                }
            }
        } catch (Exception e) {
            // An exception raised before the batch call runs is logged; the
            // call then runs below without a log.
            log.error("批量操作日志记录异常", e);
            // Once the call has run, its own failure is rethrown, while a later failure such as in
            // publishing the event still returns the call's result.
            if (proceeded) {
                if (!succeeded) {
                    throw e;
                }
                return obj;
            }
        }
        // Reached when no logging applies or when an exception occurred before the batch call ran,
        // so the call runs here without a log.
        return joinPoint.proceed();

    }
}
