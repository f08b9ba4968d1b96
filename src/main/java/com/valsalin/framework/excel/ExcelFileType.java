package com.valsalin.framework.excel;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: excel文件类型
 */
public enum ExcelFileType {
    /**
     * xls格式，支持读/写行数：65536行
     */
    EXCEL2003,
    /**
     * xlsx格式
     */
    EXCEL2007;

    // 将 ExcelFileType 转换为文件后缀
    public String toFileExt() {
        if (this == EXCEL2007) {
            return ".xlsx";
        } else {
            return ".xls";
        }
    }

    /**
     * 根据文件后缀得到需要读取的 excel 类型
     */
    // 判断fileType是否为 .xlsx 返回07 否则返回03
    public static ExcelFileType parseExcelFileType(String fileType) {
        // The match ignores case but must include the dot. "xlsx" without a dot, null or any other
        // value gives EXCEL2003.
        if (StringUtils.equalsIgnoreCase(".xlsx", fileType)) {
            return EXCEL2007;
        } else {
            return EXCEL2003;
        }
    }

}
