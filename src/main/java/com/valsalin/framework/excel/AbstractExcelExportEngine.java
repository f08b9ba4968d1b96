/*
 * Exports tabular query results to an Excel file, saves it under a per-call temporary directory,
 * and optionally uploads it through a storage helper. Subclasses supply the row count, the row
 * data and the column headers, and may override the summary rows. Two paths exist. The synchronous
 * POI path builds a whole workbook in memory with typed cells and then writes it. The EasyExcel
 * path fetches data page by page, spreads it over several sheets, reports progress through a
 * ProgressHandler, and checks a shared task record for a user abort between steps. Each path has
 * an @Async wrapper that copies the caller's login info into the worker thread's ThreadLocal for
 * the run and clears it afterwards.
 */
package com.valsalin.framework.excel;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.util.ListUtils;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsalin.framework.auth.LoginUserInfoHelper;
import com.valsalin.framework.auth.model.LoginUserInfo;
import com.valsalin.framework.excel.model.ExcelHeadData;
import com.valsalin.framework.excel.model.TaskInfo;
import com.valsalin.framework.excel.progress.ProgressHandler;
import com.valsalin.framework.excel.util.ExcelRedisHelper;
import com.valsalin.framework.file.StorageFileHelper;
import com.valsalin.framework.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StopWatch;

/**
 * 导出主流程
 */
public abstract class AbstractExcelExportEngine {

    /**
     * Shared by both export paths and by the static helpers, so log lines carry this class name
     * whichever subclass runs.
     */
    private static final Logger log = LoggerFactory.getLogger(AbstractExcelExportEngine.class);
    /**
     * Upper bound applied in buildExcelContentData to the count reported back by the POI path; a
     * larger count from getTotalRowCount is clamped to this value.
     */
    private static final int MAX_EXPORT_ROW_NUM = 1000000;
    /**
     * Row-offset step used when computing the sheet row index in buildExcelContentData, so page
     * n's rows would start after n times this many rows.
     */
    private static final int MAX_PER_PAGE_ROW_NUM = 500;
    /**
     * Font name applied to every header and content style built by buildCellStyle.
     */
    private static final String DEFAULT_EXCEL_FONT_NAME = "simsun";
    private static final short DEFAULT_EXCEL_FONT_SIZE = 10;

    /**
     * 表头数据类型 NUMBER当成BigDecimal来落excel STRING当成String来落excel
     */
    public static final String EXCEL_HEAD_DATA_TYPE_NUMBER = "NUMBER";

    /**
     * INTEGER columns are written as whole numbers: any fractional text after the last dot is cut
     * off before Integer.parseInt.
     */
    public static final String EXCEL_HEAD_DATA_TYPE_INTEGER = "INTEGER";

    /**
     * STRING columns get the "text" data format and are written as cell strings, whatever type the
     * source value has.
     */
    public static final String EXCEL_HEAD_DATA_TYPE_STRING = "STRING";

    /**
     * 获取 总数据条数
     */
    public abstract int getTotalRowCount(JSONObject paramObj);

    /**
     * 获取数据
     */
    public abstract List<Map<String, Object>> getContentDatas(JSONObject paramObj);

    /**
     * 获取导出的表头
     */
    public abstract List<ExcelHeadData> getExcelHeadData(JSONObject paramObj);

    /**
     * 获取导出的 统计数据
     */
    protected List<Map<String, Object>> getColumnSummary(JSONObject paramObj) {
        // An empty list means no summary rows are appended even when isExportSummary is set;
        // subclasses override this to supply total rows.
        return new ArrayList<>();
    }

    /**
     * 异步导出入口
     *
     * @param paramObj          参数
     * @param excelExportConfig Excel导出配置
     * @param exportHeaders     导出自定义Headers 如果为null，则使用默认的getExcelHeadData方法获取
     * @return 导出结果。包含负责结果，下载地址等
     */
    @Async("dynamicAsyncExcelPoolTaskExecutor")
    public Future<ExportExcelResult> asyncStartExport(JSONObject paramObj, ExcelExportConfig excelExportConfig,
                                                      List<ExcelHeadData> exportHeaders, StorageFileHelper storageFileHelper) {
        // The try returns its own AsyncResult directly, so the finally reassignment only matters
        // for the return after a caught exception.
        ExportExcelResult exportExcelResult = null;
        try {
            // The login info travels inside paramObj because the pool thread does not share the
            // caller's ThreadLocal values; downstream code reading LoginUserInfoHelper needs it
            // set before startExport runs.
            if (paramObj.containsKey("loginUserInfo")) {
                LoginUserInfo loginUserInfo = paramObj.getObject("loginUserInfo", LoginUserInfo.class);
                LoginUserInfoHelper.setLoginUserInfoThreadLocal(loginUserInfo);
            }
            // startExport catches its own exceptions and returns a failure result, so the catch
            // below mainly sees errors from reading or setting the login info.
            exportExcelResult = startExport(paramObj, excelExportConfig, exportHeaders, storageFileHelper);
            return new AsyncResult<>(exportExcelResult);
        } catch (Exception e) {
            log.error("AbstractExcelTemplateExportEngine.asyncStartTemplateExport.ERROR", e);
        } finally {
            // Runs on every exit, including success, but only the post-catch return uses this
            // failure result. Clearing the ThreadLocal keeps a pooled thread from carrying this
            // user into its next task.
            exportExcelResult = new ExportExcelResult(false, "\u5f02\u6b65\u666e\u901a\u5bfc\u51fa\u8fc7\u7a0b\u4e2d\u53d1\u751f\u4e0d\u53ef\u77e5\u7684\u5f02\u5e38\u3002\u5f02\u5e38\u9519\u8bef");
            //删除会话里的LoginUserInfo对象
            LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
        }
        // Reached only after the catch branch, returning the fixed failure result built in the
        // finally block.
        return new AsyncResult<>(exportExcelResult);
    }

    /**
     * 异步导出入口
     *
     * @param paramObj          参数
     * @param excelExportConfig Excel导出配置
     * @param exportHeaders     导出自定义Headers 如果为null，则使用默认的getExcelHeadData方法获取
     * @return 导出结果。包含负责结果，下载地址等
     */
    @Async("dynamicAsyncExcelPoolTaskExecutor")
    public Future<ExportExcelResult> asyncStartEasyExport(JSONObject paramObj, ExcelExportConfig excelExportConfig,
                                                          List<ExcelHeadData> exportHeaders, StorageFileHelper storageFileHelper, ProgressHandler progressHandler) {
        // Same shape as asyncStartExport: success returns from inside the try, and the
        // finally-built failure result is returned only after an exception.
        ExportExcelResult exportExcelResult = null;
        try {
            // The thread-local login info is what the debug log in startExportEasy reads back; the
            // info log below records whether it was present.
            if (paramObj.containsKey("loginUserInfo")) {
                LoginUserInfo loginUserInfo = paramObj.getObject("loginUserInfo", LoginUserInfo.class);
                LoginUserInfoHelper.setLoginUserInfoThreadLocal(loginUserInfo);
                log.info("AbstractExcelExportEngine.asyncStartEasyExport={}", JSON.toJSONString(loginUserInfo));
            } else {
                log.info("AbstractExcelExportEngine.asyncStartEasyExport.noLoginUserInfo");
            }
            // startExportEasy returns failure results for its own errors and aborts, so exceptions
            // reaching the catch here come from the login-info handling.
            exportExcelResult = startExportEasy(paramObj, excelExportConfig, exportHeaders, storageFileHelper, progressHandler);
            return new AsyncResult<>(exportExcelResult);
        } catch (Exception e) {
            log.error("AbstractExcelTemplateExportEngine.asyncStartEasyExport.ERROR", e);
        } finally {
            // Overwrites the local variable on every path; the return inside the try has already
            // captured the success value, so only the catch path returns this.
            exportExcelResult = new ExportExcelResult(false, "\u5f02\u6b65\u666e\u901a\u5bfc\u51fa\u8fc7\u7a0b\u4e2d\u53d1\u751f\u4e0d\u53ef\u77e5\u7684\u5f02\u5e38\u3002\u5f02\u5e38\u9519\u8bef");
            //删除会话里的LoginUserInfo对象
            LoginUserInfoHelper.removeLoginUserInfoThreadLocal();
        }
        // Reached only after an exception, returning the failure result assigned in the finally
        // block.
        return new AsyncResult<>(exportExcelResult);
    }

    /**
     * 开始导出
     *
     * @param paramObj          参数
     * @param excelExportConfig Excel导出配置
     * @param exportHeaders     导出自定义Headers 如果为null，则使用默认的getExcelHeadData方法获取
     * @return 导出结果。包含负责结果，下载地址等
     */
    public ExportExcelResult startExport(JSONObject paramObj, ExcelExportConfig excelExportConfig, List<ExcelHeadData> exportHeaders, StorageFileHelper storageFileHelper) {
        // Held outside the try so the finally block can close the workbook on both success and
        // failure.
        Workbook wb = null;

        try {

            // Both null and an empty list fall back to the subclass headers, so callers pass null
            // to use the defaults.
            if (CollUtil.isEmpty(exportHeaders)) {
                //获取导出数据的Headers
                exportHeaders = getExcelHeadData(paramObj);
            }

            //构造Excel并填充数据
            if (excelExportConfig.getExcelFileType() == ExcelFileType.EXCEL2007) {
                // EXCEL2007 produces an .xlsx workbook. Every other file type falls to the HSSF
                // (.xls) workbook, whose 65536-row sheet limit applies.
                wb = new XSSFWorkbook();
            } else {
                wb = new HSSFWorkbook();
            }
            // A single sheet holds all rows on this path, unlike the EasyExcel path, which splits
            // data across sheets.
            Sheet sheet = wb.createSheet(excelExportConfig.getExportSheetName());

            if (log.isDebugEnabled()) {
                log.debug("###ExportExcelEngine.StartExport.Headers=" + exportHeaders.toString());
            }

            //设置表头
            this.buildExcelHeader(wb, sheet, exportHeaders);

            // The timed span covers content building and column resizing only; file saving and
            // upload are timed separately and are not in exportDuration.
            long startExportTime = System.currentTimeMillis();

            //设置每行每列的值
            long totalRowCount = this.buildExcelContentData(paramObj, wb, sheet, exportHeaders, excelExportConfig);

            // Resizing must come after content is built, because widths are derived from the
            // longest value found in each column.
            this.autoResizeExcelColumnWidth(sheet, exportHeaders);

            // exportDuration is taken here, so the returned duration excludes the later file write
            // and upload.
            long endExportTime = System.currentTimeMillis();

            if (log.isDebugEnabled()) {
                log.debug("###ExportExcelEngine.startExport.ExportTotalData.UsedTime={}, TotalRowNum={}",
                        (endExportTime - startExportTime),
                        totalRowCount);
            }

            //耗时
            long exportDuration = endExportTime - startExportTime;
            //构造本地临时文件用来存储导出文件，之后可上传到文件服务器
            String fullFileName = this.buildLocalTempExcelFile(excelExportConfig.getFileName(), excelExportConfig.getExcelFileType().toFileExt());

            // The workbook is fully in memory until this write; try-with-resources closes the
            // stream even if the write throws.
            long startSaveFile = System.currentTimeMillis();
            // fullFileName lies in a fresh UUID directory from buildLocalTempExcelFile, so
            // concurrent exports with the same file name do not overwrite each other.
            try (FileOutputStream fileOut = new FileOutputStream(fullFileName)) {
                wb.write(fileOut);
            }
            long endSaveFile = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("###ExportExcelEngine.startExport.SaveExportFile.UsedTime=" + (endSaveFile - startSaveFile));
            }
            // Remote folder is grouped by the current day, e.g. export/yyyy/MM/dd for the day of
            // the export.
            String uploadSavePath = "export/" + DateUtil.format(new Date(), "yyyy/MM/dd");
            // Without a storage helper the result's download name is simply the local temp path.
            String afterUploadFileName = fullFileName;
            // The upload receives the local file path plus the config's name, extension and user,
            // and its return value replaces the download name.
            if (storageFileHelper != null) {
                //上传文件，获取返回路径
                afterUploadFileName = storageFileHelper.getDefaultStorageFileOperate().uploadFile(uploadSavePath, excelExportConfig.getFileName(), excelExportConfig.getExcelFileType().toFileExt(), fullFileName
                        , excelExportConfig.getUserName());
            }
            // totalRowCount here is the count from getTotalRowCount after clamping to
            // MAX_EXPORT_ROW_NUM, not the number of rows actually written.
            return new ExportExcelResult(true, "\u5bfc\u51fa\u6210\u529f", afterUploadFileName, fullFileName, totalRowCount, exportDuration);
        } catch (Exception ex) {
            log.error("###ExportExcelEngine.startExport.Error###", ex);
            // Any exception, including header, query, file or upload errors, becomes a failure
            // result with the exception message appended, so callers never see a thrown exception
            // from this method.
            return new ExportExcelResult(false, "\u5bfc\u51fa\u8fc7\u7a0b\u4e2d\u53d1\u751f\u4e0d\u53ef\u77e5\u7684\u5f02\u5e38\u3002\u5f02\u5e38\u9519\u8bef\uff1a" + ex.getMessage());
        } finally {
            //关闭工作簿
            try {
                // wb is still null if the failure happened before a workbook was created, such as
                // in getExcelHeadData.
                if (wb != null) {
                    wb.close();
                }
            } catch (IOException ex) {
                log.error("###ExportExcelEngine.startExport.close.Error###", ex);
            }
        }

    }

    /**
     * 导出-使用easy模式，按sheet分批查询并写入数据，支持终止任务和进度更新
     **/
    public ExportExcelResult startExportEasy(JSONObject paramObj, ExcelExportConfig excelExportConfig, List<ExcelHeadData> exportHeaders, StorageFileHelper storageFileHelper,
                                             ProgressHandler progressHandler) {
        // Wall-clock start for the returned exportDuration, which spans counting, writing and
        // upload. The StopWatch times each phase separately for the logs.
        long startTime = System.currentTimeMillis();
        StopWatch watch = new StopWatch();
        long alreadyWriteRows = 0;
        // 从参数拿到业务taskId
        Long taskId = paramObj.getLong("taskId");
        // Kept outside the try so the finally block can finish the writer and release the file if
        // an error or abort leaves it open.
        ExcelWriter excelWriter = null;

        // Every early return inside this try still runs the finally block, which removes the task
        // record through ExcelRedisHelper.
        try {
            log.info("startExportEasy.taskId={},param={}", taskId, JSON.toJSONString(paramObj));
            //1.头部数据配置------表头
            if (CollUtil.isEmpty(exportHeaders)) {
                //获取导出数据的Headers
                exportHeaders = getExcelHeadData(paramObj);
            }

            // 返回的列
            List<String> colList = new ArrayList<>();
            // 小数点字段下标
            List<Integer> decimalColumnIndexList = new ArrayList<>();
            //需要规则合并的下标
            List<Integer> mergeColumnIndexList = new ArrayList<>();

            // Creates the unique temp directory up front; the file itself is only created once the
            // EasyExcel writer is built further down.
            String fullFileName = buildLocalTempExcelFile(excelExportConfig.getFileName(), excelExportConfig.getExcelFileType().toFileExt());
            //2.设置查询头部信息（二维）
            JSONObject copyParam = JSONObject.parseObject(paramObj.toJSONString());
            // Fills colList, decimalColumnIndexList and mergeColumnIndexList as side effects.
            // colList fixes the key order used to turn each row map into a cell list.
            List<List<String>> headList = convertExcelHead(exportHeaders, colList, decimalColumnIndexList, mergeColumnIndexList);

            //冻结列
            int freezeColumnSize = paramObj.getIntValue("freezeColumnSize");
            //冻结行-多行表头
            int freezeRowSize = paramObj.getIntValue("freezeRowSize");
            // 是否导出统计数据
            boolean isExportSummary = paramObj.getBooleanValue("isExportSummary");
            // getIntValue and getBooleanValue give 0 and false when the keys are missing, so
            // freezing and summary rows are off by default.
            log.info("startExportEasy.taskId={},freezeColumnSize={},freezeRowSize={},isExportSummary={}", taskId, freezeColumnSize, freezeRowSize, isExportSummary);

            // Checks for an abort before any query runs. The same check repeats before each costly
            // step so a user abort takes effect at the next step boundary.
            if (isAbortExportTask(taskId)) {
                updateProgress(progressHandler, taskId, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1", null);
                ExportExcelResult exportExcelResult = new ExportExcelResult(false, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1");
                exportExcelResult.setTaskStatus(TaskInfo.ABORT);
                return exportExcelResult;
            }

            // Each watch.start must be matched by a stop before the next start; the finally block
            // stops any phase left running by an early return.
            watch.start("startExportEasy.getTotalRowCount");
            // 进度-正在获取导出记录总数
            updateProgress(progressHandler, taskId, "\u6b63\u5728\u83b7\u53d6\u5bfc\u51fa\u8bb0\u5f55\u603b\u6570", 0L);
            //3.获取查询总数
            if (log.isDebugEnabled()) {
                log.debug("startExportEasy.taskId={},loginUserInfo={},param={}", taskId, JSON.toJSONString(LoginUserInfoHelper.getLoginUserInfoThreadLocal()), JSON.toJSONString(paramObj));
            }
            // Counting errors are handled here rather than by the outer catch, so the user sees a
            // specific progress message and the method returns before any file is written.
            Integer totalCount = null;
            try {
                totalCount = getTotalRowCount(paramObj);
            } catch (Exception e) {
                log.error("AbstractExcelExportEngine.startExportEasy.error,taskId={},paramObj={}", taskId, JSON.toJSONString(paramObj), e);
                updateProgress(progressHandler, taskId, "\u5bfc\u51fa\u5931\u8d25,\u83b7\u53d6\u5bfc\u51fa\u603b\u6570\u91cf\u5f00\u5c0f\u5dee\u4e86,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458", null);
                return new ExportExcelResult(false, "\u67e5\u8be2\u5bfc\u51fa\u6570\u636e\u6761\u6570\u5f00\u5c0f\u5dee\u4e86");
            }
            // Counting can be slow, so the abort flag is checked again right after it.
            if (isAbortExportTask(taskId)) {
                updateProgress(progressHandler, taskId, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1", null);
                ExportExcelResult exportExcelResult = new ExportExcelResult(false, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1");
                exportExcelResult.setTaskStatus(TaskInfo.ABORT);
                return exportExcelResult;
            }
            // With no rows there is nothing to write, and the export returns failure without
            // building a writer or uploading.
            if (totalCount == null || totalCount <= 0) {
                updateProgress(progressHandler, taskId, "\u5bfc\u51fa\u603b\u8bb0\u5f55\u6570\u4e3a0\u6761\uff0c\u65e0Excel\u6587\u4ef6", null);
                return new ExportExcelResult(false, "\u5bfc\u51fa0\u6761\u6570\u636e");
            }
            watch.stop();
            log.info("startExportEasy.getTotalRowCount.taskId={},time={}s,totalCount={}", taskId, watch.getLastTaskTimeMillis() / 1000, totalCount);

            int[] mergeColumnIndex = {0};
            mergeColumnIndexList.toArray();

            //easy-excel 4、填充表格业务内容
            ExcelWriterBuilder writerBuilder = EasyExcel.write(fullFileName)
                    // 这里放入动态头
                    .head(headList)
                    // 注册自己的策略
                    .registerWriteHandler(new ExcelCellWriteHandler(decimalColumnIndexList, totalCount))
                    // 冻结表头行
                    .registerWriteHandler(new FreezePaneWriteHandler(freezeColumnSize, freezeRowSize))
                    // 当前列的宽度自适应
                    .registerWriteHandler(new ExcelCellWidthWriteHandler());
            // The merge strategy is registered only when at least one header has its merge flag
            // set, passing the collected column indexes.
            if (CollUtil.isNotEmpty(mergeColumnIndexList)) {
                log.info("startExportEasy.mergeColumnIndex={}", JSON.toJSONString(mergeColumnIndexList));
                // 设置列的合并策略
                writerBuilder.registerWriteHandler(new ExcelFillCellRowMergeStrategy(1, mergeColumnIndexList.toArray(new Integer[0])));
            }
            // The writer owns the output file from here on; it must be finished to flush the
            // workbook to disk.
            excelWriter = writerBuilder.build();
            //每个sheet的行数
            Integer sheetDataRows = ExcelExportConfig.PER_SHEET_ROW_COUNT;
            //每次写入的数据量
            Integer writeDataRows = paramObj.getJSONObject("jsonData").getInteger("exportPerPageCount");
            // Page size comes from jsonData.exportPerPageCount, falling back to the config
            // default. jsonData must be present, otherwise the call above throws and the outer
            // catch returns failure.
            if (writeDataRows == null) {
                writeDataRows = ExcelExportConfig.PER_WRITE_ROW_COUNT;
            }
            //写满的sheet页数
            Integer mainPage = totalCount / sheetDataRows;
            // Ceiling division: sheets needed so each holds at most sheetDataRows rows, e.g. 2500
            // rows with 1000 per sheet gives 3 sheets.
            Integer sheetNum = totalCount % sheetDataRows == 0 ? (totalCount / sheetDataRows) : (totalCount / sheetDataRows + 1);
            //每个sheet页的写入次数
            Integer oneSheetWriteCount = null;

            // Number of page fetches for the last sheet, which usually holds fewer rows than a
            // full sheet.
            Integer lastSheetWriteCount = null;
            // Single-sheet case: all pages go on one sheet, e.g. 450 rows with 200 per page gives
            // ceil(450/200) = 3 writes.
            if (totalCount < sheetDataRows) {
                oneSheetWriteCount = totalCount % writeDataRows == 0 ? (totalCount / writeDataRows) : (totalCount / writeDataRows + 1);
                lastSheetWriteCount = oneSheetWriteCount;
            } else {
                // Pages per full sheet, rounded down. For example, 1000 rows per sheet with 300
                // per page gives 3 pages, so a full sheet carries 900 rows.
                oneSheetWriteCount = sheetDataRows / writeDataRows;
                //最后一个sheet
                lastSheetWriteCount = (totalCount % writeDataRows == 0 ? (totalCount / writeDataRows) : (totalCount / writeDataRows + 1)) - oneSheetWriteCount * (sheetNum - 1);
            }
            // Continuing the example, 2500 rows give 9 pages in total, and the last sheet gets 9 -
            // 3*2 = 3 pages.
            log.info("startExportEasy.writeExcel.taskId={},totalCount={},sheetNum={},oneSheetWriteCount={},lastSheetWriteCount={}", taskId, totalCount, sheetNum, oneSheetWriteCount, lastSheetWriteCount);

            //进度-即将开始导出更新
            updateProgress(progressHandler, taskId, "\u5373\u5c06\u5f00\u59cb\u5bfc\u51fa.....", 0L);
            // Last abort check before any data is fetched or written.
            if (isAbortExportTask(taskId)) {
                updateProgress(progressHandler, taskId, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1", null);
                ExportExcelResult exportExcelResult = new ExportExcelResult(false, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1");
                exportExcelResult.setTaskStatus(TaskInfo.ABORT);
                return exportExcelResult;
            }

            //6.采用批量写入
            watch.start("startExportEasy.writeExcel");
            // One buffer is reused for every page and cleared before each page is filled, so at
            // most one page of rows plus any summary rows is held at a time.
            List<List<Object>> dataList = new ArrayList<>();
            //每张sheet页写入数据
            for (int i = 0; i < sheetNum; i++) {
                // 获得数据
                WriteSheet writeSheet = EasyExcel.writerSheet(excelExportConfig.getExportSheetName() + i).build();
                // Full sheets use oneSheetWriteCount and only the final sheet uses
                // lastSheetWriteCount as its page count.
                for (int j = 0; j < (i != sheetNum - 1 ? oneSheetWriteCount : lastSheetWriteCount); j++) {
                    // Clearing before each page stops rows from the previous page being written
                    // again, because EasyExcel appends each write call's rows to the sheet.
                    dataList.clear();
                    // The page number counts from 1 and runs on across sheets.
                    int pageIndex = i * oneSheetWriteCount + j + 1;

                    // 动态构建新参数拼接查询条件
                    JSONObject jsonData = copyParam.getJSONObject("jsonData");
                    // The page number runs on across sheets: with 3 pages per sheet, sheet index
                    // 1, j = 0 requests page 4. It is set under several keys so different query
                    // implementations find it.
                    jsonData.put("pageIndex", pageIndex);
                    jsonData.put("pageNum", pageIndex);
                    jsonData.put("pageSize", writeDataRows);
                    // totalPage is the per-sheet page count, not the overall number of pages.
                    jsonData.put("totalPage", oneSheetWriteCount);
                    // copyParam is a JSON round-trip copy of paramObj, so these page keys never
                    // change the caller's object or the summary query built below.
                    copyParam.put("jsonData", jsonData);

                    // Initialised empty so the row loop is skipped if getContentDatas throws.
                    List<Map<String, Object>> resultList = new ArrayList<>();
                    log.info("startExportEasy.writeExcel.totalCount={},pageIndex={},pageSize={}", totalCount, pageIndex, writeDataRows);
                    try {
                        // Checked before each page query, so an abort stops the export before the
                        // next page is fetched.
                        if (isAbortExportTask(taskId)) {
                            updateProgress(progressHandler, taskId, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1", null);
                            ExportExcelResult exportExcelResult = new ExportExcelResult(false, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1");
                            exportExcelResult.setTaskStatus(TaskInfo.ABORT);
                            return exportExcelResult;
                        }
                        // A thrown exception ends the whole export with a specific progress
                        // message; a null return is not handled and would fail at
                        // resultList.size() in the outer catch.
                        resultList = getContentDatas(copyParam);
                    } catch (Exception e) {
                        log.error("AbstractExcelExportEngine.startExportEasy.getContentDatas.error,taskId={},paramObj={}", taskId, JSON.toJSONString(paramObj), e);
                        updateProgress(progressHandler, taskId, "\u5bfc\u51fa\u5931\u8d25,\u67e5\u8be2\u6570\u636e\u5f00\u5c0f\u5dee\u4e86,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458", null);
                        return new ExportExcelResult(false, "\u67e5\u8be2\u6570\u636e\u5f00\u5c0f\u5dee\u4e86");
                    }

                    // Cells follow colList order, so each row list lines up with the head list
                    // built by convertExcelHead.
                    for (int k = 0; k < resultList.size(); k++) {
                        Map<String, Object> item = resultList.get(k);
                        List<Object> rowList = new ArrayList<>();
                        // 每个单元格要根据实际情况转换，仅仅转换日期时间
                        for (String columnName : colList) {
                            // A key missing from the row map yields null, which becomes an empty
                            // string cell.
                            Object colObj = item.get(columnName);
                            // Every value, numbers included, is written as text; dates become
                            // yyyy-MM-dd HH:mm:ss. Decimal display for NUMBER columns is handled
                            // by ExcelCellWriteHandler through the collected indexes.
                            String colVal = formatDefaultDataValue(colObj);
                            rowList.add(colVal);
                        }
                        // A row list is added only for rows the query returned, so a short last
                        // page simply writes fewer rows.
                        dataList.add(rowList);
                    }

                    //页码等于每个sheet页写入次数时，追加合计数据
                    if (isExportSummary && Objects.equals(j + 1, i != sheetNum - 1 ? oneSheetWriteCount : lastSheetWriteCount)) {
                        // The summary query copies the original paramObj again and removes
                        // pageSize and pageIndex, so the totals cover the full query rather than
                        // one page.
                        JSONObject copySumParam = JSONObject.parseObject(paramObj.toJSONString());
                        // Built on the last page of every sheet, so each sheet ends with its own
                        // summary rows after its data.
                        List<Map<String, Object>> summaryResult = new ArrayList<>();
                        JSONObject copyJsonData = copySumParam.getJSONObject("jsonData");
                        // Removing pageSize and pageIndex leaves the query unpaged; pageNum and
                        // totalPage are only set on copyParam, so they never reach this copy.
                        copyJsonData.remove("pageSize");
                        copyJsonData.remove("pageIndex");
                        copySumParam.put("jsonData", copyJsonData);
                        // 获取当前查询条件下的总和
                        List<Map<String, Object>> totalSummaryResult = getColumnSummary(copySumParam);
                        // Copied into a fresh list so the check below and the row conversion work
                        // the same whatever list type the subclass returns.
                        summaryResult.addAll(totalSummaryResult);

                        // Summary maps are converted with the same colList order and formatting as
                        // data rows, so totals fall under their columns.
                        if (CollUtil.isNotEmpty(summaryResult)) {
                            for (int k = 0; k < summaryResult.size(); k++) {
                                Map<String, Object> item = summaryResult.get(k);
                                List<Object> rowList = new ArrayList<>();
                                for (String columnName : colList) {
                                    Object colObj = item.get(columnName);
                                    String colVal = formatDefaultDataValue(colObj);
                                    rowList.add(colVal);
                                }
                                dataList.add(rowList);
                            }
                        }
                    }
                    // Write failures are handled here with their own progress message instead of
                    // falling to the outer catch.
                    try {
                        // Last chance to stop before this page's rows are committed to the file.
                        if (isAbortExportTask(taskId)) {
                            updateProgress(progressHandler, taskId, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1", null);
                            ExportExcelResult exportExcelResult = new ExportExcelResult(false, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1");
                            exportExcelResult.setTaskStatus(TaskInfo.ABORT);
                            return exportExcelResult;
                        }
                        // Appends the buffered rows to this sheet; the first write to a sheet also
                        // writes its header row.
                        excelWriter.write(dataList, writeSheet);
                    } catch (Exception e) {
                        log.error("ExcelWriter.write.error.taskId={}", taskId, e);
                        updateProgress(progressHandler, taskId, "\u5bfc\u51fa\u5931\u8d25,\u751f\u6210excel\u6587\u4ef6\u5f00\u5c0f\u5dee,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458", null);
                        return new ExportExcelResult(false, "\u751f\u6210\u5bfc\u51faexcel\u6587\u4ef6\u5f00\u5c0f\u5dee\u4e86");
                    }
                    // Counts only query rows, not summary rows, so progress compares like with
                    // like against totalCount.
                    alreadyWriteRows += resultList.size();
                    // 进度-导出百分比更新
                    String writePercent = calculatePercent(alreadyWriteRows, totalCount);
                    //总xxx条数据,已写入xx条,约xx%;
                    updateProgress(progressHandler, taskId, String.format("\u603b%s\u6761\u6570\u636e,\u5df2\u5199\u5165%s\u6761,\u7ea6%s", totalCount, alreadyWriteRows, writePercent), alreadyWriteRows);
                }
            }
            // The buffer is emptied once the last page has been written.
            dataList.clear();
            // Reported before finish, which is where EasyExcel flushes the workbook to disk.
            updateProgress(progressHandler, taskId, "\u6587\u4ef6\u5199\u5165\u6210\u529f,\u51c6\u5907\u4e0a\u4f20", null);
            // 关闭流
            excelWriter.finish();
            // Setting the writer to null stops the finally block from finishing it a second time.
            excelWriter = null;
            // Stops the write phase so its time can be logged before the upload phase starts
            // timing.
            watch.stop();
            log.info("startExportEasy.writeExcel.taskId={},time={}s", taskId, watch.getLastTaskTimeMillis() / 1000);
            // An abort after the file is complete still skips the upload and returns ABORT.
            if (isAbortExportTask(taskId)) {
                updateProgress(progressHandler, taskId, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1", null);
                ExportExcelResult exportExcelResult = new ExportExcelResult(false, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1");
                exportExcelResult.setTaskStatus(TaskInfo.ABORT);
                return exportExcelResult;
            }

            // Timing for the upload phase, read back below for the logged rate.
            watch.start("startExportEasy.uploadExcelFile");
            //7.上传文件
            String uploadSavePath = "export/" + DateUtil.format(new Date(), "yyyy/MM/dd");
            // Stays the local temp path when no storage helper is given, so the result then points
            // at the local file.
            String afterUploadFileName = fullFileName;

            // Size is read from the finished local file and used only for the logged upload rate.
            double fileSizeMb = FileUtil.getFileSizeWithMb(afterUploadFileName);
            //预测上传时间
            String predictUploadTime = "";
            // predictUploadTime here is always the empty string literal set just above.
            log.info("startExportEasy.excelFile.taskId={},size={}mb,predictUploadTime={}", taskId, fileSizeMb, predictUploadTime);
            // Sent before the upload starts, since the upload may take a while.
            updateProgress(progressHandler, taskId, String.format("\u5f00\u59cb\u4e0a\u4f20\u6587\u4ef6"), null);

            // The abort check sits inside this branch, so it runs only when an upload is about to
            // happen.
            if (storageFileHelper != null) {
                // Last abort check, right before the upload.
                if (isAbortExportTask(taskId)) {
                    updateProgress(progressHandler, taskId, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1", null);
                    ExportExcelResult exportExcelResult = new ExportExcelResult(false, "\u7528\u6237\u7ec8\u6b62\u4efb\u52a1");
                    exportExcelResult.setTaskStatus(TaskInfo.ABORT);
                    return exportExcelResult;
                }
                //上传文件，获取返回路径
                afterUploadFileName = storageFileHelper.getDefaultStorageFileOperate().uploadFile(uploadSavePath, excelExportConfig.getFileName(), excelExportConfig.getExcelFileType().toFileExt(),
                        fullFileName, excelExportConfig.getUserName());
            }
            // Stops the upload phase whether or not an upload ran, so the last task time is near
            // zero without a helper.
            watch.stop();

            // Whole seconds only, so uploads under a second read as 0 and calculateUploadRate then
            // reports the file size itself.
            long actualUploadTimeSecond = watch.getLastTaskTimeMillis() / 1000;
            // 文件实际上传速度MB/S
            String actualUploadRate = this.calculateUploadRate(fileSizeMb, actualUploadTimeSecond);
            // The rate is logged for diagnosis only; it is not part of the result.
            log.info("startExportEasy.uploadExcelFile.taskId={},time={}s,actualUploadRate={}MB/s", taskId, actualUploadTimeSecond, actualUploadRate);

            // Taken after the upload, so exportDuration here includes counting, writing and
            // uploading.
            long endTime = System.currentTimeMillis();
            // Unlike startExport, this duration covers the whole run from method entry.
            long exportDuration = endTime - startTime;
            // prettyPrint lists every phase started on the watch with its time and share.
            log.info(watch.prettyPrint());
            //进度-导出完成更新
            updateProgress(progressHandler, taskId, "\u5bfc\u51fa\u5b8c\u6210", null);
            // Reports the queried totalCount, not alreadyWriteRows, as the row count.
            return new ExportExcelResult(true, "\u5bfc\u51fa\u6210\u529f", afterUploadFileName, fullFileName, totalCount, exportDuration);
        } catch (Exception e) {
            // Any unexpected exception ends up here, and control then reaches the generic failure
            // progress update and result after the finally block.
            log.error("startExportEasy.ERROR", e);
        } finally {
            // The watch may still be running if an early return or exception interrupted a phase;
            // stop errors are logged so cleanup can continue.
            try {
                // Stopping an idle StopWatch would throw, hence the isRunning check.
                if (watch.isRunning()) {
                    watch.stop();
                }
            } catch (Exception e) {
                log.error("AbstractExcelExportEngine.startExportEasy.watchStop.error,paramObj={}", JSON.toJSONString(paramObj), e);
            }
            // Releases the output file when the writer was left open by an early return or
            // exception.
            try {
                // excelWriter is null after a normal finish, so this only acts on early exits.
                if (excelWriter != null) {
                    excelWriter.finish();
                }
            } catch (Exception e) {
                log.error("AbstractExcelExportEngine.startExportEasy.excelWriterFinish.error,taskId={}", taskId, e);
            }
            // 业务执行完成、删除redis中当前任务编号
            ExcelRedisHelper.removeTaskInfo(taskId);
        }
        // Reached only after the catch above; every other path has already returned.
        updateProgress(progressHandler, taskId, "\u5bfc\u51fa\u5931\u8d25", null);
        // The caller gets a generic failure while the specific cause stays in the log.
        return new ExportExcelResult(false, "\u5bfc\u51fa\u5931\u8d25");
    }

    /**
     * Thin delegate used at every progress step. alreadyFinishCount is null for status-only
     * messages and a row count for progress messages.
     */
    private void updateProgress(ProgressHandler progressHandler, Long taskId, String content, Long alreadyFinishCount) {
        // Dereferences progressHandler, so the easy export requires a non-null handler.
        progressHandler.updateProgress(taskId, content, alreadyFinishCount);
    }

    /**
     * 计算上传速度
     *
     * @param fileSizeMb
     * @param timeSecond
     * @return
     */
    private static String calculateUploadRate(double fileSizeMb, long timeSecond) {
        // Any formatting error yields an empty string, so a rate problem never breaks the export.
        try {
            // Guards against division by zero: a sub-second upload gives timeSecond 0, and the
            // size in MB is returned as the rate.
            if (timeSecond == 0) {
                return String.valueOf(fileSizeMb);
            }
            double rate = fileSizeMb / timeSecond;
            // Two decimals, half-up, e.g. 12.5 MB over 5 s gives "2.50".
            return NumberUtil.decimalFormat("#0.00", rate, RoundingMode.HALF_UP);
        } catch (Exception e) {
            log.error("AbstractExcelExportEngine.calculateUploadRate.ERROR");
            return "";
        }
    }

    private String predictUploadTime(double fileSizeMb) {
        try {
            //预估上传速率 MB/s
            double fileUploadRate = 0.267;
            double timeSecond = fileSizeMb / fileUploadRate;
            Long timeS = new Long(new Double(timeSecond).longValue());
            if (timeS < 60) {
                return timeS + "\u79d2";
            }
            long minute = timeS / 60;
            return minute + "\u5206";
        } catch (Exception e) {
            log.error("AbstractExcelExportEngine.calculateUploadTime.ERROR", e);
        }
        return "";
    }

    /**
     * 计算百分比
     *
     * @param x
     * @param y
     * @return
     */
    private String calculatePercent(double x, double y) {
        // A zero total yields an empty string instead of dividing by zero.
        if (y == 0) {
            return "";
        }
        // Percentage as a double, e.g. 250 of 1000 gives 25.0.
        double f = x * 100 / y;
        // Uses the default locale's number format, so the decimal and grouping symbols follow the
        // server locale.
        NumberFormat nf = NumberFormat.getNumberInstance();
        // Zero fraction digits with HALF_UP, e.g. 1 of 3 gives 33.33, shown as "33%", and 2 of 3
        // gives "67%".
        nf.setMaximumFractionDigits(0);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        // Grouping makes large values show separators, but a percentage rarely reaches four
        // digits.
        nf.setGroupingUsed(true);
        return nf.format(f) + "%";
    }

    /**
     * 构造导出头（二维）
     *
     * @param exportHeaders
     * @param colList
     * @param decimalColumnIndexList 需要设置两位小数的字段下标
     * @param mergeColumnList
     * @return
     */
    private List<List<String>> convertExcelHead(List<ExcelHeadData> exportHeaders, List<String> colList, List<Integer> decimalColumnIndexList, List<Integer> mergeColumnList) {
        // Returns one single-element list per column, which EasyExcel reads as a one-row header.
        List<List<String>> headList = ListUtils.newArrayList();
        // A mutable counter the lambda can increment, giving each header's column index in list
        // order.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        // The three output lists are filled in the same order as exportHeaders, so index i in each
        // refers to the same column.
        exportHeaders.stream().forEach(excelHeadData -> {
            List<String> headColumn = ListUtils.newArrayList();
            // The display name becomes the header cell text.
            headColumn.add(excelHeadData.getName());
            headList.add(headColumn);
            // The data-map key used later to pull each cell value from a row map.
            colList.add(excelHeadData.getColname());
            // Only NUMBER columns are flagged for decimal formatting; INTEGER and STRING columns
            // are not. getType must be non-null here.
            if (excelHeadData.getType().equals(EXCEL_HEAD_DATA_TYPE_NUMBER)) {
                decimalColumnIndexList.add(atomicInteger.get());
            }
            // Objects.equals against true treats a false merge flag as not mergeable.
            if (Objects.equals(excelHeadData.isMerge(), true)) {
                mergeColumnList.add(atomicInteger.get());
            }
            // Incremented for every header, flagged or not, so indexes match the column positions.
            atomicInteger.incrementAndGet();
        });
        return headList;
    }

    /**
     * 评估数据量大小
     *
     * @return
     */
    public long getExcelTotalRowCount(Workbook workbook) {
        //获取Excel中数据总数
        int numberOfSheet = workbook.getNumberOfSheets();

        // Sums per-sheet last row indexes. getLastRowNum is zero-based, so a sheet with a header
        // at row 0 and data in rows 1 to 10 adds 10, i.e. data rows excluding the header.
        long totalRowCount = 0;
        for (int i = 0; i < numberOfSheet; i++) {
            Sheet sheet = workbook.getSheetAt(i);
            totalRowCount += sheet.getLastRowNum();
        }
        return totalRowCount;
    }

    /**
     * 填充内容数据
     */
    private long buildExcelContentData(JSONObject paramObj, Workbook wb, Sheet sheet, List<ExcelHeadData> exportHeaders, ExcelExportConfig excelExportConfig) throws IOException, InterruptedException {

        // JSON round-trip copy, so the data query gets its own parameter object separate from
        // paramObj.
        JSONObject copyParam = JSONObject.parseObject(paramObj.toJSONString());

        //计算所有数据
        long totalRowCount = getTotalRowCount(paramObj);

        // Clamps only the reported count; the query below is not limited by it.
        if (totalRowCount > MAX_EXPORT_ROW_NUM) {
            totalRowCount = MAX_EXPORT_ROW_NUM;
        }

        //最大页数
        long pages = 1;

        /**
         * 创建字符串 数值 整型样式
         */
        CellStyle strStyle = buildCellStyle(wb, false, false, EXCEL_HEAD_DATA_TYPE_STRING);
        // Styles are built once per export and shared by all cells of each type, rather than one
        // style per cell.
        CellStyle numStyle = buildCellStyle(wb, false, false, EXCEL_HEAD_DATA_TYPE_NUMBER);
        CellStyle intStyle = buildCellStyle(wb, false, false, EXCEL_HEAD_DATA_TYPE_INTEGER);
        //初始化数据
        for (int page = 0; page < pages; page++) {

            // 构造查询条件 获取数据
            int startindex = MAX_PER_PAGE_ROW_NUM * page;

            // Times the data query for the debug log.
            long startQueryData = System.currentTimeMillis();

            // Receives the whole copied parameter object; no page keys are added on this path.
            List<Map<String, Object>> rows = getContentDatas(copyParam);

            long endQueryData = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("###ExportExcelEngine.startExport.QueryExportData.UsedTime={};PageIndex={}", (endQueryData - startQueryData),
                        page);
            }


            // A null result is treated as no rows, so nothing is written.
            for (int row = 0; rows != null && row < rows.size(); row++) {
                Map<String, Object> rs = rows.get(row);
                // The +1 keeps sheet row 0 for the header written by buildExcelHeader; on page 0
                // the first data row lands at index 1.
                int rowIndex = (page * MAX_PER_PAGE_ROW_NUM) + row + 1;
                Row newExcelRow = sheet.createRow(rowIndex);
                for (int col = 0; col < exportHeaders.size(); col++) {
                    ExcelHeadData header = exportHeaders.get(col);
                    Cell cell = newExcelRow.createCell(col);
                    // The column type picks the writer and style. INTEGER and NUMBER share
                    // parseCellNumberType, which checks the type again to choose the conversion.
                    switch (header.getType()) {
                        case EXCEL_HEAD_DATA_TYPE_STRING:
                            this.parseCellStringType(strStyle, cell, rs, header);
                            break;
                        case EXCEL_HEAD_DATA_TYPE_INTEGER:
                            this.parseCellNumberType(intStyle, cell, rs, header);
                            break;
                        case EXCEL_HEAD_DATA_TYPE_NUMBER:
                            this.parseCellNumberType(numStyle, cell, rs, header);
                            break;
                        // An unknown or mixed-case type leaves the created cell empty and only
                        // logs a warning with a one-based column number.
                        default:
                            if (log.isWarnEnabled()) {
                                log.warn("###ExportExcelEngine.startExport.BuildRow.Type InValid. Row={}, Col={}", rowIndex, (col + 1));
                            }
                    }
                }
                if (excelExportConfig.getExcelFileType() == ExcelFileType.EXCEL2007 && row % 100 == 0) {
                    if (sheet instanceof SXSSFSheet) {
                        ((SXSSFSheet) sheet).flushRows(100);
                    }
                }
                //休眠1毫秒让其他任务快速执行
                Thread.sleep(1);
            }
            // Releases the fetched rows once they are copied into the sheet.
            if (CollUtil.isNotEmpty(rows)) {
                rows.clear();
            }
        }
        return totalRowCount;
    }

    /**
     * Column width is derived from the longest cell value found in each header column, over every
     * row including the header.
     */
    private void autoResizeExcelColumnWidth(Sheet sheet, List<ExcelHeadData> exportHeaders) {
        // Maps column index to the largest value length in bytes, in the platform default charset.
        Map<Integer, Integer> colMap = new HashMap<>(exportHeaders.size());
        // Scans column by column, reading every row for each column.
        for (int i = 0; i < exportHeaders.size(); i++) {
            // getLastRowNum is inclusive, hence the <=.
            for (int j = 0; j <= sheet.getLastRowNum(); j++) {
                Row row = sheet.getRow(j);
                // Rows never created come back null and are skipped.
                if (row != null) {
                    Cell cell1 = row.getCell(i);
                    String value = getCellValue(cell1);
                    Integer columnSize = colMap.get(i);
                    // Keeps the maximum byte length: for example, values "ab" and "abcd" leave 4
                    // for that column.
                    if (value != null) {
                        if (columnSize == null) {
                            // Byte length rather than character count, so multi-byte text gets a
                            // wider column than the same number of ASCII characters.
                            colMap.put(i, value.getBytes().length);
                        } else if (value.getBytes().length > columnSize) {
                            colMap.put(i, value.getBytes().length);
                        }
                    }
                }

            }
        }

        // Width units are 1/256 of a character, doubled here: a 4-byte maximum gives 4*256*2 =
        // 2048 units.
        for (int i = 0; i < exportHeaders.size(); i++) {
            // Only widths below 255*256 = 65280 units are applied, i.e. values up to 127 bytes;
            // longer columns keep their default width.
            if (colMap.get(i) * 256 * 2 < 255 * 256) {
                sheet.setColumnWidth(i, colMap.get(i) * 256 * 2);
            }
        }
    }

    /**
     * 构造表头行
     */
    private void buildExcelHeader(Workbook wb, Sheet sheet, List<ExcelHeadData> exportHeaders) {

        // A bold, dark-blue, text-format style shared by all header cells.
        CellStyle headStyle = buildCellStyle(wb, true, false, EXCEL_HEAD_DATA_TYPE_STRING);

        // Row 0 is the header, which is why content rows start at index 1.
        Row newExcelRow = sheet.createRow(0);

        // A null header list leaves an empty header row.
        if (exportHeaders != null) {
            for (int i = 0; i < exportHeaders.size(); i++) {
                ExcelHeadData header = exportHeaders.get(i);
                // Header cells are placed by list position, matching the content column indexes.
                Cell cell = newExcelRow.createCell((short) i);
                cell.setCellType(CellType.STRING);
                cell.setCellStyle(headStyle);
                String colName = header.getName();
                cell.setCellValue(colName);
            }
        }
    }

    /**
     * 把数字数据填入指定单元格，转换失败时按字符串写入
     */
    private void parseCellNumberType(CellStyle numStyle, Cell cell, Map<String, Object> rs, ExcelHeadData header) {
        // The header's colname is the key into the row map.
        String columnName = header.getColname();
        // Formatted up front so the catch branch can fall back to the same text if numeric parsing
        // fails.
        String columnStrValue = formatDefaultDataValue(rs.get(columnName));
        // A null value leaves the cell created but empty and unstyled.
        if (rs.get(columnName) != null) {
            try {
                Object columnObjValue = rs.get(columnName);
                // Set to numeric before conversion. If parsing fails, the string value set in the
                // catch replaces it.
                cell.setCellType(CellType.NUMERIC);
                cell.setCellStyle(numStyle);
                //整型或者精度
                if (header.getType().equals(EXCEL_HEAD_DATA_TYPE_INTEGER)) {
                    // Keeps the text before the last dot, so "12.7" becomes 12: a truncation, not
                    // a rounding.
                    if (columnStrValue.contains(".")) {
                        columnStrValue = StrUtil.subBefore(columnStrValue, ".", true);
                    }
                    // Values that are not plain integers or exceed int range, such as "3000000000"
                    // or "N/A", throw and fall to the string fallback.
                    cell.setCellValue(Integer.parseInt(columnStrValue));
                } else if (header.getType().equals(EXCEL_HEAD_DATA_TYPE_NUMBER)) {
                    // Removes grouping commas so "1,234.50" parses as 1234.50.
                    if (columnStrValue.contains(",")) {
                        columnStrValue = columnStrValue.replaceAll(",", "");
                    }
                    // Parsing through BigDecimal accepts plain and exponent forms; the cell stores
                    // the double, so very long decimals lose precision.
                    BigDecimal decimal = new BigDecimal(columnStrValue);
                    // Display uses the style's built-in "0.00" format, so 1234.5 shows as 1234.50.
                    cell.setCellValue(decimal.doubleValue());
                } else {
                    cell.setCellValue(columnStrValue);
                }
            } catch (Exception e) {
                // Any conversion failure writes the original formatted text, so no data is
                // dropped.
                cell.setCellValue(columnStrValue);
            }
        }
    }

    /**
     * 字符串列填入指定单元格
     */
    private void parseCellStringType(CellStyle strStyle, Cell cell, Map<String, Object> rs, ExcelHeadData header) {
        // The header's colname is the key into the row map.
        String columnName = header.getColname();
        // A null value leaves the cell blank and unstyled.
        if (rs.get(columnName) != null) {
            // Numbers and dates are turned into text too, so a STRING column always shows the
            // value's text form.
            String columnValue = formatDefaultDataValue(rs.get(columnName));
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(strStyle);
            cell.setCellValue(columnValue);
        }
    }

    /**
     * Numeric cells come back as a double's text, e.g. 5 gives "5.0", which adds two bytes to the
     * measured width. Any other type is read as a string cell value.
     */
    private String getCellValue(Cell cell) {
        if (cell.getCellType() == CellType.STRING) {
            return String.valueOf(cell.getStringCellValue());
        } else if (cell.getCellType() == CellType.NUMERIC) {
            return String.valueOf(cell.getNumericCellValue());
        } else
            return String.valueOf(cell.getStringCellValue());

    }

    /**
     * Each call creates a new font and style in the workbook, which is why callers build the few
     * styles once and reuse them.
     */
    private CellStyle buildCellStyle(Workbook wb, boolean isBold, boolean isNotNull, String type) {

        // Every style gets the same default font name and size from the class constants.
        Font font = wb.createFont();
        font.setFontHeightInPoints(DEFAULT_EXCEL_FONT_SIZE);
        font.setFontName(DEFAULT_EXCEL_FONT_NAME);

        // Header styling: bold and dark blue.
        if (isBold) {
            font.setColor(IndexedColors.DARK_BLUE.getIndex());
            font.setBold(true);
        }

        // Applied after the bold color, so red wins when both flags are set.
        if (isNotNull) {
            font.setColor(IndexedColors.RED.getIndex());
        }

        // The style is bound to this workbook and cannot be reused across workbooks.
        CellStyle style = wb.createCellStyle();
        style.setFont(font);

        // The format table is used for the text and General formats; the NUMBER branch uses a
        // built-in index instead.
        DataFormat format = wb.createDataFormat();
        // Case-insensitive type matching; a type matching none of the three keeps the workbook's
        // default format.
        if (StringUtils.equalsIgnoreCase(EXCEL_HEAD_DATA_TYPE_STRING, type)) {
            style.setDataFormat(format.getFormat("text"));
        } else if (StringUtils.equalsIgnoreCase(EXCEL_HEAD_DATA_TYPE_INTEGER, type)) {
            style.setDataFormat(format.getFormat("General"));
        } else if (StringUtils.equalsIgnoreCase(EXCEL_HEAD_DATA_TYPE_NUMBER, type)) {
            // Built-in "0.00" gives two decimals on display without changing the stored value.
            style.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
        }

        return style;
    }

    /**
     * Shared formatter for every cell value on both export paths, so dates look the same
     * everywhere.
     */
    private String formatDefaultDataValue(Object dataValue) {
        // java.util.Date and LocalDateTime both become yyyy-MM-dd HH:mm:ss. Other date types, such
        // as LocalDate, fall through to toString.
        if (dataValue instanceof Date) {
            return FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format((Date) dataValue);
        }
        if (dataValue instanceof LocalDateTime) {
            return LocalDateTimeUtil.format((LocalDateTime) dataValue, "yyyy-MM-dd HH:mm:ss");
        }
        // null becomes an empty string, so missing values never appear as the text "null".
        return dataValue == null ? "" : dataValue.toString();
    }

    /**
     * 生成Excel临时文件存储路径
     *
     * @param fileName 导出文件名称 不包含文件扩展名
     * @param fileExt  导出文件扩展名 如.xlsx .xls
     * @return
     * @throws Exception
     */
    public String buildLocalTempExcelFile(String fileName, String fileExt) throws Exception {

        // The base directory is resolved from a fixed location through ResourceUtils, giving its
        // path component.
        String tempPath = ResourceUtils.getURL("/home/admin/tmp").getPath();

        // A dash-free UUID gives each export its own directory, so identical file names from
        // concurrent exports never collide.
        String uuid = UUID.randomUUID().toString().replace("-", "");

        // Grouping by day keeps each day's temp files in their own folder.
        String currentDate = FastDateFormat.getInstance("yyyyMMdd").format(new Date());
        // The result ends with a separator, so fileName and fileExt can be appended directly.
        tempPath = tempPath + File.separator + currentDate + File.separator + "export" + File.separator + uuid + File.separator;

        // The UUID part makes the directory new on almost every call, so mkdirs normally runs.
        File savePathInfo = new File(tempPath);
        // An existing directory skips creation, so the method does not fail on a repeat path.
        if (!savePathInfo.isDirectory()) {
            boolean mkResult = savePathInfo.mkdirs();
            // mkdirs returns false when it cannot create the directories; throwing stops the
            // export before any writer opens a file.
            if (!mkResult) {
                throw new Exception("ExportExcelEngine.buildLocalTempExcelFile MkDir Failed");
            }
        }
        // fileExt must include its dot, e.g. "report" and ".xlsx" give report.xlsx.
        return tempPath + fileName + fileExt;
    }

    /**
     * 导出-检查当前任务是否被终止
     */
    private boolean isAbortExportTask(Long taskId) {
        // Any lookup error is logged and treated as not aborted, so a failing task store never
        // stops an export by itself.
        try {
            // Reads the shared task record that the abort request updates.
            TaskInfo taskInfo = ExcelRedisHelper.selectTaskInfo(taskId);
            // A missing record counts as not aborted, so exports without a stored task run to the
            // end.
            if (taskInfo == null) {
                log.info("AbstractExcelExportEngine.checkTaskStatus.taskInfo.null.taskId={}", taskId);
                return false;
            }
            // Case-insensitive match on the ABORT status.
            if (StringUtils.equalsIgnoreCase(taskInfo.getStatus(), TaskInfo.ABORT)) {
                // The abort time is refreshed on every check that sees ABORT and saved back. The
                // caller returns right after a true result, so in practice this happens once per
                // run.
                taskInfo.setAbortTime(new Date());
                //放回redis
                ExcelRedisHelper.saveTask(taskId, taskInfo);
                log.info("AbstractExcelExportEngine.checkTaskStatus.taskInfo.abort.taskId={}", taskId);
                return true;
            }
        } catch (Exception e) {
            log.error("AbstractExcelExportEngine.checkTaskStatus.error", e);
        }
        // Reached when the status is anything other than ABORT, or after a caught error.
        return false;
    }

    public static void main(String[] args) {

        String requestJson = "{\"tableName\":\"sg_b_phy_in_notices\",\"jsonData\":{\"searchCondition\":[],\"pageSize\":20,\"pageIndex\":1}}\n";
        JSONObject jsonObject = JSON.parseObject(requestJson);
        jsonObject.getJSONObject("jsonData").remove("pageSize");
        jsonObject.getJSONObject("jsonData").remove("pageIndex");
        System.out.println();
    }
}
