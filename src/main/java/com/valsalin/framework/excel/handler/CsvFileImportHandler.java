/*
 * Reads a GB2312-encoded CSV upload line by line, checks its header row against the table configs,
 * and turns each data row into a header-keyed map. Each row map is verified by a verify-handler
 * bean. The class can also write a copy of the file with an error column and upload it to the
 * storage service. checkTitle, convertImportData and the error exports each read the stream they
 * are given through their own reader. The export matches rows by physical line number using the
 * same titleRow/contentRow arithmetic as convertImportData, so failMsgList row numbers line up
 * with the lines it annotates. Because a CSV has one sheet, all table configs must share one sheet
 * number.
 */
package com.valsalin.framework.excel.handler;

import cn.afterturn.easypoi.excel.entity.result.ExcelVerifyHandlerResult;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.valsalin.framework.excel.model.ImportErrorMsgDto;
import com.valsalin.framework.excel.model.ImportTableConfig;
import com.valsalin.framework.excel.model.ImportTransferResult;
import com.valsalin.framework.excel.util.FileUploadUtils;
import com.valsalin.framework.file.StorageFileHelper;
import com.valsalin.framework.util.ApplicationContextHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * csv文件类型
 *
 */
@Slf4j
public class CsvFileImportHandler extends AbstractFileImportHandler {

    /**
     * Charset for every read of the upload and every write of the error copy in this class, so
     * both sides use the same encoding.
     */
    public static final String CHAR_SET_GB2312 = "GB2312";

    /**
     * csv文件后缀
     */
    public static final String FILE_SUFFIX = ".csv";

    /**
     * 读取csv数据并逐行校验
     *
     * @param inputStream
     * @param tableConfig
     * @return
     */
    @Override
    @SneakyThrows
    public ImportTransferResult convertImportData(InputStream inputStream, ImportTableConfig tableConfig) {
        // Passing rows go to list and failing rows to failList; verifyFail ends up true only when
        // at least one row failed.
        final ImportTransferResult convertResult = new ImportTransferResult();
        convertResult.setTableName(tableConfig.getTableName());
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, CHAR_SET_GB2312));
        String line = null;
        // 实际标题行数是从1开始,这里要往后移一位
        final int titleRow = tableConfig.getTitleRow() + 1;
        // 数据从1开始，同时可能存在备注行,这里要加2
        final int contentRow = tableConfig.getTitleRow() + 1 + tableConfig.getStartRow() + 1;
        int position = 0;
        Map<Integer, String> titleMap = Maps.newHashMap();
        List<Map<String, Object>> list = Lists.newArrayList();
        List<Map<String, Object>> failList = Lists.newArrayList();
        List<ImportErrorMsgDto> failMsgList = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            position++;
            if (position < titleRow) {
                continue;
            }
            // 以逗号为单位拆分数据; a field in double quotes keeps its commas and loses its quotes
            final List<String> fields = new ArrayList<>();
            // Only this one line is parsed; for example x,"1,5", yields x, 1,5 and an empty field,
            // and the empty field is trimmed below.
            CSVFormat.DEFAULT.parse(new StringReader(line)).forEach(record -> record.forEach(fields::add));
            // Trailing empty fields are dropped. A line of only commas gives an empty array and
            // is skipped, while a blank line gives one empty string and goes on.
            while (!fields.isEmpty() && fields.get(fields.size() - 1).isEmpty()) {
                fields.remove(fields.size() - 1);
            }
            // So a blank data line is verified as a row whose first column holds "" and whose
            // other columns are absent.
            final String[] contents = line.isEmpty() ? new String[] {""} : fields.toArray(new String[0]);
            if (contents.length == 0) {
                continue;
            }
            // The header goes through the same parsing, so titleMap indices match data field
            // indices; a header line of only commas is skipped above, leaving titleMap empty and
            // every data field under a null key.
            if (position == titleRow) {
                titleMap = getTitleMap(contents);
                continue;
            }
            // Lines after the header but before contentRow are dropped.
            if (position < contentRow) {
                continue;
            }
            final Map<String, Object> dataMap = Maps.newHashMap();
            // The same physical line number becomes rowNo of the error DTO below, which
            // uploadErrorMsg uses to find the line to annotate.
            dataMap.put("excelRowNum", position);
            boolean verify = verifyData(dataMap, contents, titleMap, tableConfig);
            if (verify) {
                list.add(dataMap);
            } else {
                failList.add(dataMap);
                // verifyData stores the handler's message under excelErrorMsg before returning,
                // whatever the outcome.
                final String errorMsg = (String) dataMap.get("excelErrorMsg");
                final ImportErrorMsgDto errorMsgDto = new ImportErrorMsgDto();
                errorMsgDto.setSheetNo(tableConfig.getSheetNo());
                errorMsgDto.setRowNo(position);
                errorMsgDto.setErrorMsg(errorMsg);
                // 异常map返回，增加当前行数据
                errorMsgDto.setValue(JSON.toJSONString(dataMap));
                failMsgList.add(errorMsgDto);
            }
        }
        convertResult.setList(list);
        convertResult.setFailList(failList);
        convertResult.setVerifyFail(CollectionUtils.isNotEmpty(failList));
        convertResult.setFailMsgList(failMsgList);
        return convertResult;
    }

    /**
     * Keeps every line of the file and appends the error column, so rows without errors get an
     * empty cell; only the master config and failMsgList are used.
     */
    @Override
    public String exportFormatErrorMsg(ImportTableConfig masterTableConfig, List<ImportTableConfig> slaveTableConfig, List<ImportErrorMsgDto> failMsgList, InputStream inputStream, StorageFileHelper storageFileHelper) {
        return uploadErrorMsg(masterTableConfig, failMsgList, inputStream, storageFileHelper, false);
    }

    /**
     * Same export, but data rows with no entry in failMsgList are left out; the header and lines
     * before the data are still written.
     */
    @Override
    public String exportBusinessErrorMsg(ImportTableConfig masterTableConfig, List<ImportTableConfig> slaveTableConfig, ImportTableConfig.ImportColumnConfig masterForeignColumn, ImportTransferResult masterDataResult, Map<String, List<Map<String, Object>>> slaveDataMaps, List<ImportErrorMsgDto> failMsgList, InputStream inputStream, StorageFileHelper storageFileHelper) {
        return uploadErrorMsg(masterTableConfig, failMsgList, inputStream, storageFileHelper, true);
    }

    /**
     * Returns at once without using any argument.
     */
    @Override
    public void handleImageUpload(InputStream in, ImportTableConfig masterTableConfig, List<ImportTableConfig> slaveTableConfigList, StorageFileHelper storageFileHelper, List<Map<String, Object>> masterDataList, Map<String, List<Map<String, Object>>> slaveDataMaps) {
        return;
    }

    /**
     * 根据错误行,生成csv文件
     *
     * @param masterTableConfig
     * @param failMsgList
     * @param inputStream
     * @param storageFileHelper
     * @param removeNoErrorRow
     * @return
     */
    private String uploadErrorMsg(ImportTableConfig masterTableConfig, List<ImportErrorMsgDto> failMsgList, InputStream inputStream, StorageFileHelper storageFileHelper, boolean removeNoErrorRow) {
        // Returns the name given by the storage service, or null when any step throws, since
        // exceptions are only logged.
        String afterUploadFileName = null;
        File dest = null;
        BufferedWriter bw = null;
        try {
            // Keyed by physical line number; when two DTOs share a row, the later one in
            // failMsgList wins, e.g. two entries for row 5 leave only the second's text.
            final Map<Integer, String> errorMsgDtoMap = failMsgList.stream().collect(Collectors.toMap(ImportErrorMsgDto::getRowNo,
                    ImportErrorMsgDto::getErrorMsg, (a, b) -> b));
            // Decodes with the same charset and counts lines the same way as convertImportData, so
            // positions match the rowNo keys.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, CHAR_SET_GB2312));
            // 拼装导出文件名
            final String fullFileName = FileUploadUtils.buildLocalTempExcelFile("temp", FILE_SUFFIX);
            // 备份文件，用于追加异常信息
            dest = new File(fullFileName);
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest), CHAR_SET_GB2312));
            String line = null;
            // 拼装异常数据备注,错误行
            // 实际标题行数是从1开始,这里要往后移一位
            final int titleRow = masterTableConfig.getTitleRow() + 1;
            // 数据从1开始，同时可能存在备注行,这里要加2
            final int contentRow = masterTableConfig.getTitleRow() + 1 + masterTableConfig.getStartRow() + 1;
            int position = 0;
            while ((line = reader.readLine()) != null) {
                position++;
                // Every written line gets one extra trailing field: the header gets the column
                // title, data lines get their message, and lines before the header and remark
                // lines get only the comma.
                final StringBuilder sb = new StringBuilder();
                sb.append(line);
                // 追加异常信息列
                sb.append(",");
                if (position == titleRow) {
                    sb.append("异常信息");
                } else if (position >= contentRow) {
                    final String errorMsg = errorMsgDtoMap.get(position);
                    // The test is for null, so a row whose message is present but blank is still
                    // kept in the business export, with an empty cell.
                    if (removeNoErrorRow && null == errorMsg) {
                        // 只导出错误行.如果没有错误就跳过
                        continue;
                    }
                    sb.append(StringUtils.isNotBlank(errorMsg) ? errorMsg : "");
                }
                bw.write(sb.toString());
                bw.newLine();
                bw.flush();
            }
            // The uploader name comes from the config's userInfo; without userInfo it is empty.
            String username = masterTableConfig.getUserInfo() != null ? masterTableConfig.getUserInfo().getString("userName") : "";
            String uploadSavePath = FileUploadUtils.getFileDirectoryPrefix("export");
            // 上传到文件服务器
            afterUploadFileName = storageFileHelper.getDefaultStorageFileOperate().uploadFile(uploadSavePath,
                    FileUploadUtils.getUploadSaveFileName("import-fail-mgs", "").toString(), FILE_SUFFIX, fullFileName, username);

            // 删除上传源文件
            dest.delete();
            // 关闭读写流
            bw.close();
        } catch (Exception e) {
            log.error("CsvFileImportHandler.exportFormatErrorMsg.Error.导出格式错误的Excel异常", e);
        } finally {
            // Runs on success and failure alike: closes the writer, where a second close after the
            // one in try does nothing, and removes the temp file if it is still on disk.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException closeEx) {
                    log.warn("CsvFileImportHandler.uploadErrorMsg close writer failed", closeEx);
                }
            }
            if (dest != null && dest.exists()) {
                dest.delete();
            }
        }
        return afterUploadFileName;
    }

    /**
     * 数据校验
     *
     * @param dataMap
     * @param contents
     * @param titleMap
     * @param tableConfig
     * @return
     */
    private boolean verifyData(final Map<String, Object> dataMap, final String[] contents, final Map<Integer, String> titleMap, ImportTableConfig tableConfig) {
        // Each field is keyed by the header at the same index, and fields past the header width go
        // under a null key. Trailing empty fields dropped by convertImportData are absent, so the handler sees
        // null for them.
        for (int i = 0; i < contents.length; i++) {
            // If two headers share a name, the later column's value replaces the earlier one in
            // dataMap.
            dataMap.put(titleMap.get(i), contents[i]);
        }
        // 未配置数据校验处理类时，统一使用DynamicExcelVerifyHandler动态校验处理
        AbstractExcelVerifyHandler verifyHandler = StringUtils.isNotBlank(tableConfig.getVerifyHandler())
                ? (AbstractExcelVerifyHandler) ApplicationContextHelper.getBean(tableConfig.getVerifyHandler()) :
                (AbstractExcelVerifyHandler) ApplicationContextHelper.getBean("dynamicExcelVerifyHandler");
        // Setting the config before the call and clearing it right after keeps it scoped to this
        // one row's verification.
        verifyHandler.setCurrentTableConfig(tableConfig);
        final ExcelVerifyHandlerResult excelVerifyHandlerResult = verifyHandler.verifyHandler(dataMap);
        // 清空当前导入数据,配置
        verifyHandler.clearCurrentTableConfig();
        // The message is stored whether or not the row passed, so passing rows carry an
        // excelErrorMsg entry too.
        dataMap.put("excelErrorMsg", excelVerifyHandlerResult.getMsg());
        return excelVerifyHandlerResult.isSuccess();
    }

    /**
     * Maps column index to header text, keeping empty header cells as "" at their index.
     */
    private Map<Integer, String> getTitleMap(String[] contents) {
        final Map<Integer, String> map = Maps.newHashMap();
        for (int i = 0; i < contents.length; i++) {
            map.put(i, contents[i]);
        }
        return map;
    }


    /**
     * 校验标题行
     */
    @Override
    @SneakyThrows
    public void checkTitle(InputStream inputStream, ImportTableConfig masterTableConfig,
                           List<ImportTableConfig> slaveTableConfig) {
        // 查看是否含有主子表, csv不支持多个sheet
        Set<Integer> sheetNos = new HashSet<>();
        // Sheet numbers go into a set, so repeats of one number are fine; two distinct numbers
        // fail the assert below with IllegalArgumentException.
        sheetNos.add(masterTableConfig.getSheetNo());
        if (CollectionUtils.isNotEmpty(slaveTableConfig)) {
            slaveTableConfig.forEach(item -> {
                sheetNos.add(item.getSheetNo());
            });
        }
        Assert.isTrue(sheetNos.size() <= 1, "导入模板与选择的模板类型不匹配, CSV类型文件不支持多sheet配置");

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, CHAR_SET_GB2312));
        String line = null;
        // position advances only on skipped lines, so the loop stops with position equal to
        // titleRow at the header; with titleRow 3 and a two-line file it ends at 3 with headers
        // null, which fails the assert.
        int position = 1;
        // 实际标题行数是从1开始,这里要往后移一位
        final int titleRow = masterTableConfig.getTitleRow() + 1;
        // CSV文件按照excel实际行数
        String[] headers = null;

        while ((line = reader.readLine()) != null) {
            if (position != titleRow) {
                position++;
                continue;
            }
            // 以逗号为单位拆分数据
            headers = line.split(",");
            break;
        }

        // 判断标题行是否为空
        Assert.isTrue(position == titleRow && null != headers && headers.length > 0, "导入模板与选择的模板类型不匹配, 文件不存在标题行");

        // 读取标题
        Set<String> headerSet = new HashSet<>();
        // headers come from a plain comma split with no quote handling, unlike convertImportData,
        // and String.split drops trailing empties: "A,B,," gives A and B, and ",,," gives an empty
        // array that fails the assert above.
        for (int i = 0; i < headers.length; i++) {
            String temp = headers[i];
            if ("".equals(temp)) {
                // 类似 AAA,,CC， 这种情况跳过
                continue;
            }
            // Duplicate non-empty header names are rejected before any config check.
            if (headerSet.contains(temp)) {
                throw new IllegalArgumentException(String.format("导入模板与选择的模板类型不匹配, 标题重复: %s", temp));
            }
            headerSet.add(temp);
        }

        // 判断所有的标题是否合理
        checkCsvTitleByConfig(headerSet, masterTableConfig);
        // Slave configs are checked against the same single header row.
        if (CollectionUtils.isNotEmpty(slaveTableConfig)) {
            slaveTableConfig.forEach(item -> {
                checkCsvTitleByConfig(headerSet, item);
            });
        }
    }

    /**
     * Only columns flagged isNotNull must appear among the headers; extra headers and optional
     * columns are not checked, so headers A and B pass a config whose only required column is A.
     */
    private static void checkCsvTitleByConfig(Set<String> headerSet, ImportTableConfig config) {
        config.getColumns().forEach(item -> {
            if (item.getIsNotNull() && !headerSet.contains(item.getName())) {
                String format = "导入模板与选择的模板类型不匹配, 表名【%s】的配置, 第【%s】sheet中不存在标题为【%s】的单元列，请确认";
                throw new IllegalArgumentException(String.format(format, config.getTableName(), config.getSheetNo(), item.getName()));
            }
        });
    }
}
