/*
 * Declares what an upload implementation must supply: header rows and content rows as nested
 * lists, plus the import action that consumes them.
 */
package com.valsalin.framework.excel;

import java.util.List;

public abstract class AbstractExcelUploadEngine {

    /**
     * 获取表头数据
     */
    public abstract List<List<String>> getExcelHeadData();

    /**
     * 获取表内容数据
     */
    public abstract List<List<Object>> getDataList();

    /**
     * 导入excel，比如保存到数据库
     */
    public abstract void uploadExcel();

}
