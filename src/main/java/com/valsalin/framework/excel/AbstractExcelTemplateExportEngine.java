/*
 * Exports data by filling an Excel template instead of building rows. A subclass supplies the fill
 * data and the template path; the engine fills the template with easypoi, writes a local temp
 * file, uploads it and reports the stored name, row count and duration. The row-based hooks
 * inherited from the export engine are overridden to return zero or empty results, since the
 * template supplies the layout. The async variant restores the login user from the parameters on
 * the worker thread and clears it afterwards.
 */
package com.valsalin.framework.excel;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.TemplateExportParams;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.excel.model.ExcelHeadData;
import com.valsalin.framework.file.StorageFileHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;

/**
 * <p>
 * Excel模板导出抽象引擎类
 * </p>
 */

public abstract class AbstractExcelTemplateExportEngine extends AbstractExcelExportEngine {

    private static final Logger log = LoggerFactory.getLogger(AbstractExcelTemplateExportEngine.class);


    /**
     * 总行数
     * @param paramObj 参数
     * @return total row count
     */
    @Override
    public int getTotalRowCount(JSONObject paramObj) {
        // Template exports do not go through the row-count, content and header hooks, so these
        // return 0 or empty lists.
        return 0;
    }

    /**
     * 获取导出的内容值
     *
     * @param paramObj 过滤条件
     * @return ContentDatas
     */
    @Override
    public List<Map<String,Object>> getContentDatas(JSONObject paramObj) {
        return new ArrayList<>();
    }

    /**
     * 获取excel头部
     *
     * @return ExcelHeadData list
     */
    @Override
    public List<ExcelHeadData> getExcelHeadData(JSONObject jsonObject) {
        return new ArrayList<>();
    }

    /**
     * 参数参数填充excel模板
     * @param paramObj 参数
     * @return map
     */
    public abstract Map getContentData(JSONObject paramObj);

    /**
     * 获取模板文件路径
     *
     * @param paramObj 参数
     * @return path
     */
    public abstract String getTemplateFileFullPath(JSONObject paramObj);

    /**
     * 模板导出excel
     * @param excelExportConfig config
     * @param storageFileHelper storageFileOperate
     * @param paramObj     过滤条件
     * @return ExportExcelResult
     */
    public ExportExcelResult startTemplateExport(ExcelExportConfig excelExportConfig, StorageFileHelper storageFileHelper,JSONObject paramObj) {
        // Fill data and template path both come from the same paramObj, so one parameter set can
        // choose both the template and its content.
        Map dataMap = getContentData(paramObj);
        String templateFileFullPath = getTemplateFileFullPath(paramObj);
        return startTemplateExport(dataMap,templateFileFullPath,excelExportConfig,storageFileHelper);
    }


    /**
     * 模板异步导出excel
     *
     * @param excelExportConfig config
     * @param storageFileHelper storageFileHelper
     * @param paramObj 参数
     * @return ExportExcelResult
     */
    @Async("dynamicAsyncExcelPoolTaskExecutor")
    public Future<ExportExcelResult> asyncStartTemplateExport(ExcelExportConfig excelExportConfig, StorageFileHelper storageFileHelper, JSONObject paramObj) {
        ExportExcelResult exportExcelResult = null;
        try {
            //异步导出excel文件
            //重新设置当前用户信息
            if (paramObj.containsKey("loginUserInfo")) {
                LoginUserInfo loginUserInfo = paramObj.getObject("loginUserInfo", LoginUserInfo.class);
                LoginUserInfoHelper.setLoginUserInfoThreadLocal(loginUserInfo);
            }
            ExportExcelResult serviceResult = startTemplateExport(excelExportConfig, storageFileHelper, paramObj);
            // This return value is fixed before the finally block runs, so the failure result
            // assigned there does not replace a successful result.
            return new AsyncResult(serviceResult);
        } catch (Exception e) {
            log.error("AbstractExcelTemplateExportEngine.asyncStartTemplateExport.ERROR", e);
        } finally {
            // The finally block runs on both paths, but this failure result only reaches the
            // caller when an exception skipped the return above.
            exportExcelResult = new ExportExcelResult(false, "异步模板导出过程中发生不可知的异常。异常错误");
            LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
        }
        return new AsyncResult(exportExcelResult);
    }


    /**
     * 模板导出excel
     *
     * @param dataMap                填充模板参数
     * @param templateFileFullPath   模板地址
     * @param excelExportConfig      配置信息
     * @param storageFileHelper      文件存储实体
     * @return ExportExcelResult
     */
    public ExportExcelResult startTemplateExport(Map dataMap, String templateFileFullPath, ExcelExportConfig excelExportConfig, StorageFileHelper storageFileHelper) {
        // Uploaded files are grouped in folders by the current day, following the yyyy/MM/dd
        // pattern.
        String uploadSavePath =  "export/" + DateUtil.format(new Date(), "yyyy/MM/dd");
        String outputFileFullPath;
        Workbook workbook = null;
        try {
            // If the temp file cannot be created, the export returns a failure before any stream
            // or workbook is opened.
            outputFileFullPath = buildLocalTempExcelFile(excelExportConfig.getFileName(), excelExportConfig.getExcelFileType().toFileExt());
        } catch (Exception e) {
            log.error("AbstractExcelTemplateExportEngine.startTemplateExport.buildLocalTempExcelFile.ERROR", e);
            return new ExportExcelResult(false, "导出失败,生成本地临时文件异常：" + e.getMessage());
        }
        // try-with-resources closes the file stream; the workbook is closed separately in finally.
        try (FileOutputStream fos = new FileOutputStream(outputFileFullPath);){
            long startExportTime = System.currentTimeMillis();
            TemplateExportParams exportParams = null;
            //填充数据处理，按第一个key的类型决定导出方式
            Class<?> keyClass = null;
            // The class of the first key decides how the template is filled; an empty map falls
            // back to String handling.
            Set s = dataMap.keySet();
            Iterator iterator = s.iterator();
            if (iterator.hasNext()) {
                Object k = iterator.next();
                keyClass = k.getClass();
            }
            if (keyClass == null) {
                keyClass = String.class;
            }
            // Integer keys are treated as sheet indexes. For example, a map of size 3 fills sheets
            // 0, 1 and 2 through the map-first overload.
            if (keyClass.equals(Integer.class)) {
                Integer[] sheetNum = new Integer[dataMap.size()];
                for (int i = 0; i < dataMap.size(); i++) {
                    sheetNum[i] = i;
                }
                exportParams = new TemplateExportParams(templateFileFullPath, sheetNum);
                workbook = ExcelExportUtil.exportExcel(dataMap, exportParams);
            } else {
                // Non-Integer keys, usually String, take the overload with the parameters first,
                // filling the template from a single variable map.
                exportParams = new TemplateExportParams(templateFileFullPath, new Integer[0]);
                workbook = ExcelExportUtil.exportExcel(exportParams, dataMap);
            }


            // The workbook is written to the local file first, because the upload reads from
            // outputFileFullPath.
            workbook.write(fos);
            long totalRowCount = getExcelTotalRowCount(workbook);
            /*上传文件*/
            String afterUploadFileName = storageFileHelper.getDefaultStorageFileOperate().uploadFile(uploadSavePath, excelExportConfig.getFileName(), excelExportConfig.getExcelFileType().toFileExt(), outputFileFullPath,excelExportConfig.getUserName());
            // The duration covers filling, writing and uploading, but not creating the temp file.
            long exportDuration = System.currentTimeMillis() - startExportTime;
            return new ExportExcelResult(true, "导出成功", afterUploadFileName, outputFileFullPath, totalRowCount, exportDuration);
        } catch (Exception e) {
            log.error("###AbstractExcelTemplateExportEngine.startTemplateExport.ERROR", e);
            return new ExportExcelResult(false, "导出过程中发生不可知的异常。异常错误：" + e.getMessage());
        } finally {
            // A failure while closing the workbook is only logged and does not change the result
            // already returned.
            try {
                if (workbook != null) {
                    workbook.close();
                }
            } catch (IOException ex) {
                log.error("###AbstractExcelTemplateExportEngine.startTemplateExport.close.Error###", ex);
            }
        }


    }

}
