/*
 * Turns before-and-after snapshots of persisted entities into business operation log rows and
 * hands them to the log repository. The public save methods first serialize the entity to
 * snake_case JSON and decrypt fields marked with EnDecryptField. Next, the parse methods look up
 * cached table metadata from BizLogTableInfoCacheManager to decide which columns are logged. For
 * updates and inserts, compareFieldValue then renders both values through a named value parser and
 * keeps only the changed fields, and buildBusinessOperateLog stamps each row with an id, the
 * operator, the operation type and formatted values. Delete and DTO paths build one row per id or
 * per call without comparing fields. Most save entry points catch any exception and only log it,
 * so a logging failure does not reach the business caller.
 */
package com.valsalin.framework.bizlog.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.baomidou.mybatisplus.annotation.TableName;
import com.valsalin.dynamicform.model.dto.FormTable;
import com.valsalin.dynamicform.service.DynamicFormManager;
import com.valsalin.framework.bizlog.config.BizLogProperties;
import com.valsalin.framework.bizlog.dao.repository.impl.BizLogDbRepositoryServiceImpl;
import com.valsalin.framework.bizlog.dao.repository.impl.StandardDataServiceImpl;
import com.valsalin.framework.bizlog.dto.OperateLogDto;
import com.valsalin.framework.bizlog.entity.BizLogInfo;
import com.valsalin.framework.bizlog.enums.LogOperateType;
import com.valsalin.framework.bizlog.model.BizLogExtraContextInfo;
import com.valsalin.framework.bizlog.model.BizLogFieldInfo;
import com.valsalin.framework.bizlog.model.BizLogTableInfo;
import com.valsalin.framework.bizlog.spi.generator.IBizLogIdGenerator;
import com.valsalin.framework.bizlog.spi.parser.IBizLogFieldValueParser;
import com.valsalin.framework.business.model.BizOperatorInfo;
import com.valsalin.framework.business.service.BaseDaoInitialService;
import com.valsalin.framework.business.service.BizOperatorService;
import com.valsalin.framework.model.BaseDo;
import com.valsalin.framework.model.anntation.EnDecryptField;
import com.valsalin.framework.security.encrypt.config.EncryptConfig;
import com.valsalin.framework.util.AesUtil;
import com.valsalin.framework.util.ApplicationContextHelper;
import com.valsalin.framework.util.StringUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * log 包装服务，提供方便的调用方式
 */
@Component
public class BizLogWrapperService {

    private static final Logger log = LoggerFactory.getLogger(BizLogWrapperService.class);
    /**
     * Persists a list of BizLogInfo rows into the log table named by the caller; every save path
     * ends here.
     */
    private final BizLogDbRepositoryServiceImpl operateLogService;
    /**
     * Resolves IBizLogFieldValueParser beans by name: compareFieldValue asks for a field's own
     * parser name, "DateTimeLogValueParser" or "Default".
     */
    private final BizLogFieldValueParserBeanManager logFieldParserManager;
    private final BizLogProperties logProperties;
    /**
     * Resolves the id generator named in BizLogProperties; each log row gets an id generated for
     * its log table name.
     */
    private final BizLogIdGeneratorBeanManager logIdGeneratorBeanManager;
    /**
     * Fills the system audit columns of a log row whenever the insert path cannot copy creator
     * data from the business entity.
     */
    private final BaseDaoInitialService baseDaoInitialService;
    /**
     * Supplies the current operator (user id, full name, remote address) that is stamped onto log
     * rows.
     */
    private final BizOperatorService bizOperatorService;

    /**
     * Field-injected, unlike the constructor dependencies; only the delete path uses it, to load a
     * detail row and read its master id.
     */
    @Autowired
    public StandardDataServiceImpl standardDataService;

    @Autowired
    private DynamicFormManager dynamicFormManager;

    @Autowired
    public BizLogWrapperService(BizLogDbRepositoryServiceImpl operateLogService,
                                BizLogIdGeneratorBeanManager logIdGeneratorBeanManager,
                                BaseDaoInitialService baseDaoInitialService,
                                BizOperatorService bizOperatorService,
                                BizLogFieldValueParserBeanManager logFieldParserManager,
                                BizLogProperties logProperties) {
        this.operateLogService = operateLogService;
        this.logIdGeneratorBeanManager = logIdGeneratorBeanManager;
        this.baseDaoInitialService = baseDaoInitialService;
        this.bizOperatorService = bizOperatorService;
        this.logFieldParserManager = logFieldParserManager;
        this.logProperties = logProperties;
    }

    /**
     * 根据表结构，获取要保存的操作日志对象列表
     *
     * @param operateObject 对象类型
     * @param oldModel      变更前的记录值
     * @param newModel      变更后的记录值
     * @return 日志解析结果
     */
    private ParseBizLogResult parseOperateLogList(Class<?> operateObject, JSONObject oldModel, JSONObject newModel, boolean isInsert) {

        // Starts with a null table name and null list; it is returned unchanged when the class has
        // no log metadata, and callers then substitute the default log table name.
        ParseBizLogResult parseBizLogResult = new ParseBizLogResult();
        List<BizLogInfo> bizLogInfoList = new ArrayList<>();
        //变更后的记录，用于获取创建信息，和更新信息
        BaseDo newBaseModel = JSONObject.toJavaObject(newModel, BaseDo.class);
        // Stays null when the entity has no non-blank @TableName, in which case
        // buildBusinessOperateLog writes the plain column description.
        FormTable realHandleFormTable = null;

        TableName tableName = operateObject.getAnnotation(TableName.class);
        if (tableName != null && StringUtils.isNotBlank(tableName.value())) {
            //只解析真实存在的表
            realHandleFormTable = dynamicFormManager.selectFormTableFromRedis(tableName.value());
        }
        // A null result means the class is not set up for business logging, so no rows are
        // produced at all.
        BizLogTableInfo operateLogModel = BizLogTableInfoCacheManager.getBizLogTableInfo(operateObject);
        if (operateLogModel == null) {
            return parseBizLogResult;
        }
        //表名称
        String operateTableName = operateLogModel.getOperateTableName();
        //操作记录的id
        Long operateDataId;
        // For a detail table, every row is filed under the master record's id, read from the
        // master-id column, so changes to all lines of one document share the master's
        // operateDataId. Otherwise the row's own "id" is used. A missing key gives null, which
        // buildBusinessOperateLog stores as 0.
        if (operateLogModel.getMasterTableIdField() != null) {
            //存在明细表的情况下，主表id值
            operateDataId = newModel.getLong(operateLogModel.getMasterTableIdColumnName());
        } else {
            //主表id值
            operateDataId = newModel.getLong("id");
        }

        //默认逻辑删除状态为否
        boolean isLogicDeleteUpdate = false;
        //该表是否走逻辑删除
        if (operateLogModel.isHasLogicDelete()) {
            //逻辑删除字段名称
            String logicDeleteFieldName = "is_delete";
            //变更后值
            String afterIsDeleteFieldValue = newModel.getString(logicDeleteFieldName);
            //变更前值
            String beforeIsDeleteFieldValue = oldModel.getString(logicDeleteFieldName);
            // Values are compared as strings, so both Boolean true ("true") and integer 1 ("1")
            // count as deleted. For example, before "0" and after "1" marks a logical delete,
            // while before "1" and after "1" does not. On insert, oldModel is empty, so the before
            // value is null.
            if ((StringUtils.equals(afterIsDeleteFieldValue, "1") ||
                    StringUtils.equals(afterIsDeleteFieldValue, "true"))
                    && !StringUtils.equals(afterIsDeleteFieldValue, beforeIsDeleteFieldValue)) {
                //当逻辑删除字段的值变为1或true且与变更前不同,则标记本次为逻辑删除
                isLogicDeleteUpdate = true;
            }
        }
        //日志表名称
        String bizLogTableName = operateLogModel.getLogTableName();
        //操作表描述
        String operateTableDesc = operateLogModel.getOperateTableDesc();
        // Same fallback as the public save methods, so the returned result always carries a usable
        // table name once metadata exists.
        if (StringUtils.isEmpty(bizLogTableName)) {
            //@BizLogTable注解没有设置日志表名称，采用默认的日志表
            bizLogTableName = "sys_business_operate_log";
        }
        // Only keys present in newModel are visited, so a column that exists in oldModel alone is
        // never compared. Keys are snake_case because callers serialize with SnakeCase, which
        // matches the keys of the metadata field map.
        for (Map.Entry<String, Object> entry : newModel.entrySet()) {
            //获取字段名称
            String fieldName = entry.getKey();
            //查询需要记录的日志字段信息
            BizLogFieldInfo logFieldInfo = operateLogModel.getLogFieldInfoList().getOrDefault(fieldName, null);
            if (logFieldInfo == null) {
                //未找到字段信息，跳过，不保存操作日志
                continue;
            }
            //查询到更新后的值
            Object afterUpdateObj = entry.getValue();
            //查询更新前的值
            Object beforeUpdateObj = oldModel.get(fieldName);
            // For the is_delete column, a before value of Boolean true paired with true or Integer
            // 1, or Boolean false paired with false or Integer 0, is skipped. A
            // Boolean-versus-Integer difference in representation alone therefore never yields a
            // row.
            if(logFieldInfo.getColumnName().equalsIgnoreCase("is_delete")){
                //当字段为逻辑删除时，比较beforeUpdateObj 和afterUpdateObj的值是否一致
                if(Boolean.TRUE.equals(beforeUpdateObj)){
                    //当beforeUpdateObj为true时，afterUpdateObj为true则不记录日志
                    if(Boolean.TRUE.equals(afterUpdateObj) || Objects.equals(TRUE,afterUpdateObj)){
                        continue;
                    }
                }else if(Boolean.FALSE.equals(beforeUpdateObj)){
                    //当beforeUpdateObj为false时，afterUpdateObj为false则不记录日志
                    if(Boolean.FALSE.equals(afterUpdateObj) || Objects.equals(FALSE,afterUpdateObj)){
                        continue;
                    }
                }
            }

            //对比字段值
            CompareFieldValueResult compareFieldValueResult = compareFieldValue(beforeUpdateObj, afterUpdateObj, logFieldInfo);
            // A row needs both a rendered change and a field that is not marked ignore; the
            // comparison runs first because its result is needed for the row.
            if (!compareFieldValueResult.isChanged() || logFieldInfo.isIgnore()) {
                //忽略的字段，跳过该字段不记录变更日志,逻辑字段没有变化，也不记录日志
                continue;
            }
            //判断该字段的变更类型
            LogOperateType logOperateType = isInsert ? parseInsertLogOperateType(operateLogModel) : parseUpdateLogOperateType(operateLogModel, isLogicDeleteUpdate);
            // On item insert or update, the master-id column already serves as operateDataId, so
            // logging it as a changed field would only repeat that value.
            if ((logOperateType == LogOperateType.ITEM_TABLE_INSERT || logOperateType == LogOperateType.ITEM_TABLE_UPDATE) && logFieldInfo.isMasterTableIdField()) {
                //明细表中的主表id字段，如果是新增或者明细表更新操作，那么此字段可以忽略不记录日志
                continue;
            }

            // For an item update, the detail row id is appended without a separator. For example,
            // desc "Order line" and id 42 give "Order lineid:42", which distinguishes lines filed
            // under the same master id.
            String logTableDesc = operateTableDesc;
            if (logOperateType == LogOperateType.ITEM_TABLE_UPDATE) {
                // 获取明细id
                logTableDesc = operateTableDesc + "id:" + newModel.getString("id");
            }
            // One log row is produced per changed, non-ignored field.
            BizLogInfo log = buildBusinessOperateLog(realHandleFormTable, bizLogTableName, operateTableName, logTableDesc, operateDataId, logFieldInfo, compareFieldValueResult, logOperateType, newBaseModel, isInsert);
            bizLogInfoList.add(log);
        }

        // The table name is set even when the list ends up empty, so an update with no visible
        // change saves an empty list.
        parseBizLogResult.setLogTableName(bizLogTableName);
        parseBizLogResult.setBizLogInfoList(bizLogInfoList);

        return parseBizLogResult;
    }

    /**
     * 根据表结构，获取要保存的新增日志对象列表
     *
     * @param operateObject 对象类型
     * @param newModel      变更后的记录值
     * @return 日志解析结果
     */
    private ParseBizLogResult parseOperateInsertLogList(Class<?> operateObject, JSONObject newModel) {
        // Builds a single summary row for an insert, rather than one row per field as the JSON
        // comparison path does.
        ParseBizLogResult parseBizLogResult = new ParseBizLogResult();
        List<BizLogInfo> bizLogInfoList = new ArrayList<>();
        BizLogTableInfo operateLogModel = BizLogTableInfoCacheManager.getBizLogTableInfo(operateObject);
        if (operateLogModel == null) {
            return parseBizLogResult;
        }
        //表名称
        String operateTableName = operateLogModel.getOperateTableName();
        //当前插入记录的id
        Long insertId = newModel.getLong("id");
        //操作记录的id
        Long operateDataId;
        // Same master-id rule as the update path: a detail row is filed under its master's id, and
        // a main row under its own inserted id.
        if (operateLogModel.getMasterTableIdField() != null) {
            //有明细表的主键信息，表示保存的是一条明细表的数据
            operateDataId = newModel.getLong(operateLogModel.getMasterTableIdColumnName());
        } else {
            operateDataId = insertId;
        }
        //新增日志类型
        LogOperateType logOperateType = parseInsertLogOperateType(operateLogModel);

        BizOperatorInfo logOperator = bizOperatorService.selectCurrentBizOperator();
        //日志表的名称
        String bizLogTableName = operateLogModel.getLogTableName();
        IBizLogIdGenerator logIdGenerator = logIdGeneratorBeanManager.getSpiBean(logProperties.getLogIdGeneratorBeanName());
        BizLogInfo bizLogInfo = new BizLogInfo();
        bizLogInfo.setId(logIdGenerator.generateLogId(bizLogTableName));
        bizLogInfo.setOperateDataId(operateDataId);
        bizLogInfo.setOperateTableName(operateTableName);
        // The value text is the table description followed by "新增成功"; for example, desc "Order"
        // gives "Order新增成功". The same text goes into both the value and its description.
        StringBuilder afterUpdateValue = new StringBuilder(operateLogModel.getOperateTableDesc());
        afterUpdateValue.append("新增成功");
        bizLogInfo.setAfterUpdateValue(afterUpdateValue.toString());
        //操作编码
        bizLogInfo.setOperateTypeCode(logOperateType.getOperationCode());
        bizLogInfo.setOperateTypeDesc(logOperateType.getOperationValue());
        bizLogInfo.setAfterUpdateValueDesc(afterUpdateValue.toString());
        // The table description column holds the operation name here, not the table description
        // used by the other paths.
        bizLogInfo.setOperateTableDesc(logOperateType.getOperationValue());
        bizLogInfo.setRemoteAddr(logOperator.getRemoteAddr());
        // Create and update times come from separate Date instances, so they can differ by a few
        // milliseconds.
        bizLogInfo.setCreateTime(new Date());
        bizLogInfo.setCreateUserId(logOperator.getUserId());
        bizLogInfo.setCreateUserName(logOperator.getFullName());
        bizLogInfo.setUpdateTime(new Date());
        bizLogInfo.setUpdateUserId(logOperator.getUserId());
        bizLogInfo.setUpdateUserName(logOperator.getFullName());
        bizLogInfoList.add(bizLogInfo);

        parseBizLogResult.setLogTableName(bizLogTableName);
        parseBizLogResult.setBizLogInfoList(bizLogInfoList);
        return parseBizLogResult;
    }

    /**
     * Saves one row whose content is described entirely by the caller's DTO; no field comparison
     * takes place.
     */
    public void saveBizLog(Class<?> modelClass, OperateLogDto operateLogDto) {
        try {
            // Any exception from parsing, including the blank table name assertion, is caught
            // below, so nothing is saved in that case.
            ParseBizLogResult parseBizLogResult = this.parseOperateLogList(modelClass, operateLogDto);
            String logTableName = parseBizLogResult.getLogTableName();
            if (StringUtils.isEmpty(logTableName)) {
                //@BizLogTable注解没有设置日志表名称，采用默认的日志表
                logTableName = "sys_business_operate_log";
            }
            //保存操作日志
            operateLogService.saveOperateLog(logTableName, parseBizLogResult.getBizLogInfoList());
        } catch (Exception ex) {
            log.error("SystemOperateLogService.saveBizLog.Error", ex);
        }
    }

    /**
     * Copies the operation code, descriptions and before/after values straight from the DTO, then
     * stamps the id, operator and a single timestamp. It returns an empty result when the class
     * has no log metadata.
     */
    public ParseBizLogResult parseOperateLogList(Class<?> operateObject, OperateLogDto operateLogDto) {
        ParseBizLogResult parseBizLogResult = new ParseBizLogResult();
        List<BizLogInfo> bizLogInfoList = new ArrayList<>();

        BizLogTableInfo operateLogModel = BizLogTableInfoCacheManager.getBizLogTableInfo(operateObject);
        if (operateLogModel == null) {
            return parseBizLogResult;
        }
        //表名称
        String operateTableName = operateLogModel.getOperateTableName();
        // Throws IllegalArgumentException when the metadata has a blank table name.
        Assert.isTrue(StringUtils.isNotBlank(operateTableName), "表名不能未空");

        //操作记录的id
        Long operateDataId = operateLogDto.getOperateId();
        // One Date is shared by the create and update times, so both are identical on this path.
        Date now = new Date();
        BizOperatorInfo logOperator = bizOperatorService.selectCurrentBizOperator();
        //日志表名称
        String bizLogTableName = operateLogModel.getLogTableName();
        IBizLogIdGenerator logIdGenerator = logIdGeneratorBeanManager.getSpiBean(logProperties.getLogIdGeneratorBeanName());
        BizLogInfo bizLogInfo = new BizLogInfo();
        bizLogInfo.setId(logIdGenerator.generateLogId(bizLogTableName));
        bizLogInfo.setOperateDataId(operateDataId);
        bizLogInfo.setOperateTableName(operateTableName);

        bizLogInfo.setOperateTypeCode(operateLogDto.getOperateTypeCode());
        bizLogInfo.setOperateTypeDesc(operateLogDto.getOperateTypeDesc());
        bizLogInfo.setOperateTableDesc(operateLogDto.getOperateTableDesc());
        bizLogInfo.setOperateColumnDesc(operateLogDto.getOperateColumnDesc());
        bizLogInfo.setBeforeUpdateValue(operateLogDto.getBeforeUpdateValue());
        bizLogInfo.setBeforeUpdateValueDesc(operateLogDto.getBeforeUpdateValueDesc());
        bizLogInfo.setAfterUpdateValue(operateLogDto.getAfterUpdateValue());
        bizLogInfo.setAfterUpdateValueDesc(operateLogDto.getAfterUpdateValueDesc());

        bizLogInfo.setRemoteAddr(logOperator.getRemoteAddr());
        bizLogInfo.setCreateTime(now);
        bizLogInfo.setCreateUserId(logOperator.getUserId());
        bizLogInfo.setCreateUserName(logOperator.getFullName());
        bizLogInfo.setUpdateTime(now);
        bizLogInfo.setUpdateUserId(logOperator.getUserId());
        bizLogInfo.setUpdateUserName(logOperator.getFullName());
        bizLogInfoList.add(bizLogInfo);

        parseBizLogResult.setLogTableName(bizLogTableName);
        parseBizLogResult.setBizLogInfoList(bizLogInfoList);
        return parseBizLogResult;
    }

    /**
     * 根据表结构，获取要保存的删除日志对象列表
     *
     * @param operateObject 对象
     * @param ids          要删除的id,保存id，作为更新前的内容
     * @return 日志解析结果
     */
    private ParseBizLogResult parseOperateDelLogList(Class<?> operateObject, List<Long> ids) {
        // Unlike the other parse methods, the list is preset to empty, so an early return yields
        // an empty list rather than null.
        ParseBizLogResult parseBizLogResult = new ParseBizLogResult();
        parseBizLogResult.setBizLogInfoList(new ArrayList<>());
        List<BizLogInfo> bizLogInfoList = new ArrayList<>();

        BizLogTableInfo operateLogModel = BizLogTableInfoCacheManager.getBizLogTableInfo(operateObject);
        if (operateLogModel == null) {
            return parseBizLogResult;
        }
        //表名称
        String operateTableName = operateLogModel.getOperateTableName();

        // Stays null for a main table, so each row below falls back to its own deleted id.
        Long operateDataId = null;
        String tableName = "";
        //存在明细表（表明这是一个明细表）
        if (operateLogModel.getMasterTableIdField() != null) {
            TableName tableAnnotation = operateObject.getAnnotation(TableName.class);
            // The physical table name is the @TableName value when present, otherwise the simple
            // class name in underscore form; for example, OrderItem gives order_item.
            tableName = CharSequenceUtil.toUnderlineCase(operateObject.getSimpleName());
            if (tableAnnotation != null) {
                tableName = tableAnnotation.value();
            }
            //根据数据id和表名查询数据对象
            JSONObject oldModel = standardDataService.selectDataById(tableName, ids.get(0));
            operateDataId = oldModel.getLong(operateLogModel.getMasterTableIdColumnName());
        }

        //删除日志类型
        LogOperateType logOperateType = parseDelLogOperateType(operateLogModel);

        BizOperatorInfo logOperator = bizOperatorService.selectCurrentBizOperator();
        //日志表的名称
        String bizLogTableName = operateLogModel.getLogTableName();

        IBizLogIdGenerator logIdGenerator = logIdGeneratorBeanManager.getSpiBean(logProperties.getLogIdGeneratorBeanName());
        // Produces one row per deleted id. The id generator and operator are resolved once, before
        // the loop.
        for (Long id : ids) {
            // The text records which row went away; for example, id 7 gives "删除id:[7]记录", stored
            // as both the before value and its description.
            StringBuilder updateValue = new StringBuilder("删除id:[" + id + "]记录");
            BizLogInfo bizLogInfo = new BizLogInfo();
            bizLogInfo.setId(logIdGenerator.generateLogId(bizLogTableName));
            //根据明细表的id信息，删除主表的数据时
            bizLogInfo.setOperateDataId(operateDataId == null ? id : operateDataId);
            bizLogInfo.setOperateTableName(operateTableName);
            //操作编码
            bizLogInfo.setOperateTypeCode(logOperateType.getOperationCode());
            //操作描述
            bizLogInfo.setOperateTypeDesc(logOperateType.getOperationValue());
            //更新前的内容
            bizLogInfo.setBeforeUpdateValue(updateValue.toString());
            bizLogInfo.setBeforeUpdateValueDesc(updateValue.toString());
            //操作描述
            bizLogInfo.setOperateTableDesc(logOperateType.getOperationValue());
            bizLogInfo.setRemoteAddr(logOperator.getRemoteAddr());
            bizLogInfo.setCreateTime(new Date());
            bizLogInfo.setCreateUserId(logOperator.getUserId());
            bizLogInfo.setCreateUserName(logOperator.getFullName());
            bizLogInfo.setUpdateTime(new Date());
            bizLogInfo.setUpdateUserId(logOperator.getUserId());
            bizLogInfo.setUpdateUserName(logOperator.getFullName());
            bizLogInfoList.add(bizLogInfo);
        }
        parseBizLogResult.setLogTableName(bizLogTableName);
        parseBizLogResult.setBizLogInfoList(bizLogInfoList);
        return parseBizLogResult;
    }

    /**
     * 对比比较字段值，比较前后值是否发送变化，如果发送变化，记录下对象
     *
     * @param beforeUpdateObj 更新前的值
     * @param afterUpdateObj  更新后的值
     * @param logFieldInfo    字段元数据信息
     * @return 比较结果
     */
    private CompareFieldValueResult compareFieldValue(Object beforeUpdateObj, Object afterUpdateObj, BizLogFieldInfo logFieldInfo) {
        //针对不允许为空的字段，如果新值为空，不进行比较
        CompareFieldValueResult compareFieldValueResult = new CompareFieldValueResult();
        // For a field that does not allow empty values, a null new value counts as no change, so
        // clearing such a field never produces a row.
        if (afterUpdateObj == null && !logFieldInfo.isAllowEmpty()) {
            compareFieldValueResult.setChanged(false);
            return compareFieldValueResult;
        }

        String afterUpdateValue = null;
        String beforeUpdateValue = null;
        // Parser choice order: the field's configured parser wins, then the date-time parser if
        // either side is a Date or LocalDateTime, otherwise "Default".
        String logValueParserBeanName = "Default";
        boolean updateDataHasChanged = false;
        if (StringUtils.isNotEmpty(logFieldInfo.getLogValueParser())) {
            logValueParserBeanName = logFieldInfo.getLogValueParser();
        } else if (afterUpdateObj instanceof Date || afterUpdateObj instanceof LocalDateTime || beforeUpdateObj instanceof Date || beforeUpdateObj instanceof LocalDateTime) {
            //对于时间类型，使用时间解析器
            logValueParserBeanName = "DateTimeLogValueParser";
        }
        //对比前需要，需要按预设的规则解析
        IBizLogFieldValueParser logValueParser = logFieldParserManager.getSpiBean(logValueParserBeanName);
        // If no parser bean matches the name, the rendered values stay null and changed stays
        // false, so the field is never logged.
        if (logValueParser != null) {
            afterUpdateValue = logValueParser.parse(afterUpdateObj, logFieldInfo.getParserParams());
            beforeUpdateValue = logValueParser.parse(beforeUpdateObj, logFieldInfo.getParserParams());
            compareFieldValueResult.setBeforeUpdateValue(beforeUpdateValue);
            compareFieldValueResult.setAfterUpdateValue(afterUpdateValue);
            // StringUtils.equals treats two nulls as equal, so null-to-null renders as unchanged.
            updateDataHasChanged = !StringUtils.equals(beforeUpdateValue, afterUpdateValue);
        }
        compareFieldValueResult.setChanged(updateDataHasChanged);
        compareFieldValueResult.setAfterUpdateObj(afterUpdateObj);
        compareFieldValueResult.setBeforeUpdateObj(beforeUpdateObj);
        //默认日志记录的时候脱敏字段加密
        if (logFieldInfo.isDesSensitiveColumn()) {
            String encryptKey = getConfiguredEncryptKey();
            String beforeValue = AesUtil.aesEncrypt(beforeUpdateObj == null ? "" : beforeUpdateObj.toString(), encryptKey);
            String afterValue = AesUtil.aesEncrypt(afterUpdateObj == null ? "" : afterUpdateObj.toString(), encryptKey);
            compareFieldValueResult.setAfterUpdateObj(afterValue);
            compareFieldValueResult.setBeforeUpdateObj(beforeValue);
            compareFieldValueResult.setBeforeUpdateValue(beforeValue);
            compareFieldValueResult.setAfterUpdateValue(afterValue);
        }
        return compareFieldValueResult;
    }

    /**
     * 构建业务单据-操作日志对象
     *
     * @return 操作日志记录
     */
    private BizLogInfo buildBusinessOperateLog(FormTable readHandleFormTable,
                                               String bizLogTableName,
                                               String operateTableName,
                                               String operateTableDesc,
                                               Long operateDataId, BizLogFieldInfo logFieldInfo, CompareFieldValueResult compareFieldValueResult, LogOperateType logOperateType, BaseDo newBaseModel, boolean isInsert) {
        // The generator and operator are looked up again for every row built during the per-field
        // loop.
        IBizLogIdGenerator logIdGenerator = logIdGeneratorBeanManager.getSpiBean(logProperties.getLogIdGeneratorBeanName());
        BizOperatorInfo logOperator = bizOperatorService.selectCurrentBizOperator();
        BizLogInfo log = new BizLogInfo();

        log.setId(logIdGenerator.generateLogId(bizLogTableName));
        // On insert, when the entity carries a creator id, properties with matching names (except
        // id) are copied from the entity, so the log shows the record's own creator and times.
        // Otherwise the audit columns are filled by the system initializer.
        if (isInsert && ObjectUtils.isNotEmpty(newBaseModel.getCreateUserId())) {
            //新增保存日志，使用业务数据的创建者信息
            BeanUtil.copyProperties(newBaseModel, log, "id");
        } else {
            baseDaoInitialService.initialInsertBaseDaoSystemValue(log);
        }

        log.setOperateTableName(operateTableName);
        log.setOperateTableDesc(operateTableDesc);

        //变更时
        if (StringUtils.isNotEmpty(compareFieldValueResult.getAfterUpdateValue())) {
            log.setAfterUpdateValueDesc(compareFieldValueResult.getAfterUpdateValue());
        } else {
            log.setAfterUpdateValueDesc(formatDefaultUpdateDataValue(compareFieldValueResult.getAfterUpdateObj()));
        }
        log.setAfterUpdateValue(formatDefaultUpdateDataValue(compareFieldValueResult.getAfterUpdateObj()));
        if (StringUtils.isNotEmpty(compareFieldValueResult.getBeforeUpdateValue())) {
            log.setBeforeUpdateValueDesc(compareFieldValueResult.getBeforeUpdateValue());
        } else {
            log.setBeforeUpdateValueDesc(formatDefaultUpdateDataValue(compareFieldValueResult.getBeforeUpdateObj()));
        }
        log.setBeforeUpdateValue(formatDefaultUpdateDataValue(compareFieldValueResult.getBeforeUpdateObj()));
        // A missing record id is stored as 0.
        log.setOperateDataId(operateDataId == null ? 0L : operateDataId);
        // Extra context overrides the operation code and description only when both are non-empty;
        // otherwise the type derived from the change is used.
        BizLogExtraContextInfo bizLogExtraContextInfo = BizLogExtraContextHelper.getCurrentContextInfo();
        //有指定的扩展信息值
        if (bizLogExtraContextInfo != null && StringUtils.isNotEmpty(bizLogExtraContextInfo.getExtraOperationCode())
                && StringUtils.isNotEmpty(bizLogExtraContextInfo.getExtraOperationDesc())) {
            log.setOperateTypeCode(bizLogExtraContextInfo.getExtraOperationCode());
            log.setOperateTypeDesc(bizLogExtraContextInfo.getExtraOperationDesc());
        } else {
            log.setOperateTypeCode(logOperateType.getOperationCode());
            log.setOperateTypeDesc(logOperateType.getOperationValue());
        }
        log.setOperateColumnName(logFieldInfo.getColumnName());
        // A row counts as an item row when its operation code starts with "item", ignoring case.
        // For example, a form desc "Order lines" and column "Qty" give "Order lines  Qty  更改",
        // with two spaces between the parts.
        if (!Objects.isNull(readHandleFormTable) && StringUtils.startsWithIgnoreCase(logOperateType.getOperationCode(), "item")) {
            //明细表动态表单的日志字段描述信息，加上操作日志
            log.setOperateColumnDesc(readHandleFormTable.getTableDesc() + "  " + logFieldInfo.getColumnDesc() + "  更改");
        } else {
            log.setOperateColumnDesc(logFieldInfo.getColumnDesc());
        }
        log.setRemoteAddr(logOperator.getRemoteAddr());
        // New log rows are always written as not deleted.
        log.setIsDelete(0);

        return log;
    }

    /**
     * 格式化数据
     *
     * @param updateDataValue 需要格式化的对象值
     * @return String
     */
    private String formatDefaultUpdateDataValue(Object updateDataValue) {
        //时间统一格式化为：yyyy-MM-dd HH:mm:ss
        if (updateDataValue instanceof Date) {
            // Dates are rendered as yyyy-MM-dd HH:mm:ss, using a format instance that
            // FastDateFormat caches per pattern.
            return FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format((Date) updateDataValue);
        } else if (updateDataValue instanceof LocalDateTime) {
            return LocalDateTimeUtil.format((LocalDateTime) updateDataValue, "yyyy-MM-dd HH:mm:ss");
        } else if (updateDataValue instanceof BigDecimal) {
            //金额、百分比，按配置的小数位数与舍入模式
            return ((BigDecimal) updateDataValue).setScale(logProperties.getLogParserBigDecimalScale(), logProperties.getLogParserBigDecimalRoundingMode()).toString();
        } else {
            // Null renders as the empty string, so a cleared value and an empty string look the
            // same in the log.
            return updateDataValue == null ? "" : updateDataValue.toString();
        }
    }

    /**
     * 解析主表的更新日志类型
     *
     * @return LogOperateType 日志类型
     */
    private LogOperateType parseUpdateLogOperateType(BizLogTableInfo bizLogTableInfo, boolean isLogicDeleteUpdate) {
        // Four cases: a detail table gives the item variants and a main table the main variants,
        // each split by whether is_delete flipped to deleted.
        if (bizLogTableInfo.getMasterTableIdField() != null) {
            //存在明细表的主表id字段，当前类为明细表
            if (isLogicDeleteUpdate) {
                return LogOperateType.ITEM_TABLE_LOGIC_DELETE;
            } else {
                return LogOperateType.ITEM_TABLE_UPDATE;
            }
        } else {
            //主表日志
            if (isLogicDeleteUpdate) {
                return LogOperateType.MAIN_TABLE_LOGIC_DELETE;
            } else {
                return LogOperateType.MAIN_TABLE_UPDATE;
            }
        }
    }

    /**
     * 解析主表的新增日志类型
     *
     * @return LogOperateType 日志类型
     */
    private LogOperateType parseInsertLogOperateType(BizLogTableInfo bizLogTableInfo) {
        if (bizLogTableInfo.getMasterTableIdField() != null) {
            //存在明细表的主表id字段，当前类为明细表
            return LogOperateType.ITEM_TABLE_INSERT;
        } else {
            return LogOperateType.MAIN_TABLE_INSERT;
        }
    }

    /**
     * 解析主表的删除日志类型
     *
     * @return LogOperateType 日志类型
     */
    private LogOperateType parseDelLogOperateType(BizLogTableInfo bizLogTableInfo) {
        if (bizLogTableInfo.getMasterTableIdField() != null) {
            //存在明细表的主表id字段，当前类为明细表
            return LogOperateType.ITEM_TABLE_DELETE;
        } else {
            return LogOperateType.MAIN_TABLE_DELETE;
        }
    }

    /**
     * Maps a class name to its own declared fields annotated with EnDecryptField; inherited fields
     * are not included. The map is static, so all instances share it.
     */
    private static Map<String, List<Field>> decryptListCacheMap = new ConcurrentHashMap<>();

    /**
     * The key is read from the "encryptConfig" bean on every call, so a changed key applies to the
     * next log row.
     */
    private String getConfiguredEncryptKey() {
        EncryptConfig encryptConfig = (EncryptConfig) ApplicationContextHelper.getApplicationContext().getBean("encryptConfig");
        return encryptConfig.getKey();
    }

    /**
     * Mutates the model in place. If the name has no value, it retries with the name converted by
     * StringUtil.camelToLine and writes the decrypted value under the name that was looked up. Any
     * failure is logged, and the model is left unchanged for that field.
     */
    public void doDecrypt(JSONObject model, String name) {

        EncryptConfig encryptConfig = (EncryptConfig) ApplicationContextHelper.getApplicationContext().getBean("encryptConfig");

        try {

            //属性没有找到情况
            String originalValue = model.getString(name);
            if (originalValue == null) {
                name = StringUtil.camelToLine(name);
                originalValue = model.getString(name);
            }

            String decryptValue = AesUtil.decryptMysql(originalValue, encryptConfig.getKey());
            model.put(name, decryptValue);
        } catch (Exception e) {
            //另外保存操作记录，解密处理不影响操作记录。
            log.error("BizLogWrapperService.doDecrypt.ERROR", e);
        }

    }

    /**
     * 自动保存更新日志记录（适用于更新后，有完整返回值的实体类）
     *
     * @param newObj 更新后的对象
     * @param oldObj 更新前的对象
     */
    public void saveBizLog(BaseDo newObj, BaseDo oldObj) {
        // Serializes the old entity with SnakeCase so its keys match the new model built by the
        // overload it delegates to. This serialization runs outside that overload's try block.
        SerializeConfig config = new SerializeConfig();
        config.setPropertyNamingStrategy(PropertyNamingStrategy.SnakeCase);
        JSONObject oldModel = (JSONObject) JSON.toJSON(oldObj, config);
        saveBizLog(newObj, oldModel);
    }

    /**
     * Passes rows straight through, with no default table name and no exception handling.
     */
    public void manualSaveOperateLog(String logTableName, List<BizLogInfo> bizLogInfoList) {
        operateLogService.saveOperateLog(logTableName, bizLogInfoList);
    }

    /**
     * 自动保存更新日志记录（适用于更新后，没有完整返回值的实体类）
     *
     * @param operateObject 更新后的对象
     * @param oldModel      更新前的对象
     */
    public void saveBizLog(BaseDo operateObject, JSONObject oldModel) {
        try {
            Class<?> modelClass = operateObject.getClass();


            // Computes the encrypted-field list lazily and caches it. Two threads may both compute
            // it, but they put the same list.
            List<Field> fieldList = decryptListCacheMap.get(modelClass.getName());
            if (fieldList == null) {
                fieldList = Stream.of(modelClass.getDeclaredFields()).
                        filter(field -> field.isAnnotationPresent(EnDecryptField.class)).
                        collect(Collectors.toList());
                decryptListCacheMap.put(modelClass.getName(), fieldList);
            }

            // Decrypts the old model before comparison so plaintext is compared. The caller's
            // JSONObject is modified.
            fieldList.stream().forEach(field -> doDecrypt(oldModel, field.getName()));

            //JSON对象，这里都设置为下划线命名，对于新属性需要做兼容
            SerializeConfig config = new SerializeConfig();
            config.setPropertyNamingStrategy(PropertyNamingStrategy.SnakeCase);
            // Snake-case keys line up with the old model and with the metadata field map used in
            // parsing.
            JSONObject newModel = (JSONObject) JSON.toJSON(operateObject, config);

            fieldList.stream().forEach(field -> doDecrypt(newModel, field.getName()));

            // Passing false selects the update and logical-delete operation types.
            ParseBizLogResult parseBizLogResult = this.parseOperateLogList(modelClass, oldModel, newModel, false);
            String logTableName = parseBizLogResult.getLogTableName();
            if (StringUtils.isEmpty(logTableName)) {
                //@BizLogTable注解没有设置日志表名称，采用默认的日志表
                logTableName = "sys_business_operate_log";
            }
            //保存操作日志
            operateLogService.saveOperateLog(logTableName, parseBizLogResult.getBizLogInfoList());
        } catch (Exception ex) {
            log.error("SystemOperateLogService.saveOperateLog.Error", ex);
        }
    }

    /**
     * 传json
     */
    public void saveBizLog(Class<?> modelClass, JSONObject newModel, JSONObject oldModel) {
        try {
            // No decryption is done here, so the caller must supply snake_case keys and plaintext
            // values in both models.
            ParseBizLogResult parseBizLogResult = this.parseOperateLogList(modelClass, oldModel, newModel, false);
            String logTableName = parseBizLogResult.getLogTableName();
            if (StringUtils.isEmpty(logTableName)) {
                //@BizLogTable注解没有设置日志表名称，采用默认的日志表
                logTableName = "sys_business_operate_log";
            }
            //保存操作日志
            operateLogService.saveOperateLog(logTableName, parseBizLogResult.getBizLogInfoList());
        } catch (Exception ex) {
            log.error("SystemOperateLogService.saveOperateLog.Error", ex);
        }
    }

    /**
     * 自动保存新增日志记录（适用于更新后，有完整返回值的实体类）
     *
     * @param operateObject 更新后的对象
     */
    public void saveInsertBizLog(BaseDo operateObject) {
        try {
            Class<?> modelClass = operateObject.getClass();
            //JSON对象，这里都设置为下划线命名，对于新属性需要做兼容
            SerializeConfig config = new SerializeConfig();
            config.setPropertyNamingStrategy(PropertyNamingStrategy.SnakeCase);
            // Serialized with SnakeCase so keys match the metadata field map.
            JSONObject newModel = (JSONObject) JSON.toJSON(operateObject, config);


            List<Field> fieldList = decryptListCacheMap.get(modelClass.getName());
            if (fieldList == null) {
                fieldList = Stream.of(modelClass.getDeclaredFields()).
                        filter(field -> field.isAnnotationPresent(EnDecryptField.class)).
                        collect(Collectors.toList());
                decryptListCacheMap.put(modelClass.getName(), fieldList);
            }

            // Decrypts the new model so inserted sensitive values are compared and logged as
            // plaintext, unless the field is desensitized.
            fieldList.stream().forEach(field -> doDecrypt(newModel, field.getName()));

            // An empty old model makes every before value null. Every logged field whose rendering
            // differs from the rendering of null therefore yields a row, typed as an insert.
            ParseBizLogResult parseBizLogResult = this.parseOperateLogList(modelClass, new JSONObject(), newModel, true);
            String logTableName = parseBizLogResult.getLogTableName();
            if (StringUtils.isEmpty(logTableName)) {
                //@BizLogTable注解没有设置日志表名称，采用默认的日志表
                logTableName = "sys_business_operate_log";
            }
            //保存操作日志
            operateLogService.saveOperateLog(logTableName, parseBizLogResult.getBizLogInfoList());
        } catch (Exception ex) {
            log.error("SystemOperateLogService.saveOperateLog.Error", ex);
        }
    }

    /**
     * 自动保存新增日志记录（适用于更新后，有完整返回值的实体类）
     *
     * @param newModel 更新后的对象
     */
    public void saveInsertBizLog(Class modelClass, JSONObject newModel) {
        try {
            //JSON对象，这里都设置为下划线命名，对于新属性需要做兼容
            SerializeConfig config = new SerializeConfig();
            config.setPropertyNamingStrategy(PropertyNamingStrategy.SnakeCase);
            // The caller's JSON is used as given, with no decryption, so it must already be
            // snake_case and plaintext.
            ParseBizLogResult parseBizLogResult = this.parseOperateLogList(modelClass, new JSONObject(), newModel, true);
            String logTableName = parseBizLogResult.getLogTableName();
            if (StringUtils.isEmpty(logTableName)) {
                //@BizLogTable注解没有设置日志表名称，采用默认的日志表
                logTableName = "sys_business_operate_log";
            }
            //保存操作日志
            operateLogService.saveOperateLog(logTableName, parseBizLogResult.getBizLogInfoList());
        } catch (Exception ex) {
            log.error("SystemOperateLogService.saveOperateLog.Error", ex);
        }
    }

    public void saveDeleteBizLog(List<Long> ids, Class<?> modelClass) {
        try {
            // Builds one row per id; see parseOperateDelLogList for the master-id lookup on detail
            // tables.
            ParseBizLogResult parseBizLogResult = this.parseOperateDelLogList(modelClass, ids);
            String logTableName = parseBizLogResult.getLogTableName();
            if (StringUtils.isEmpty(logTableName)) {
                //@BizLogTable注解没有设置日志表名称，采用默认的日志表
                logTableName = "sys_business_operate_log";
            }
            //保存操作日志
            operateLogService.saveOperateLog(logTableName, parseBizLogResult.getBizLogInfoList());
        } catch (Exception ex) {
            log.error("SystemOperateLogService.saveOperateLog.Error", ex);
        }
    }

    /**
     * 常量
     */
    private static final Integer TRUE = 1;
    /**
     * Integer forms of the is_delete flag, matched with Objects.equals in the skip check for
     * unchanged logical-delete values.
     */
    private static final Integer FALSE = 0;

    /**
     * 日志解析结果类
     *
     */
    @Data
    private static class ParseBizLogResult {
        /**
         * May be null when the class has no log metadata; the save methods then use the default
         * table name.
         */
        private String logTableName;
        /**
         * Null only on the early returns of the update, insert and DTO parse methods; otherwise it
         * holds the rows to save, possibly none.
         */
        private List<BizLogInfo> bizLogInfoList;
    }

    /**
     * 比较字段值结果
     *
     */
    @Data
    private static class CompareFieldValueResult {
        /**
         * 是否前后值有变化
         */
        private boolean changed;
        /**
         * 更新前的值
         */
        private Object beforeUpdateObj;
        /**
         * 更新前的值描述
         */
        private String beforeUpdateValue;
        /**
         * 更新后的值
         */
        private Object afterUpdateObj;
        /**
         * 更新后的值描述
         */
        private String afterUpdateValue;
    }
}
