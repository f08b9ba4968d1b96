/*
 * Picks an import handler by file type, defaulting to Excel, and infers the type from a file
 * name's suffix.
 */
package com.valsalin.framework.excel.handler;

import com.valsalin.framework.excel.model.FileType;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件导入处理工厂,用于快速处理excel或csv导入的不同校验逻辑
 *
 */
public class FileImportHandlerFactory {
    /**
     * 获取文件导入处理类
     *
     * @param fileType 文件类型
     * @return 文件导入处理类
     */
    public static AbstractFileImportHandler getFileImportHandler(FileType fileType) {
        // 默认excel
        if (null == fileType) {
            fileType = FileType.EXCEL;
        }
        switch (fileType) {
            case EXCEL:
                // A new handler instance is built on every call.
                return new ExcelFileImportHandler();
            case CSV:
                return new CsvFileImportHandler();
            default:
                // Reached only by a FileType constant other than EXCEL or CSV.
                throw new IllegalArgumentException("未知文件格式");
        }
    }

    public static FileType getFileTypeByFileName(String originFileName) {
        // 默认excel
        if (StringUtils.isBlank(originFileName)) {
            return FileType.EXCEL;
        }
        // The suffix match is case-sensitive, so "data.CSV" yields EXCEL.
        if (originFileName.endsWith(CsvFileImportHandler.FILE_SUFFIX)) {
            return FileType.CSV;
        }
        return FileType.EXCEL;
    }
}
