/*
 * Wraps each method annotated with LogAnnotation, turns the call into one or more BusinessLog
 * records and publishes them as a BusinessLogEvent through the application context. Before the
 * target runs, the annotation's id and beforeData templates go through the inherited
 * processTemplate, and the call arguments are serialized into the base log's params. After the
 * target returns, afterData is evaluated and recordLogInfo copies the base log once per business
 * id and once per InnerLog held in LogRecordContext. Errors while building logs are only logged,
 * so the target still runs; if the target throws, FAILED records are built and the exception is
 * rethrown.
 */
package com.valsalin.framework.bizlog.aspect;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.api.model.ApiResponse;
import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.bizlog.annotation.LogAnnotation;
import com.valsalin.framework.bizlog.context.LogRecordContext;
import com.valsalin.framework.bizlog.entity.BusinessLog;
import com.valsalin.framework.bizlog.entity.InnerLog;
import com.valsalin.framework.bizlog.enums.LogResultEnum;
import com.valsalin.framework.bizlog.event.BusinessLogEvent;
import com.valsalin.framework.bizlog.parser.LogRecordValueParser;
import com.valsalin.framework.bizlog.util.BusinessLogUtils;
import com.valsalin.framework.util.ApplicationContextHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.ExtendedServletRequestDataBinder;

/**
 * 业务日志AOP
 */
@Aspect
@Component
public class BusinessLogAspect extends LogRecordValueParser {

    private static final Logger log = LoggerFactory.getLogger(BusinessLogAspect.class);

    /**
     * 封装日志实体
     */
    @Autowired
    private BusinessLogUtils businessLogUtils;

    @Autowired
    private GateWayWebAuthService gateWayWebAuthService;

    /**
     * Lombok's SneakyThrows lets the Throwable from proceed and the NoSuchMethodException from
     * getMethod propagate without a throws clause.
     */
    @SneakyThrows
    @Around(value = "@annotation(logAnnotation)")
    public Object around(ProceedingJoinPoint point, LogAnnotation logAnnotation) {
        Object result = null;

        // Taken before template evaluation, so the duration set in the finally block also covers
        // both evaluation phases, not only the target call.
        Long startTime = System.currentTimeMillis();

        // Filled in processAfter, or in the catch when the target method throws; the event below is
        // published whatever this list holds.
        List<BusinessLog> businessLogList = new ArrayList<>();
        // Holds the id and beforeData templates here; processAfter clears this same list and
        // refills it with afterData only.
        List<String> spElTemplates = new ArrayList<>();

        // Never reassigned in this method, so both evaluation phases pass the same value.
        String errorMsg = "";

        // Stays null if getSysLog throws, and then the catch below builds no failure records.
        BusinessLog businessLog = null;
        // Resolved outside the try, so if the method cannot be found the advice fails before the
        // target runs.
        Method method = getMethod(point, point.getSignature());
        // Starts empty, so if the before phase fails, the failure path still yields one record
        // with a blank id.
        List<String> idList = new ArrayList<>();
        String bizType = "";
        String afterDataElt = "";
        String beforeData = "";
        try {
            // Base record whose request fields getBusinessLog copies into every per-id record.
            businessLog = businessLogUtils.getSysLog();
            setBusinessLogParam(point, businessLog);
            String logValue = logAnnotation.value();
            bizType = logAnnotation.bizType();
            String idElt = logAnnotation.id();

            String beforeDataElt = logAnnotation.beforeData();
            afterDataElt = logAnnotation.afterData();
            businessLog.setTitle(logValue);
            businessLog.setBizType(bizType);
            spElTemplates.add(idElt);
            spElTemplates.add(beforeDataElt);

            // result is still null at this point, so templates evaluated before the call cannot
            // read the return value.
            Map<String, String> beforeExecuteExpressionValues =
                    processTemplate(spElTemplates, result, point.getTarget().getClass(), method, point.getArgs(), errorMsg);

            // Results are keyed by the template string itself, so identical id and beforeData
            // templates share one entry.
            String businessIds = beforeExecuteExpressionValues.get(idElt);
            beforeData = beforeExecuteExpressionValues.get(beforeDataElt);

            // For example "12,,15," splits to ["12","","15"] and the filter keeps ["12","15"].
            String[] idArray = businessIds.split(",");
            idList = Arrays.asList(idArray).stream().filter(businessId -> !businessId.isEmpty()).collect(Collectors.toList());

            // The base log keeps the whole comma-separated string; the per-id copies each get a
            // single id.
            businessLog.setBusinessId(businessIds);

        } catch (Exception e) {
            // The context is reset and the target is still invoked below, without per-id data.
            LogRecordContext.clear();
            log.error("BusinessLogAspect.around.ERROR", e);
        }

        try {
            result = point.proceed();
            // processAfter catches its own exceptions, so only exceptions from the target reach
            // the catch below.
            processAfter(point, logAnnotation, result, businessLogList, spElTemplates, errorMsg, businessLog, method, idList, bizType, afterDataElt,
                    beforeData);
            return result;
        } catch (Exception e) {
            // Builds failure records only when none were collected, with afterData null; for ids
            // ["12","15"] this gives two records, and for an empty idList one record with a blank
            // id.
            if (businessLogList.isEmpty() && businessLog != null) {
                for (String id : idList.isEmpty() ? List.of("") : idList) {
                    businessLogList.add(getBusinessLog(businessLog, id, bizType, beforeData, null, new Date()));
                }
            }
            // Each collected record is marked FAILED and carries the exception message.
            for (BusinessLog businessLogBean : businessLogList) {
                businessLogBean.setOperateResult(LogResultEnum.FAILED.getResult());
                businessLogBean.setException(e.getMessage());
            }
            // Rethrown so the caller sees the original exception; the finally block still
            // publishes the list.
            throw e;
        } finally {

            Long endTime = System.currentTimeMillis();
            Long duration = endTime - startTime;

            // Overwrites the time copied from the base log with this call's total duration.
            for (BusinessLog businessLogBean : businessLogList) {
                businessLogBean.setTime(duration);
            }

            ApplicationContextHelper.getApplicationContext().publishEvent(new BusinessLogEvent(businessLogList));
            // The guard avoids serializing the list to JSON when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("publish log event businessLogList={}", JSON.toJSONString(businessLogList));
            }
            // Cleared so InnerLog entries gathered during this call are not read by a later call.
            LogRecordContext.clear();
        }
    }

    /**
     * OSS关键操作日志操作,切面方法结束之后;
     */
    private void processAfter(ProceedingJoinPoint point, LogAnnotation logAnnotation, Object result,
                              List<BusinessLog> businessLogList, List<String> spElTemplates,
                              String errorMsg, BusinessLog businessLog, Method method, List<String> idList, String bizType,
                              String afterDataElt, String beforeData) {
        try {

            // Reuses the list owned by around, so its earlier id and beforeData entries are
            // dropped here.
            spElTemplates.clear();
            spElTemplates.add(logAnnotation.afterData());
            // result now holds the return value, so the afterData expression can read it.
            Map<String, String> afterExecuteExpressionValues = processTemplate(spElTemplates, result, point.getTarget().getClass(),
                    method, point.getArgs(), errorMsg);
            // afterDataElt is the same string as logAnnotation.afterData(), so it matches the
            // template key.
            String afterData = afterExecuteExpressionValues.get(afterDataElt);
            recordLogInfo(result, businessLog, idList, businessLogList, bizType, beforeData, afterData);
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a logging error does not replace the
            // target's result.
            log.error("", e);
        }
    }

    /**
     * OSS记录操作日志
     *
     * @param result       请求返回结果
     * @param logVo        日志实体
     * @param paramIdList  请求涉及到的单据编号集合
     * @param businessLogList 日志实体集合
     * @param bizType      业务操作类型
     * @param beforeData   业务操作之前数据
     * @param afterData    业务操作结束后数据
     */
    private void recordLogInfo(Object result, BusinessLog logVo, List<String> paramIdList, List<BusinessLog> businessLogList,
                               String bizType, String beforeData, String afterData) {

//      单据多个的基础数据参照可能是一个对象,该类单据对应get集合方法,数据要拆分
        if (!CollUtil.isEmpty(paramIdList)) {
            // One record per id; with ids ["12","15"] and beforeData {"12":{...},"15":{...}} each
            // record gets only its own slice through getJsonData.
            for (String id : paramIdList) {
                BusinessLog resultLog = getBusinessLog(logVo, id, bizType, beforeData, afterData, new Date());
                // When result is null, as for a void method or a null return, OperateResult is
                // left unset.
                if (result != null) {
                    if (result instanceof ApiResponse) {
                        if (((ApiResponse) result).isSuccess()) {
                            //操作成功
                            resultLog.setOperateResult(LogResultEnum.SUCCESS.getResult());
                        } else {
                            //apiResponse.ok=false
                            resultLog.setOperateResult(LogResultEnum.FAILED.getResult());
                        }
                    } else {
                        //非ApiResponse作为返回值默认为操作成功
                        resultLog.setOperateResult(LogResultEnum.SUCCESS.getResult());
                    }
                }

                // Added whether or not OperateResult was set.
                businessLogList.add(resultLog);
            }
        } else if (result instanceof ApiResponse && StringUtils.isNotBlank(bizType)) {
//          单据返回结果是ApiResponse且请求带有bizType,则说明要记内部日志
            BusinessLog resultLog = getBusinessLog(logVo, "", bizType, beforeData, afterData, new Date());
            // The blank id makes getJsonData return the full before and after strings;
            // OperateResult is left unset on this branch.
            businessLogList.add(resultLog);
        }

        // InnerLog entries put into the context during the target call, each turned into its own
        // record marked SUCCESS.
        List<InnerLog> innerLogList = LogRecordContext.getInnerLogList();
        if (CollUtil.isNotEmpty(innerLogList)) {
            for (InnerLog innerLog : innerLogList) {

                // Request fields come from logVo, but the id, type, data and create time come from
                // the inner log.
                BusinessLog resultLog = getBusinessLog(logVo,
                        innerLog.getId().toString(),
                        innerLog.getType(),
                        innerLog.getBeforeData(),
                        innerLog.getAfterData(),
                        innerLog.getCreateTime());
//                静默执行处理,已手动记录时间,覆盖掉logVo原来的时间
                resultLog.setTitle(innerLog.getTitle());
                resultLog.setCreateUserId(innerLog.getCreateUserId());
                resultLog.setCreateUserName(innerLog.getCreateUserName());
                resultLog.setUpdateTime(innerLog.getUpdateTime());
                resultLog.setUpdateUserId(innerLog.getUpdateUserId());
                resultLog.setUpdateUserName(innerLog.getUpdateUserName());
                resultLog.setOperateResult(LogResultEnum.SUCCESS.getResult());
                // The owner is taken to be the inner log's creator.
                resultLog.setOwnerUserId(innerLog.getCreateUserId());
                resultLog.setOwnerUserName(innerLog.getCreateUserName());

                resultLog.setSysDepartId(innerLog.getSysDepartId());

                businessLogList.add(resultLog);
            }
        }

    }

    /**
     * 封装log对象
     *
     * @param sourceLog  业务模块日志对象
     * @param id         日志对应的单据编号
     * @param bizType    业务类型
     * @param beforeData 操作之前数据
     * @param afterData  操作结束数据
     * @param createTime 日志创建时间
     */
    private BusinessLog getBusinessLog(BusinessLog sourceLog, String id, String bizType, String beforeData, String afterData,
                                       Date createTime) {
        // A new record is built for each call, so the same base log can be copied for every id.
        BusinessLog resultLog = new BusinessLog();
        resultLog.setBusinessId(id);

        resultLog.setTitle(sourceLog.getTitle());
        resultLog.setRemoteAddr(sourceLog.getRemoteAddr());
        resultLog.setUserAgent(sourceLog.getUserAgent());
        resultLog.setRequestUri(sourceLog.getRequestUri());
        resultLog.setParams(sourceLog.getParams());
        // This time is overwritten with the measured duration in around's finally block.
        resultLog.setTime(sourceLog.getTime());

        // Cuts out the slice for this id from the before and after JSON; see getJsonData.
        String executeBefore = getJsonData(id, beforeData);
        String executeAfter = getJsonData(id, afterData);

        resultLog.setBizType(bizType);
        resultLog.setBeforeData(executeBefore);
        resultLog.setAfterData(executeAfter);

        resultLog.setCreateTime(createTime);
        return resultLog;
    }

    /**
     * 通过id获取json对象,json对象为多个计算业务对象
     *
     * @param id   计算对象id
     * @param data data数据
     */
    private String getJsonData(String id, String data) {
        // With a blank id, any non-blank data is returned whole.
        if (StringUtils.isBlank(id) && StringUtils.isNotBlank(data)) {
            return data;
        }
        // Data that is not a JSON object returns unchanged through the parse-error catch.
        if (!StringUtils.isBlank(data) && !StringUtils.isBlank(id)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = JSON.parseObject(data);
            } catch (JSONException je) {
                return data;
            }
            Object obj = jsonObject.get(id);
            // For data {"12":{"name":"a"}} and id "12" the result is {"name":"a"}; a string value
            // holding a JSON object is parsed too, while numbers, arrays or a missing key fall
            // through.
            if (obj instanceof JSONObject || obj instanceof String && JSON.isValidObject((String) obj)) {
                return jsonObject.getJSONObject(id).toJSONString();
            }
        }
        // Reached when data is blank or the id does not map to an object.
        return "";
    }

    /**
     * Serializes the call arguments by parameter name into the log's params; on an exception it
     * stores whatever bodyParam held at that point.
     */
    private void setBusinessLogParam(ProceedingJoinPoint joinPoint, BusinessLog businessLog) {
        String bodyParam = "";
        try {
            Object[] objs = joinPoint.getArgs();
            // Parameter names are aligned by index with the argument array.
            String[] argNames = ((MethodSignature) joinPoint.getSignature()).getParameterNames();
            Map<String, Object> paramMap = new HashMap<>();
            for (int i = 0; i < objs.length; i++) {
//                跳过数据绑定器、http响应对象和输入流
                if (objs[i] instanceof ExtendedServletRequestDataBinder || objs[i] instanceof HttpServletResponse
                        || objs[i] instanceof InputStream) {
                    continue;
                }
                paramMap.put(argNames[i], objs[i]);
            }
            if (paramMap.size() > 0) {
                bodyParam = JSON.toJSONString(paramMap);
                // The text before the first colon, e.g. {"userDto":{"a":1}} gives {"userDto" (10
                // characters).
                String dtoPrefix = bodyParam.substring(0, bodyParam.indexOf(":"));
                // Only a single argument whose name contains "dto", "DTO" or "Dto" is unwrapped.
                if (paramMap.size() == 1 && ((StringUtils.isNotEmpty(dtoPrefix) && dtoPrefix.contains("dto")) || dtoPrefix.contains("DTO")
                        || dtoPrefix.contains("Dto"))) {
                    // Continuing the example, substring(11, 18) of the 19-character string yields
                    // {"a":1}, dropping the name and the outer brace.
                    bodyParam = bodyParam.substring(dtoPrefix.length() + 1, bodyParam.lastIndexOf("}"));
                }
            }
        } catch (Exception e) {
            log.error("AOP getParam:", e);
        }
        businessLog.setParams(bodyParam);

    }

    /**
     * @param param   必须是标准的json
     * @param keyName 可以直接参数的字段名,如name；若为嵌套字段,用"."链接,如:shipInfo.address
     */
    public static String getJsonBusinessId(String param, String keyName) {
        JSONObject jsonObject = JSON.parseObject(param);
        String jsonKey = "";
        // "shipInfo.address" splits into the path "shipInfo" and the leaf "address"; "a.b.c" walks
        // a, then b, then reads c.
        if (keyName.contains(".")) {
            jsonKey = keyName.substring(0, keyName.lastIndexOf("."));
            keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
            List<String> jsonKeyList = Arrays.asList(jsonKey.split("\\."));
            Iterator<String> jsonKeyItera = jsonKeyList.iterator();
            JSONObject lastParamObj = jsonObject;
            while (jsonKeyItera.hasNext()) {
                jsonKey = jsonKeyItera.next();
                // Each path segment descends one nested object.
                lastParamObj = lastParamObj.getJSONObject(jsonKey);
            }
            return getJSONId(lastParamObj, keyName);
        } else {
            return getJSONId(jsonObject, keyName);
        }
    }

    public static String getJSONId(JSONObject jsonParam, String keyName) {
        // A key ending in "s" is read as an array and joined without brackets: [1,2] gives "1,2",
        // while ["a","b"] keeps its quotes as "a","b".
        if (keyName.endsWith("s")) {
            JSONArray paramArray = jsonParam.getJSONArray(keyName);
            return paramArray.toString().replace("[", "").replace("]", "");
        }
        return jsonParam.getString(keyName);
    }

    public Method getMethod(ProceedingJoinPoint joinPoint, Signature signature) throws NoSuchMethodException {
        MethodSignature msig = (MethodSignature) signature;
        Object target = joinPoint.getTarget();
        // Looks the method up on the target's class, and Class.getMethod finds only public
        // methods.
        return target.getClass().getMethod(msig.getName(), msig.getParameterTypes());
    }

}
