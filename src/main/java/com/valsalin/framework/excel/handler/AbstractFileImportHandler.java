package com.valsalin.framework.excel.handler;

import com.valsalin.framework.excel.model.ImportErrorMsgDto;
import com.valsalin.framework.excel.model.ImportTableConfig;
import com.valsalin.framework.excel.model.ImportTransferResult;
import com.valsalin.framework.file.StorageFileHelper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * @description 通用导入功能
 *
 */
public abstract class AbstractFileImportHandler {
    /**
     * 首行标题格式合法性校验
     */
    public abstract void checkTitle(InputStream inputStream, ImportTableConfig table, List<ImportTableConfig> importTableConfigList);

    /**
     * 转换当前sheet数据
     */
    public abstract ImportTransferResult convertImportData(InputStream inputStream, ImportTableConfig current);

    /**
     * 导出失败的数据 并返回导出地址
     * 未通过校验的，返回错误信息Excel文件url
     */
    public abstract String exportFormatErrorMsg(ImportTableConfig current, List<ImportTableConfig> importTableConfigList, List<ImportErrorMsgDto> importErrorMsgDtoList, InputStream inputStream, StorageFileHelper storageFileHelper);

    /**
     * 导出失败的数据 并返回导出地址  导出全部错误信息
     */
    public abstract String exportBusinessErrorMsg(ImportTableConfig current, List<ImportTableConfig> importTableConfigList, ImportTableConfig.ImportColumnConfig importColumnConfig, ImportTransferResult importTransferResult, Map<String, List<Map<String, Object>>> mapExcelData, List<ImportErrorMsgDto> importErrorMsgDtoList, InputStream inputStream, StorageFileHelper storageFileHelper);

    /**
     * 处理图片导入
     */
    public abstract void handleImageUpload(InputStream inputStream, ImportTableConfig current, List<ImportTableConfig> importTableConfigList, StorageFileHelper storageFileHelper, List<Map<String, Object>> dataList, Map<String, List<Map<String, Object>>> mapExcelData);
}
