/*
 * Reads an uploaded Excel workbook into row maps through easypoi with a verify handler, records
 * rows that fail validation with their sheet and row number, and builds error workbooks that are
 * uploaded through the storage helper, returning the stored path. checkTitle checks the file type,
 * resolves sheet numbers by sheet name and checks title rows before any data is read.
 * convertImportData then imports one table config, handleImageUpload matches embedded pictures to
 * rows, and the two export methods reopen the original stream to write messages back into the
 * sheets. Row maps share the keys "excelRowNum" and "异常信息" across these steps, and checkSheetName
 * writes sheet numbers into the configs that every later step reads.
 */
package com.valsalin.framework.excel.handler;

import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.result.ExcelImportResult;
import cn.afterturn.easypoi.util.PoiCellUtil;
import cn.afterturn.easypoi.util.PoiPublicUtil;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.valsalin.framework.excel.ExcelFileType;
import com.valsalin.framework.excel.model.ImportColumnDataType;
import com.valsalin.framework.excel.model.ImportErrorMsgDto;
import com.valsalin.framework.excel.model.ImportTableConfig;
import com.valsalin.framework.excel.model.ImportTransferResult;
import com.valsalin.framework.excel.util.ExcelExportUtils;
import com.valsalin.framework.excel.util.FileUploadUtils;
import com.valsalin.framework.file.StorageFileHelper;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 导入excel文件处理器
 */
public class ExcelFileImportHandler extends AbstractFileImportHandler {

    private static final Logger log = LoggerFactory.getLogger(ExcelFileImportHandler.class);

    /**
     * 转换导入的数据
     *
     * @param inputStream       导入的文件
     * @param tableConfig       导入的模板配置
     * @return
     */
    @SneakyThrows
    @Override
    public ImportTransferResult  convertImportData(InputStream inputStream, ImportTableConfig tableConfig) {
        // 将excel文件转为指定的dto类
        ImportTransferResult convertResult = new ImportTransferResult();
        convertResult.setTableName(tableConfig.getTableName());
        // Title rows, start rows and sheet index all come from the table config; the sheet index
        // may have been rewritten by checkSheetName during checkTitle.
        ImportParams params = new ImportParams();
        // 标题行数
        params.setTitleRows(tableConfig.getTitleRow());
        // 数据开始行
        params.setStartRows(tableConfig.getStartRow());
        params.setStartSheetIndex(tableConfig.getSheetNo());
        // 开启校验
        params.setNeedVerify(true);

        //需要导入校验的字段
        String[] importFields = tableConfig.getNotNullColumnNames();
        // Import fields are passed to easypoi only when the config defines not-null column names;
        // otherwise the params keep their default.
        if (null != importFields) {
            params.setImportFields(importFields);
        }
        // 校验器设置
        String verifyHandler = tableConfig.getVerifyHandler();
        AbstractExcelVerifyHandler excelVerifyHandler;
        // A named verify handler bean overrides the default "dynamicExcelVerifyHandler"; the cast
        // throws ClassCastException if the bean is not an AbstractExcelVerifyHandler.
        if (StringUtils.isNotBlank(verifyHandler)) {
            excelVerifyHandler = (AbstractExcelVerifyHandler) ApplicationContextHelper.getBean(verifyHandler);
        } else {
            excelVerifyHandler = (AbstractExcelVerifyHandler) ApplicationContextHelper.getBean("dynamicExcelVerifyHandler");
        }
        // The handler holds the current table config so it can read column rules while easypoi
        // verifies each row; it is paired with clearCurrentTableConfig after the result is built.
        excelVerifyHandler.setCurrentTableConfig(tableConfig);
        params.setVerifyHandler(excelVerifyHandler);
        ExcelImportResult<Map<String, Object>>  result = null;
        // Rows come back as maps; those that fail verification land in the fail list, whose maps
        // carry "excelRowNum" and "excelErrorMsg" as read below.
        result = ExcelImportUtil.importExcelMore(inputStream, Map.class, params);

        //导入无误的内容
        convertResult.buildInfo(result);

        //导入校验失败的行内容
        boolean verifyFail = result.isVerifyFail();
        // With failures, each non-blank failed row becomes an error DTO. Without failures, every
        // good row gets a computed Excel row number i + titleRows + 1 + startRows + 1, e.g.
        // titleRows 1, startRows 0, list index 0 gives 0 + 1 + 1 + 0 + 1 = 3.
        if (verifyFail) {
            List<Map<String, Object>> failList = result.getFailList();
            List<ImportErrorMsgDto> failMsgList = new ArrayList<>();
            for (Map<String, Object> dto : failList) {
                //如果行内容全部都是null，则略过
                if (checkExcelLineSingleTableAllBlank(dto, tableConfig)) {
                    continue;
                }

                Integer rowNum = (Integer) dto.get("excelRowNum");

                //如果标志为空，则说明是最后一行
                if (null == rowNum) {
                    // A failed row without a row number is given the position after all good and
                    // failed rows, as computed by getExcelLastRowNo.
                    rowNum = getExcelLastRowNo(tableConfig, result);
                }
                String errorMsg = (String) dto.get("excelErrorMsg");
                ImportErrorMsgDto errorMsgDto = new ImportErrorMsgDto();
                errorMsgDto.setSheetNo(tableConfig.getSheetNo());
                errorMsgDto.setRowNo(rowNum);
                errorMsgDto.setErrorMsg(errorMsg);
                // The two bookkeeping keys are removed from the failed map itself before
                // serializing, so the stored JSON holds only column values.
                dto.remove("excelRowNum");
                dto.remove("excelErrorMsg");
                errorMsgDto.setValue(JSON.toJSONString(dto));
                failMsgList.add(errorMsgDto);
            }
            convertResult.setFailMsgList(failMsgList);
            //失败行全部为空行时视为校验通过，并补全最后一行的行号
            if (CollectionUtils.isEmpty(failMsgList) && CollectionUtils.isNotEmpty(result.getList())) {
                convertResult.setVerifyFail(false);

                Map<String, Object> lastLine = result.getList().get(result.getList().size() - 1);
                if (null != lastLine) {
                    Integer lastRowNum = (Integer) lastLine.get("excelRowNum");
                    if (null == lastRowNum) {
                        ((Map<String, Object>) result.getList().get(result.getList().size() - 1))
                                .put("excelRowNum", getExcelLastRowNo(tableConfig, result));
                    }
                }
            }
        } else {
            //列表序号 + 标题行数 + 开始行数，计算Excel行号
            for (int i = 0; i < result.getList().size(); i++) {
                ((Map<String, Object>) result.getList().get(i)).put("excelRowNum", i + params.getTitleRows() + 1 + params.getStartRows() + 1);
            }
        }
        // Clears the config set on the shared handler bean so the next import does not see this
        // table's rules.
        excelVerifyHandler.clearCurrentTableConfig();

        return convertResult;
    }

    /**
     * 写入导入格式校验错误的信息，按sheet分组追加
     *
     * @param masterTableConfig
     * @param failMsgList
     * @param inputStream
     * @return
     */
    @SneakyThrows
    @Override
    public String exportFormatErrorMsg(ImportTableConfig masterTableConfig,
                                       List<ImportTableConfig> slaveTableConfig,
                                       List<ImportErrorMsgDto> failMsgList,
                                       InputStream inputStream,
                                       StorageFileHelper storageFileHelper) {

        // The workbook is built from the original upload stream, so messages are written beside
        // the user's own data.
        Workbook workbook = null;
        try {
            workbook = WorkbookFactory.create(inputStream);
            //分sheet
            Map<Integer, List<ImportErrorMsgDto>> groupErrorMsgMap =
                    failMsgList.stream().collect(Collectors.groupingBy(ImportErrorMsgDto::getSheetNo));
            // Failures are grouped by sheet number, so each sheet is handled once with all of its
            // messages.
            for (Integer sheetNo : groupErrorMsgMap.keySet()) {
                //只需要在末尾 加异常信息行号 的即可
                List<ImportErrorMsgDto> sheetErrorMsgList = groupErrorMsgMap.get(sheetNo);
                // Messages are keyed by row number; two messages for the same row leave only the
                // later one in the map.
                Map<Integer, ImportErrorMsgDto> errorMsgMap = Maps.newHashMap();
                sheetErrorMsgList.stream().forEach(errorMsgDto -> {
                    errorMsgMap.put(errorMsgDto.getRowNo(), errorMsgDto);
                });
                //对每个sheet进行处理
                ImportTableConfig config = null;
                // The master config is used for its own sheet; otherwise the first slave config
                // with that sheet number is used, or null when none has it.
                if (masterTableConfig.getSheetNo() == sheetNo) {
                    config = masterTableConfig;
                } else {
                    config = slaveTableConfig.stream().filter(c -> c.getSheetNo() == sheetNo).findFirst().orElse(null);
                }
                //处理sheet
                ExcelExportUtils.appendErrorMsg(workbook, config, errorMsgMap);
            }
            // The uploader name is read from the user info's "userName" entry, or is empty when no
            // user info is set.
            String username = masterTableConfig.getUserInfo() != null ? masterTableConfig.getUserInfo().getString("userName") : "";
            return uploadWbFile(workbook, username, storageFileHelper);
        } finally {
            // Closing in finally releases the workbook whether the upload succeeds or throws.
            if (workbook != null) {
                workbook.close();
            }
        }
    }

    /**
     * 导出业务错误信息文件
     * @param masterTableConfig
     * @param slaveTableConfig
     * @param masterForeignColumn
     * @param masterDataResult
     * @param slaveDataMaps
     * @param failMsgList
     * @param inputStream
     * @param storageFileHelper
     * @return
     */
    @SneakyThrows
    @Override
    public String exportBusinessErrorMsg(ImportTableConfig masterTableConfig,
                                         List<ImportTableConfig> slaveTableConfig,
                                         ImportTableConfig.ImportColumnConfig masterForeignColumn,
                                         ImportTransferResult masterDataResult,
                                         Map<String,List<Map<String, Object>>> slaveDataMaps,
                                         List<ImportErrorMsgDto> failMsgList,
                                         InputStream inputStream,
                                         StorageFileHelper storageFileHelper) {
        //将数据及错误信息重新写入到各sheet
        Workbook workbook = null;
        try {
            workbook = WorkbookFactory.create(inputStream);
            // The lambdas below need an effectively final reference to the workbook.
            final Workbook finalWorkbook = workbook;
            //先获取导出的主表errormap
            if (CollectionUtils.isNotEmpty(slaveTableConfig)) {
                // Maps each master row's foreign key value, as a string, to that row's error
                // message; only master rows that have a failure message are entered.
                Map<String,String> masterCodes = Maps.newHashMap();
                // Maps the same foreign key value to the slave messages of the failed master row,
                // keyed by sheet number and then by Excel row number.
                Map<String,Map<Integer,Map<Integer,String>>> slaveErrorMsgSheetMap = Maps.newHashMap();
                // Master rows are matched to failures by comparing "excelRowNum" with each
                // message's row number; if two failed rows share a key, the later one wins.
                masterDataResult.getList().stream().forEach(m->{
                    Integer num = (Integer)m.get("excelRowNum");
                    for (ImportErrorMsgDto msg: failMsgList) {
                        if (msg.getRowNo().equals(num)) {
                            masterCodes.put(getStringValue(m.get(masterForeignColumn.getName())),msg.getErrorMsg());
                            slaveErrorMsgSheetMap.put(getStringValue(m.get(masterForeignColumn.getName())),msg.getSlaveErrorMsg());
                        }
                    }
                });
                //根据sheetNo分组得到子表配置
                Map<Integer, List<ImportTableConfig>> slaveSheetMap = slaveTableConfig.stream().collect(Collectors.groupingBy(ImportTableConfig::getSheetNo));
                // Slave configs sharing a sheet are handled together, since a sheet can hold
                // several tables.
                slaveSheetMap.entrySet().forEach(sMap->{
                    Integer sheetNo = sMap.getKey();
                    //相同sheet存在有多个模板配置(表)，需取sheet页最长的导入数据
                    List<ImportTableConfig> tempSlaveList = sMap.getValue();
                    // Columns of every table on the sheet are gathered so the rewritten sheet
                    // keeps all of their headers.
                    List<ImportTableConfig.ImportColumnConfig> tempColumnList = new ArrayList<>();
                    tempSlaveList.stream().forEach(temp->{
                        tempColumnList.addAll(temp.getColumns());
                    });
                    int max = 0;
                    List<Map<String, Object>> mapList = new ArrayList<>();
                    // Defaults to the first table on the sheet, which is kept when no table has a
                    // related failed row.
                    ImportTableConfig tempSlave = tempSlaveList.get(0);
                    for (ImportTableConfig tableConfig : tempSlaveList) {
                        //找出子表中的外键索引
                        ImportTableConfig.ImportColumnConfig childForeignColumn = tableConfig.getColumns().stream().filter(ImportTableConfig.ImportColumnConfig::isForeign).findFirst().orElse(null);
                        //子表数据关联主表Excel取出的异常数据，并用主表对应的异常信息
                        List<Map<String, Object>> tempDataList = slaveDataMaps.get(tableConfig.getTableName()).stream()
                                .filter(m->masterCodes.containsKey(getStringValue(m.get(childForeignColumn.getName()))))
                                .map(m->{
                                    //有子表错误信息时取子表行的错误信息，否则使用主表对应的
                                    Map<Integer,Map<Integer,String>> slaveErrorMsg = slaveErrorMsgSheetMap.get(getStringValue(m.get(childForeignColumn.getName())));
                                    // Only slave rows whose foreign key points at a failed master
                                    // row survive the filter, and each gets its message under
                                    // "异常信息".
                                    String errorMsg = "";
                                    // When slave messages exist for the key, only this row's own
                                    // message for this sheet is used and the row keeps an empty
                                    // message if it has none; the master message is used only when
                                    // the key has no slave messages at all.
                                    if (slaveErrorMsg != null) {
                                        Map<Integer,String> slaveRowErrorMsg = slaveErrorMsg.get(sheetNo);
                                        if (slaveRowErrorMsg != null) {
                                            // Looks up this slave row's message by its Excel row
                                            // number within the current sheet.
                                            String msg = slaveRowErrorMsg.get(m.get("excelRowNum"));
                                            if (StringUtils.isNotBlank(msg)){
                                                errorMsg = msg;
                                            }
                                        }
                                    }else{
                                        // Falls back to the master row's message so every related
                                        // slave row shows why its master failed.
                                        errorMsg = masterCodes.get(getStringValue(m.get(childForeignColumn.getName())));
                                    }
                                    m.put("异常信息", errorMsg);
                                    return m;
                                }).collect(Collectors.toList());
                        // Keeps the table with the most related rows; on equal counts the earlier
                        // table is kept, and only that table's rows are written.
                        if (tempDataList.size() > max) {
                            max = tempDataList.size();
                            mapList = tempDataList;
                            tempSlave = tableConfig;
                        }
                    }
                    //如果主表在该sheet页也有数据，需加入主表的列
                    if (sMap.getKey().equals(masterTableConfig.getSheetNo())){
                        // The master columns are added when the master table shares this sheet, so
                        // its headers are not dropped.
                        tempColumnList.addAll(masterTableConfig.getColumns());
                    }
                    //主从表可能有重名的列 需过滤掉
                    List<ImportTableConfig.ImportColumnConfig> columnList = tempColumnList.stream().filter(ExcelExportUtils.distinctByKey(b -> b.getName())).collect(Collectors.toList());
                    // Data starts after the title and start rows, e.g. titleRow 1 and startRow 0
                    // give beginRow 2.
                    int beginRow = tempSlave.getTitleRow() + tempSlave.getStartRow() + 1;
                    ExcelExportUtils.appendDataAtContent(finalWorkbook, mapList, columnList, tempSlave, beginRow, true);
                });
                //主表sheet页未随子表处理时，单独追加主表错误信息
                if (!slaveSheetMap.containsKey(masterTableConfig.getSheetNo())) {
                    // The master sheet still needs its messages when no slave table lives on it.
                    masterSheetAppendErrorMsg(masterTableConfig,masterDataResult,failMsgList,workbook);
                }
            }else{
                //主表sheet页追加错误信息
                masterSheetAppendErrorMsg(masterTableConfig,masterDataResult,failMsgList,workbook);
            }
            // The uploader name falls back to empty when the master config has no user info.
            String username = masterTableConfig.getUserInfo() != null ? masterTableConfig.getUserInfo().getString("userName") : "";
            return uploadWbFile(workbook, username, storageFileHelper);
        } finally {
            if (workbook != null) {
                workbook.close();
            }
        }
    }

    /**
     * 主表sheet页追加错误信息
     * @param masterTableConfig
     * @param masterConvertResult
     * @param failResultMsgList
     * @param workbook
     */
    private void masterSheetAppendErrorMsg(ImportTableConfig masterTableConfig,
                                           ImportTransferResult masterConvertResult,
                                           List<ImportErrorMsgDto> failResultMsgList,
                                           Workbook workbook) {
        // Collects only master rows that match a failure message, each tagged with that message
        // under "异常信息".
        List<Map<String, Object>> mapList = new ArrayList<>();
        masterConvertResult.getList().stream().forEach(m->{
            Integer num = (Integer)m.get("excelRowNum");
            for (ImportErrorMsgDto msg: failResultMsgList) {
                // Rows are matched on their Excel row number, the same key the fail DTOs were
                // built with in convertImportData.
                if (msg.getRowNo().equals(num)) {
                    m.put("异常信息", msg.getErrorMsg());
                    mapList.add(m);
                }
            }
        });
        // Data is written from titleRow + startRow + 1, the same start used for slave sheets.
        int beginRow = masterTableConfig.getTitleRow() + masterTableConfig.getStartRow() + 1;
        ExcelExportUtils.appendDataAtContent(workbook, mapList, masterTableConfig.getColumns(), masterTableConfig,
                beginRow, true);
    }

    /**
     *  图片按读取顺序与 行号_列号 绑定，据此将图片上传并回填到对应数据
     * @param in                导入文件流对象
     * @param masterTableConfig 主表模板
     * @param slaveTableConfigList 子表模板
     * @param storageFileHelper 上传的文件对象
     * @param masterDataList    主表数据
     * @param slaveDataMaps     子表数据
     */
    @Override
    public void handleImageUpload(InputStream in,
                                   ImportTableConfig masterTableConfig,
                                   List<ImportTableConfig> slaveTableConfigList,
                                   StorageFileHelper storageFileHelper,
                                   List<Map<String, Object>> masterDataList,
                                   Map<String, List<Map<String, Object>>> slaveDataMaps) {

        //1. 需配置字段带图片
        if (CollectionUtils.isEmpty(slaveTableConfigList)) {
            // An empty list stands in for a null one so the loops below need no null checks.
            slaveTableConfigList = new ArrayList<>();
        }

        // Image columns are those whose data type is IMAGE; the master list is reused below to
        // decide whether master rows need pictures.
        List<ImportTableConfig.ImportColumnConfig> masterColumnList = masterTableConfig.getColumns()
                .stream().filter(item -> ImportColumnDataType.IMAGE.equals(item.getDataType())).collect(Collectors.toList());
        boolean imageColumnExist = CollectionUtils.isNotEmpty(masterColumnList);
        // Stops scanning slave tables as soon as any table with an image column is found.
        for (ImportTableConfig config : slaveTableConfigList) {
            if (imageColumnExist) {
                break;
            }
            long count = config.getColumns()
                    .stream().filter(item -> ImportColumnDataType.IMAGE.equals(item.getDataType())).count();
            imageColumnExist = count > 0;
        }

        // Without image columns the workbook is never opened and the stream is left unread.
        if (!imageColumnExist) {
            return;
        }

        // The workbook type decides which easypoi picture reader is used, since xls and xlsx store
        // pictures differently.
        Workbook book = null;
        try{
            //1. 获得导入文件book
            book = WorkbookFactory.create(in);
            //初始化工作表
            boolean isXSSFWorkbook = !(book instanceof HSSFWorkbook);

            Integer sheetNo = null;
            Integer titleRowNo = null;
            if (CollectionUtils.isNotEmpty(masterColumnList)) {
                sheetNo = masterTableConfig.getSheetNo();
                titleRowNo = masterTableConfig.getTitleRow();

                // Master rows get their picture paths first, from the master sheet and title row.
                uploadImageFileByTable(storageFileHelper, masterDataList, masterColumnList, book, isXSSFWorkbook, sheetNo, titleRowNo);
            }

            if (CollectionUtils.isNotEmpty(slaveTableConfigList)) {
                for (ImportTableConfig config : slaveTableConfigList) {
                    List<ImportTableConfig.ImportColumnConfig> imageColumnList = config.getColumns()
                            .stream().filter(item -> ImportColumnDataType.IMAGE.equals(item.getDataType())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(imageColumnList)) {
                        sheetNo = config.getSheetNo();
                        titleRowNo = config.getTitleRow();

                        // Each slave table with image columns fills its own rows, looked up by
                        // table name in slaveDataMaps.
                        uploadImageFileByTable(storageFileHelper, slaveDataMaps.get(config.getTableName()), imageColumnList, book, isXSSFWorkbook, sheetNo, titleRowNo);
                    }
                }
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown, so the import continues with whatever paths were
            // filled before the failure.
            log.error("###ExportImportEngine.ExcelFileImportHandler.handleImageUpload.Error.tableName: {} ", masterTableConfig.getTableName(), e);
        } finally {
            // The workbook is closed even when reading pictures fails.
            IOUtils.closeQuietly(book);
        }
    }

    /**
     *
     * @param storageFileHelper     文件存储工具
     * @param dataList              Excel中JSON类型数据
     * @param columnList            模板配置的图片字段
     * @param book                  Excel
     * @param isXSSFWorkbook        标志
     * @param sheetNo               Excel第几个Sheet页
     * @param titleRowNo            Excel数据标题所在行
     */
    private  void uploadImageFileByTable(StorageFileHelper storageFileHelper,
                                                     List<Map<String, Object>> dataList,
                                                     List<ImportTableConfig.ImportColumnConfig> columnList,
                                                     Workbook book,
                                                     boolean isXSSFWorkbook,
                                                     Integer sheetNo,
                                                     Integer titleRowNo) {

        // Pictures come back keyed as "row_column", with zero-based row and column indexes.
        Map<String, PictureData> pictures;
        if (isXSSFWorkbook) {
            pictures = PoiPublicUtil.getSheetPictrues07((XSSFSheet) book.getSheetAt(sheetNo), (XSSFWorkbook) book);
        } else {
            //xls格式
            pictures = PoiPublicUtil.getSheetPictrues03((HSSFSheet) book.getSheetAt(sheetNo), (HSSFWorkbook) book);
        }
        //2. 图片集合为空，跳过
        if (null == pictures || pictures.isEmpty()) {
            // A sheet without pictures needs no title lookup or upload.
            return;
        }

        //3. 判断是否有图片，有图片则要进行字段转化后 图片映射处理
        Sheet sheet = book.getSheetAt(sheetNo);
        if (null == sheet) {
            return;
        }

        //获取标题map 相当于easypoi ExcelImportFile 中的 titleMap
        Map<Integer, String> titleMap = getTitleMap(sheet, titleRowNo, sheetNo);

        //确认图片有记录的title
        Set<Integer> keys = titleMap.keySet();
        // Maps each image column's title to its column index so picture keys can be built from
        // config column names.
        Map<String, Integer> imageTitleMap = new HashMap<>();
        for (Integer columnIndex : keys) {
            String titleString = titleMap.get(columnIndex);
            // Titles are matched by exact equality with the column name after getTitleMap trims
            // them and strips newlines.
            long exist = columnList.stream().filter(item -> titleString.equals(item.getName())).count();

            if (exist > 0) {
                imageTitleMap.put(titleString, columnIndex);
            }
        }

        //挨个单元格进行判断，按图片 行序号 + 列序号 取图片
        columnList.forEach(column -> {

            // Each data row is checked for each image column; rows without "excelRowNum" cannot be
            // placed and are skipped.
            for(Map<String, Object> columnData : dataList) {
                //Excel 编号
                Integer currentRowNum = (Integer) columnData.getOrDefault("excelRowNum", null);
                if (null == currentRowNum) {
                    continue;
                }

                //图片key的行号从0开始，需减一
                currentRowNum -= 1;

                // Excel row numbers are one-based while picture keys are zero-based, e.g.
                // excelRowNum 3 and image column index 2 give the key "2_2".
                String picId = currentRowNum + "_" + imageTitleMap.get(column.getName());
                PictureData image = pictures.get(picId);

                // A cell without a picture keeps the value read from the sheet.
                if (null == image) {
                    continue;
                }

                //上传文件
                byte[] data = image.getData();

                InputStream input = null;
                try {
                    input =new ByteArrayInputStream(data);

                    // Every picture is stored with a ".png" extension, whatever format its bytes
                    // are in.
                    String filePath = FileUploadUtils.uploadFile("excel-image", input, storageFileHelper,
                            "excel-import-image", StringUtils.EMPTY, ".png",StringUtils.EMPTY);

                    //填充为图片
                    if (StringUtils.isNotBlank(filePath)) {
                        // The cell value is replaced by the stored file path only when the upload
                        // returns a non-blank path.
                        columnData.put(column.getName(), filePath);
                    }
                } catch (Exception e) {
                    // A failed upload is logged with its sheet, zero-based row and column title,
                    // and the loop moves on to the next row.
                    log.error("###ExportImportEngine.ExcelFileImportHandler.handleImageUpload.Error. sheetNo: {}, RowNum: {}, 列标题: {}", sheetNo, currentRowNum, column.getName(), e);
                }  finally {
                    IOUtils.closeQuietly(input);
                }
            }
        });
    }

    /**
     * Builds a map from column index to title text for the given zero-based row; public and static
     * so the title check can reuse it.
     */
    public static Map<Integer, String> getTitleMap(Sheet sheet, Integer rowNum, Integer sheetNo) {
        Map<Integer, String> titleMap = Maps.newHashMap();
        Row row = sheet.getRow(rowNum);
        if (null == row) {
            // A missing title row means the file does not match the chosen template, so the import
            // stops here.
            throw  new IllegalArgumentException(String.format("导入模板与选择的模板类型不匹配, 第【%s】sheet的标题行不存在", sheetNo));
        }
        Iterator<Cell> cellIterator = row.cellIterator();
        Cell cell;
        while (cellIterator.hasNext()) {
            cell = cellIterator.next();
            String value = getKeyValue(cell);
            //列标题中可能存在换行符，需去除
            value = value.replace("\n", "");
            //列下标
            int i = cell.getColumnIndex();
            // Keys are the cells' real column indexes, so gaps from empty header cells are kept.
            titleMap.put(i, value);
        }
        return titleMap;
    }

    /**
     * The error workbook is always stored with the xlsx extension of ExcelFileType.EXCEL2007, even
     * when the upload was xls.
     */
    private String uploadWbFile(Workbook workbook, String username, StorageFileHelper storageFileHelper) {
        return FileUploadUtils.uploadFile("export",
                workbook, storageFileHelper,
                "import-fail-mgs",
                "",
                ExcelFileType.EXCEL2007.toFileExt(),
                username);
    }

    /**
     * Counts every row the import saw after the header, e.g. titleRow 1, startRow 0, 10 good rows
     * and 2 failed rows give 1 + 1 + 0 + 10 + 2 = 14.
     */
    private  int getExcelLastRowNo(ImportTableConfig tableConfig, ExcelImportResult<Map<String, Object>>  result) {
        //初始为1，[标题行数 + 开始行数] + [列表的行数] + [错误数据的条数]
        return 1 + tableConfig.getTitleRow() + tableConfig.getStartRow() + result.getList().size() + result.getFailList().size();
    }

    private  boolean checkExcelLineAllBlank(Map<String, Object> dataMap, ImportTableConfig tableConfig) {

        for (Map.Entry<String, Object> data : dataMap.entrySet()) {
            if (!"excelRowNum".equals(data.getKey()) && !"excelErrorMsg".equals(data.getKey())) {

                if (data.getValue() == null) {
                    continue;
                }
                boolean defaultEnum = false;
                for (ImportTableConfig.ImportColumnConfig column : tableConfig.getColumns()) {
                    if (CollectionUtils.isNotEmpty(column.getEnumList())
                            && column.getName().equals(data.getKey())
                    ) {

                        for (ImportTableConfig.ExcelColumnEnum columnEnum : column.getEnumList()) {
                            if (columnEnum.isDefaultValue() && data.getValue().equals(columnEnum.getValue())) {
                                defaultEnum = true;
                            }
                        }
                    }
                }

                if (defaultEnum) {
                    continue;
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when every entry other than the two bookkeeping keys is null, lies outside this
     * table's column names, or equals a column's default enum value; an empty map also returns
     * true.
     */
    private  boolean checkExcelLineSingleTableAllBlank(Map<String, Object> dataMap, ImportTableConfig tableConfig) {

        for (Map.Entry<String, Object> data : dataMap.entrySet()) {
            if (!"excelRowNum".equals(data.getKey()) && !"excelErrorMsg".equals(data.getKey())) {
                // Column names are read per entry, so only this table's columns decide blankness
                // when several tables share a sheet.
                List<String> columnNames = Arrays.asList(tableConfig.getColumnNames());
                if (data.getValue() == null || !columnNames.contains(data.getKey())) {
                    continue;
                }
                // A value matching a default enum counts as blank, since it may not have been
                // typed by the user.
                boolean defaultEnum = false;
                for (ImportTableConfig.ImportColumnConfig column : tableConfig.getColumns()) {
                    if (CollectionUtils.isNotEmpty(column.getEnumList())
                            && column.getName().equals(data.getKey())
                    ) {

                        for (ImportTableConfig.ExcelColumnEnum columnEnum : column.getEnumList()) {
                            // Compares the raw cell value with the enum value through equals, so a
                            // value of another type never matches.
                            if (columnEnum.isDefaultValue() && data.getValue().equals(columnEnum.getValue())) {
                                defaultEnum = true;
                            }
                        }
                    }
                }

                if (defaultEnum) {
                    continue;
                }
                // The first real value proves the row is not blank.
                return false;
            }
        }

        return true;
    }

    @Override
    public void checkTitle(InputStream inputStream,
                           ImportTableConfig masterTableConfig,
                           List<ImportTableConfig> slaveTableConfig) {
        try {
            // The stream is wrapped so its header bytes can be inspected and then read again by
            // WorkbookFactory.
            inputStream = FileMagic.prepareToCheckMagic(inputStream);
            FileMagic fm = FileMagic.valueOf(inputStream);
            // Only OLE2 (xls) and OOXML (xlsx) content is opened; detection uses the file's bytes,
            // not its name.
            switch (fm) {
                case OLE2: // xls
                case OOXML: // xlsx
                    //使用poi校验是否存在字段错误的情况，避免校验时大量读取excel数据
                    try (Workbook workbook = WorkbookFactory.create(inputStream)) {
                        //所有配置集合
                        List<ImportTableConfig> allConfigList = Lists.newArrayList();
                        // The master config is checked along with every slave config, so all of
                        // them get their sheet numbers resolved.
                        allConfigList.add(masterTableConfig);
                        if (CollectionUtils.isNotEmpty(slaveTableConfig)) {
                            allConfigList.addAll(slaveTableConfig);
                        }

                        //按sheet名称确定sheetNo
                        checkSheetName(workbook, allConfigList);

                        // Each config's sheet number and title row are checked only after
                        // checkSheetName has resolved names to numbers.
                        for (ImportTableConfig config : allConfigList) {
                            //检查sheetNo及标题行是否合理
                            checkExcelTitleByConfig(config, workbook);
                        }
                    }

                    break;
                // Any other detected format is rejected with its format name in the message.
                default:
                    throw new IllegalArgumentException(String.format("导入模板与选择的模板类型不匹配, 文件内容格式为:%s, 非excel格式，请转化成xlsx或者xls后进行上传", fm.name()));
            }
        } catch (IOException e) {
            // Read failures are logged and turned into IllegalArgumentException, as are the
            // template mismatch errors.
            log.error("ImportExcelConfigUtil.checkExcelTile.Error.excel文件异常", e);
            throw new IllegalArgumentException("excel文件异常");
        }
    }

    /**
     * 根据名称计算sheetNo
     * @param workbook
     * @param allConfigList
     */
    private void checkSheetName(Workbook workbook, List<ImportTableConfig> allConfigList) {
        //只要有一个模板未使用sheetNo，则按sheet名称匹配sheetNo
        boolean useSheetNo = true;
        // Stops at the first config that does not use a sheet number; that config must have a
        // sheet name or the template is rejected.
        for (ImportTableConfig config : allConfigList) {
            if (config.isUseSheetNo()) {
                continue;
            }
            if (StringUtils.isBlank(config.getSheetName())) {
                throw new IllegalArgumentException("模板配置错误, sheet名称未配置");
            } else {
                useSheetNo = false;
                break;
            }
        }

        // Names are resolved only when at least one config uses a sheet name.
        if (!useSheetNo) {
            Map<String, Integer> sheetNameMap = Maps.newHashMap();
            int i = 0;
            try {
                // getSheetName throws once the index passes the last sheet, which ends the loop
                // and leads to the name matching in the catch block.
                while (true) {
                    String sheetName =workbook.getSheetName(i);
                    sheetNameMap.put(sheetName, i);
                    i++;
                }
            } catch (Exception e) {
                //下标越界表示sheet已遍历完毕

                for (ImportTableConfig config : allConfigList) {
                    if (!config.isUseSheetNo()) {
                        // A config whose sheet name is not in the workbook stops the import with
                        // the missing name in the message.
                        Integer sheetNo = sheetNameMap.get(config.getSheetName());
                        if (null == sheetNo) {
                            throw new IllegalArgumentException("导入模板与选择的模板类型不匹配, " +
                                    String.format("名称为: 【%s】的sheet页不存在", config.getSheetName()));
                        }
                        // The resolved number is written back onto the config, and every later
                        // read of getSheetNo uses it.
                        config.setSheetNo(sheetNo);
                    }
                }
            }
        }
    }

    /**
     * 检查sheet页、标题行是否正确
     */
    private static void checkExcelTitleByConfig(ImportTableConfig config, Workbook workbook) {
        //检查sheetNo是否合理
        int totalSheetNumber = workbook.getNumberOfSheets();
        // A sheet number at or past the workbook's sheet count means the file has fewer sheets
        // than the template expects.
        if (config.getSheetNo() >= totalSheetNumber) {
            String errorMessage = "当前Excel的Sheet数量不正确，请确认！";
            throw new RuntimeException(errorMessage);
        }

        //检测标题行是否包含了必填字段，防止更改了Excel的列模板而未更改模板的情况
        Sheet importSheet = workbook.getSheetAt(config.getSheetNo());
        // Titles are read from the config's title row, using the same trimming and newline removal
        // as the image mapping.
        Map<Integer, String> titleMap = getTitleMap(importSheet, config.getTitleRow(), config.getSheetNo());

        String format = "导入模板与选择的模板类型不匹配, 表名【%s】的配置, 第【%s】sheet中不存在标题为【%s】的单元列，请确认";
        config.getColumns().forEach(column -> {
            // Only not-null columns must appear in the title row; optional columns may be absent
            // from the file.
            if (column.getIsNotNull() && !titleMap.containsValue(column.getName())) {
                throw new IllegalArgumentException(String.format(format, config.getTableName(), config.getSheetNo(), column.getName()));
            }
        });
    }

    private static String getKeyValue(Cell cell) {
        Object obj = PoiCellUtil.getCellValue(cell);
        // Returns null for a cell with no value, otherwise its value as trimmed text.
        return obj == null ? null : obj.toString().trim();
    }

    /**
     * 转换为字符串
     * @param value
     * @return
     */
    private String getStringValue(Object value) {
        // Null becomes an empty string, so a missing foreign key still forms a lookup key.
        if (null == value) {
            return "";
        }

        if (value instanceof Integer) {
            return String.valueOf(value);
        }

        // Other values use toString, e.g. an Integer 5 gives "5".
        return value.toString();
    }

}
