/*
 * Imports a spreadsheet into a master table and optional slave tables, with persistence and
 * storage supplied by a subclass. The upload is buffered once in memory, and each pass gets a
 * fresh stream from that buffer: converting each sheet to row maps, exporting format errors,
 * uploading images and exporting business errors. Any format error stops the import before
 * anything is saved. Otherwise master rows are deduplicated by the foreign column, matched with
 * their slave rows into ImportEntity objects and passed to saveEntity. Save failures and duplicate
 * rows are then merged into one error file and a success/failure count message.
 */
package com.valsalin.framework.excel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.bizlog.annotation.LogAnnotation;
import com.valsalin.framework.excel.handler.FileImportHandlerFactory;
import com.valsalin.framework.excel.model.FileType;
import com.valsalin.framework.excel.model.ImportEntity;
import com.valsalin.framework.excel.model.ImportErrorMsgDto;
import com.valsalin.framework.excel.model.ImportTableConfig;
import com.valsalin.framework.excel.model.ImportTransferResult;
import com.valsalin.framework.excel.util.ExcelExportUtils;
import com.valsalin.framework.excel.util.FileUploadUtils;
import com.valsalin.framework.file.StorageFileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;

/**
 * <p>
 * Excel导入引擎抽象类
 * <p>
 */

public abstract class AbstractExcelImportEngine {

    private static final Logger log = LoggerFactory.getLogger(AbstractExcelImportEngine.class);

    /**
     * The first placeholder takes the success count and the second the failure count, for example
     * 7 and 5.
     */
    private static final String ERROR_MSG_FORMAT = "导入成功%s条，导入失败%s条，导入失败的记录请下载文件查看导入失败原因";

    /**
     * Storage backend that image upload and both error-file exports write to, so every file an
     * import produces goes to the same place.
     */
    protected abstract StorageFileHelper getStorageFileHelper();

    /**
     * 异步导入Excel文件
     *
     * @param inputStream          导入输入流
     * @param masterTableConfig    主表导入配置
     * @param slaveTableConfig     子表导入配置
     * @param masterForeignColumn  主表外键字段,用于构建导入数据组
     * @return ExportExcelResult
     */
    @Async("dynamicAsyncExcelPoolTaskExecutor")
    @LogAnnotation
    public Future<ExportExcelResult> asyncStartImport(InputStream inputStream, ImportTableConfig masterTableConfig,
                                                      List<ImportTableConfig> slaveTableConfig,
                                                      ImportTableConfig.ImportColumnConfig masterForeignColumn) {
            //异步处理导入
            //步骤一：重新设置当前用户信息
            LoginUserInfo loginUserInfo  = JSONObject.toJavaObject(masterTableConfig.getUserInfo(), LoginUserInfo.class);
            // The @Async worker thread does not inherit the caller's thread-local user, so the
            // user travels as JSON inside the master config and is installed here before any
            // import code runs.
            LoginUserInfoHelper.setLoginUserInfoThreadLocal(loginUserInfo);
            ExportExcelResult excelResult ;
            try {
                excelResult = startImport(inputStream,masterTableConfig, slaveTableConfig, masterForeignColumn);
            } finally {
                // Cleared in finally so the pooled worker thread does not keep this user for its
                // next task, even if startImport throws.
                LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
            }
        return new AsyncResult(excelResult);
    }


    /**
     * Synchronous entry point, also reached through asyncStartImport. It reports problems through
     * the returned result rather than throwing, because the outer catch turns any exception into a
     * failure result.
     */
    @LogAnnotation
    public ExportExcelResult startImport(InputStream inputStream, ImportTableConfig masterTableConfig,
                                         List<ImportTableConfig> slaveTableConfig,
                                         ImportTableConfig.ImportColumnConfig masterForeignColumn) {
        if(log.isDebugEnabled()){
            log.debug("StartImport.MasterTableConfig=【{}】;SlaveTableConfig=【{}】;MasterForeignColumn=【{}】",
                    JSONObject.toJSONString(masterTableConfig), JSONObject.toJSONString(slaveTableConfig), JSONObject.toJSONString(masterForeignColumn));
        }
        ExportExcelResult excelResult = new ExportExcelResult();
        try {
            // The whole upload is held in memory because each step below consumes its own stream
            // from the start. The incoming stream is read to its end but is not closed here.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 only at end of stream, so the loop copies the upload in chunks
                // of up to 1024 bytes.
                while ((len = inputStream.read(buffer)) > -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                byteArrayOutputStream.flush();
                //1.导入前的格式校验
                InputStream masterInput = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                try {
                    //1.1 主表数据校验
                    ImportTransferResult masterConvertResult = convertImportExcel2Map(masterInput, masterTableConfig, masterTableConfig.getFileType());
                    // If master verification failed, slave errors are appended to the master's own
                    // failure list. If it passed, a new mutable list is used so the slave loop can
                    // still add to it.
                    List<ImportErrorMsgDto> failMsgList = masterConvertResult.isVerifyFail() ? masterConvertResult.getFailMsgList() : new ArrayList<>();
                    //1.2 子表数据校验
                    Map<String, List<Map<String, Object>>> slaveExcel2Maps = Maps.newHashMap();//子表excel数据
                    if (slaveTableConfig != null) {
                        for (ImportTableConfig slaveTableInfo : slaveTableConfig) {
                            InputStream slaveInput = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                            try {
                                // Slave sheets are parsed with the master's file type, so all
                                // sheets go through one handler.
                                ImportTransferResult slaveConvertResult = convertImportExcel2Map(slaveInput, slaveTableInfo, masterTableConfig.getFileType());
                                slaveExcel2Maps.put(slaveConvertResult.getTableName(), slaveConvertResult.getList());
                                if (slaveConvertResult.isVerifyFail()) {
                                    failMsgList.addAll(slaveConvertResult.getFailMsgList());
                                }
                            } finally {
                                if (slaveInput != null) {
                                    slaveInput.close();
                                }
                            }
                        }
                    }

                    //1.3 导入前格式校验
                    if (CollectionUtils.isNotEmpty(failMsgList)) {
                        InputStream formatErrorInput = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                        try {
                            String path = handleFormatErrorMsgExport(masterTableConfig, slaveTableConfig, failMsgList, formatErrorInput);
                            excelResult.setSuccess(false);
                            excelResult.setMessage("导入失败：excel格式验证失败");
                            excelResult.setExportFilePath(path);
                            return excelResult;
                        } finally {
                            if (formatErrorInput != null) {
                                formatErrorInput.close();
                            }
                        }
                    }

                    //2.业务校验
                    //2.1 如果子表有和主表相同的sheet页，则不去重，否则去重
                    boolean masterSheetAlone = true;
                    // masterSheetAlone becomes false when any slave config reads the same sheet
                    // number as the master. In that case master columns repeat on every child row.
                    if (CollectionUtils.isNotEmpty(slaveTableConfig)) {
                        long count = slaveTableConfig.stream().filter(item -> item.getSheetNo() == masterTableConfig.getSheetNo()).count();
                        if (count > 0) {
                            masterSheetAlone = false;
                        }
                    }
                    List<Map<String, Object>> masterExcel2List = new ArrayList<>();
                    List<ImportErrorMsgDto> tempErrorList = new ArrayList();
                    // With no foreign column, every converted master row is kept as is and no
                    // dedup happens.
                    if (null == masterForeignColumn) {
                        masterExcel2List = masterConvertResult.getList();
                    } else {
                        // The first row of each key is kept, and each later row becomes an error
                        // carrying its excelRowNum, so it appears in the error file. Example: keys
                        // A, B, A keep the first two rows and report the third.
                        if (masterSheetAlone) {  //若主子表的sheet页不同，就主表根据主表唯一键去重复
                            Set<Object> seen = new HashSet<>();
                            for (Map<String, Object> item : masterConvertResult.getList()) {
                                Object obj = item.get(masterForeignColumn.getName());
                                //外键相同被过滤，并在错误原因中说明
                                if (seen.contains(transferInt2Str(obj))) {
                                    ImportErrorMsgDto errorMsgDto = new ImportErrorMsgDto(masterTableConfig.getSheetNo(), (Integer) item.get("excelRowNum"), String.format("当前数据的唯一标识列【%s】重复，请确认", masterForeignColumn.getName()));
                                    tempErrorList.add(errorMsgDto);
                                } else {
                                    masterExcel2List.add(item);
                                    seen.add(transferInt2Str(obj));
                                }
                            }
                        } else {
                            //若主子表的sheet页相同，就主从一起根据主表唯一键去重复
                            masterExcel2List = masterConvertResult.getList().stream().filter(ExcelExportUtils.distinctByKey(b -> {
                                Object obj = b.get(masterForeignColumn.getName());
                                return transferInt2Str(obj);
                            })).collect(Collectors.toList());
                        }
                    }
                    InputStream imageInput = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    try {
                        //3.1 图片处理
                        //若没有图片，则不处理
                        FileImportHandlerFactory.getFileImportHandler(masterTableConfig.getFileType()).handleImageUpload(imageInput, masterTableConfig, slaveTableConfig, getStorageFileHelper(), masterExcel2List, slaveExcel2Maps);

                        //3.2 按照导入数据结构，封装导入参数
                        List<ImportEntity> entityList = convert2EntityList(masterTableConfig, slaveTableConfig, masterForeignColumn, masterExcel2List, slaveExcel2Maps);
                        // The total counts kept rows plus the duplicates rejected above. For
                        // example, 10 entities and 2 duplicates give 12.
                        excelResult.setTotalRowCount(entityList.size() + tempErrorList.size());

                        //4.保存数据到db
                        List<ImportErrorMsgDto> failResultMsgList = saveEntity(masterTableConfig, slaveTableConfig, entityList);
                        // Duplicate errors are merged after the save so one error file and one
                        // failure count cover both kinds of failure.
                        failResultMsgList.addAll(tempErrorList);
                        //5.处理保存结果信息
                        excelResult.setSuccess(true);
                        if (CollectionUtils.isNotEmpty(failResultMsgList)) {
                            //5.处理子项目保存错误信息
                            InputStream businessErrorInput = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                            try {

                                //5.1 有部分数据处理失败
                                String path = handleBusinessErrorMsgExport(masterTableConfig, slaveTableConfig, masterForeignColumn, masterConvertResult, slaveExcel2Maps, failResultMsgList, businessErrorInput);
                                excelResult.setExportFilePath(path);
                                excelResult.setPartialSuccess(true);
                                // From here on TotalRowCount holds the success count, floored at
                                // 0. Example: 12 total and 3 save failures plus 2 duplicates
                                // leaves 12 - 5 = 7.
                                excelResult.setTotalRowCount(excelResult.getTotalRowCount() <= failResultMsgList.size() ? 0 : excelResult.getTotalRowCount() - failResultMsgList.size());
                                excelResult.setMessage(String.format(ERROR_MSG_FORMAT, excelResult.getTotalRowCount(), failResultMsgList.size()));
                                // Only save failures are compared to the entity count, with
                                // duplicates excluded. Example: 10 entities and 10 save failures
                                // mark the whole import failed and report 0 successes.
                                if (entityList.size() <= failResultMsgList.size() - tempErrorList.size()) {
                                    // 全部失败
                                    excelResult.setSuccess(false);
                                    excelResult.setPartialSuccess(false);
                                    excelResult.setMessage(String.format(ERROR_MSG_FORMAT, 0, failResultMsgList.size()));
                                }
                            } finally {
                                if (businessErrorInput != null) {
                                    businessErrorInput.close();
                                }
                            }
                        }
                    } finally {
                        if (imageInput != null) {
                            imageInput.close();
                        }
                    }
                } finally {
                    if (masterInput != null) {
                        masterInput.close();
                    }
                }
            } finally {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            }
        } catch (Exception e) {
            // Logged with its stack trace; the caller only receives the exception message inside
            // the failure result.
            log.error("###ExportImportEngine.startImport.Error###", e);
            return new ExportExcelResult(false, "导入过程中发生不可知的异常。异常错误：" + e.getMessage());
        }
        return excelResult;
    }

    /**
     * Only Integer is converted to String; Long, Double and other values are returned unchanged
     * and compared as they are.
     */
    private Object transferInt2Str(Object obj) {
        if (obj instanceof Integer) {
            return String.valueOf(obj);
        }
        return obj;
    }

    /**
     * 返回格式错误信息
     */
    private String handleFormatErrorMsgExport(
            ImportTableConfig masterTableConfig,
            List<ImportTableConfig> slaveTableConfig,
            List<ImportErrorMsgDto> failMsgList,
            InputStream inputStream) {
        //错误处理文件路径
        return FileImportHandlerFactory.getFileImportHandler(masterTableConfig.getFileType()).exportFormatErrorMsg(masterTableConfig, slaveTableConfig, failMsgList, inputStream,getStorageFileHelper());

    }

    /**
     * 上传wb文件导出
     */
    private String uploadWbFile(Workbook workbook, String username) {
        // Uploads the workbook under the "export" folder with the EXCEL2007 extension, in the name
        // of the given user.
        return FileUploadUtils.uploadFile("export", workbook, getStorageFileHelper(), "import-fail-mgs", "", ExcelFileType.EXCEL2007.toFileExt(),username);
    }

    /**
     * 返回业务保存报错信息
     */
    private String handleBusinessErrorMsgExport(
            ImportTableConfig masterTableConfig,
            List<ImportTableConfig> slaveTableConfig,
            ImportTableConfig.ImportColumnConfig masterForeignColumn,
            ImportTransferResult masterConvertResult,
            Map<String, List<Map<String, Object>>> slaveExcel2Maps,
            List<ImportErrorMsgDto> failResultMsgList,
            InputStream inputStream) {
        //错误处理文件路径
        return FileImportHandlerFactory.getFileImportHandler(masterTableConfig.getFileType()).exportBusinessErrorMsg(masterTableConfig, slaveTableConfig, masterForeignColumn, masterConvertResult, slaveExcel2Maps, failResultMsgList, inputStream,getStorageFileHelper());

    }

    /**
     * 保存实体
     *
     * @param masterTableConfig 主表导入配置
     * @param slaveTableConfig  子表导入配置
     * @param entityList        导入结构对象
     * @return 失败信息
     */
    protected abstract List<ImportErrorMsgDto> saveEntity(ImportTableConfig masterTableConfig, List<ImportTableConfig> slaveTableConfig, List<ImportEntity> entityList);


    /**
     * 判断json字符串是否符合JSONArray格式
     *
     * @param content json字符串
     * @return 结果
     */
    public static boolean isJsonArray(String content) {
        // Null, empty and whitespace-only content returns false without attempting a parse.
        if (StringUtils.isBlank(content)) {
            return false;
        }
        try {
            // fastjson throws on content that is not a JSON array; any such exception makes the
            // result false.
            JSONObject.parseArray(content);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 转换list
     *
     * @param masterTableConfig   主表配置
     * @param slaveTableConfig    子表配置
     * @param masterForeignColumn 主表外键字段,用于关联子表数据
     * @param masterDataList      主表数据
     * @param slaveTableDataMaps  子表数据
     */
    private List<ImportEntity> convert2EntityList(
            ImportTableConfig masterTableConfig,
            List<ImportTableConfig> slaveTableConfig,
            ImportTableConfig.ImportColumnConfig masterForeignColumn,
            List<Map<String, Object>> masterDataList,
            Map<String, List<Map<String, Object>>> slaveTableDataMaps) {
        // Builds one ImportEntity per kept master row, in the same order as the rows.
        List<ImportEntity> result = new ArrayList<>();
        masterDataList.stream().forEach(
                //封装主表数据，动态构建jsonObject
                map -> {
                    ImportEntity assembleObject = new ImportEntity();
                    assembleObject.setTableName(masterTableConfig.getTableName());
                    assembleObject.setSheetNo(masterTableConfig.getSheetNo());
                    JSONObject object = new JSONObject();
                    masterTableConfig.getColumns().stream().forEach(
                            entry -> {
                                // Sheet values are keyed by column name and stored under the
                                // column's property name. Columns absent from the row map are left
                                // out of the object.
                                if (map.containsKey(entry.getName())) {
                                    object.put(entry.getProperty(), map.get(entry.getName()));
                                }
                                //配置数据来源于其他数据
                                if (StringUtils.isNotBlank(masterTableConfig.getMainDataColumnName())) {
                                    object.put(masterTableConfig.getMainDataColumnName(), masterTableConfig.getMainDataValue());
                                }
                            }
                    );
                    // The sheet row number travels with the entity so save failures can point back
                    // to the original row.
                    assembleObject.setRowNo(map.get("excelRowNum"));
                    assembleObject.setMasterTable(object);
                    // Without slave config, no child list is set on the entity at all.
                    if (slaveTableConfig != null) {
                        List<ImportEntity.ImportChildEntity> child = new ArrayList<>();
                        slaveTableDataMaps.entrySet().forEach(
                                // 封装子表数据，一个子表对应一个实体
                                entity -> {
                                    //封装子表数据集合
                                    ImportTableConfig importTable = slaveTableConfig.stream().filter(importTable1 -> importTable1.getTableName().equals(entity.getKey())).findFirst().orElse(null);
                                    // The first slave column flagged as foreign is the one
                                    // compared against the master's foreign column value.
                                    ImportTableConfig.ImportColumnConfig childForeignColumn = importTable.getColumns().stream().filter(a -> a.isForeign()).findFirst().orElse(null);
                                    // Both sides go through String.valueOf, so an Integer 5
                                    // matches a String "5", and two nulls match each other as
                                    // "null".
                                    List<Map<String, Object>> childSlaveList = entity.getValue().stream().filter(slaveMap -> String.valueOf(map.get(masterForeignColumn.getName())).equals(String.valueOf(slaveMap.get(childForeignColumn.getName())))).collect(Collectors.toList());
                                    List<JSONObject> childList = new ArrayList<>();
                                    childSlaveList.forEach(
                                            slaveMap -> {
                                                JSONObject childObject = new JSONObject();
                                                importTable.getColumns().stream().forEach(
                                                        //一个对象就是一行
                                                        entry -> {
                                                            // Unlike master columns, null slave values are
                                                            // skipped, so empty cells add no field.
                                                            if (slaveMap.containsKey(entry.getName()) && null != slaveMap.get(entry.getName())) {
                                                                childObject.put(entry.getProperty(), slaveMap.get(entry.getName()));
                                                            }
                                                        }
                                                );
                                                //只有子表一个外键信息时，不做保存
                                                if (childObject.entrySet().size() > 1) {
                                                    childObject.put("excelRowNum", slaveMap.get("excelRowNum"));
                                                    childList.add(childObject);
                                                }
                                            }
                                    );
                                    // A slave table with no matching rows for this master row adds
                                    // no child entry.
                                    if (CollectionUtils.isNotEmpty(childList)) {
                                        ImportEntity.ImportChildEntity resultEntity = new ImportEntity.ImportChildEntity();
                                        resultEntity.setTableName(entity.getKey());
                                        resultEntity.setForeignKey(importTable.getForeignKey());
                                        resultEntity.setData(childList);
                                        resultEntity.setSheetNo(importTable.getSheetNo());
                                        child.add(resultEntity);
                                    }
                                }
                        );
                        assembleObject.setSlaveTable(child);
                    }
                    result.add(assembleObject);
                });
        return result;
    }

    /**
     * 将输入进来的excel流转换成Map集合
     *
     * @param inputStream 导入数据流
     * @param tableConfig 表导入配置信息
     * @param fileType   文件存储格式
     */
    @SneakyThrows
    private ImportTransferResult convertImportExcel2Map(InputStream inputStream, ImportTableConfig tableConfig, FileType fileType) {
        // @SneakyThrows lets checked exceptions from the handler propagate undeclared;
        // startImport's outer catch turns them into a failure result.
        return FileImportHandlerFactory.getFileImportHandler(fileType).convertImportData(inputStream, tableConfig);
    }
}
