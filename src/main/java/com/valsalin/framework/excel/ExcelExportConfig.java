/*
 * Holds one export's settings: file type, sheet name, operating user and file name. It also
 * carries shared row limits; at 1,000,000 rows per sheet and 10,000 per write, a full sheet takes
 * 100 writes. There is no no-argument constructor, so every instance starts from the four-argument
 * one.
 */
package com.valsalin.framework.excel;

public class ExcelExportConfig {

    /**
     * 每个sheet的行数
     */
    public static final Integer PER_SHEET_ROW_COUNT = 1000000;

    /**
     * 每次写入Excel的行数
     */
    public static final Integer PER_WRITE_ROW_COUNT = 10000;

    /**
     * Excel 类型 Excel2003/Excel2007 默认 Excel2007
     */
    private ExcelFileType excelFileType = ExcelFileType.EXCEL2007;
    /**
     * 导出的sheetName
     */
    private String exportSheetName;
    /**
     * 操作导入/导出用户的名称
     */
    private String userName;
    /**
     * 导出的文件名
     */
    private String fileName;

    // 参数顺序：导出文件类型，用户名称，导出的sheet名称，导出文件名称
    public ExcelExportConfig(ExcelFileType excelFileType, String exportUserName, String exportSheetName, String fileName) {
        // Assigning here replaces the EXCEL2007 default, even when null is passed.
        this.excelFileType = excelFileType;
        // The exportUserName argument is what getUserName later returns.
        this.userName = exportUserName;
        this.exportSheetName = exportSheetName;
        this.fileName = fileName;
    }

    public void setExcelFileType(final ExcelFileType excelFileType) {
        this.excelFileType = excelFileType;
    }

    public void setExportSheetName(final String exportSheetName) {
        this.exportSheetName = exportSheetName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public ExcelFileType getExcelFileType() {
        return excelFileType;
    }

    public String getExportSheetName() {
        return exportSheetName;
    }

    public String getUserName() {
        return userName;
    }

    public String getFileName() {
        return fileName;
    }
}
