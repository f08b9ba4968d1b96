package com.valsalin.framework.excel;

import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;

/**
 * 列宽按内容自适应
 */
public class ExcelCellWidthWriteHandler extends LongestMatchColumnWidthStyleStrategy {
}
