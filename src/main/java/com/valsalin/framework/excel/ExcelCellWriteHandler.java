/*
 * Rewrites data cells in configured columns after EasyExcel has converted them. Commas are
 * stripped and the text is parsed into a BigDecimal, which is written as a numeric cell. Once the
 * sheet's last row index passes totalRowCount, the cell is instead written as the BigDecimal's
 * string form. Blank values become an empty string. Parse or other failures are logged, and the
 * cell keeps whatever state it had reached.
 */
package com.valsalin.framework.excel;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteTableHolder;
import com.alibaba.fastjson.JSON;
import com.valsalin.framework.excel.model.ExcelHeadData;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 将配置列的单元格内容转换为数字写入
 */
public class ExcelCellWriteHandler implements CellWriteHandler {

    private static final Logger log = LoggerFactory.getLogger(ExcelCellWriteHandler.class);

    /**
     * 表头数据
     */
    public List<ExcelHeadData> headDataList;

    /**
     * 要转换为数字的列索引
     */
    public List<Integer> decimalColumnIndexList;

    /**
     * Row index threshold compared against the sheet's zero-based last row number; above it,
     * numeric columns are written as text.
     */
    private Integer totalRowCount;

    public ExcelCellWriteHandler(List<Integer> decimalColumnIndexList, Integer totalRowCount) {
        // 数字列索引
        this.decimalColumnIndexList = decimalColumnIndexList;
        // 总行数
        this.totalRowCount = totalRowCount;
    }


    @Override
    public void afterCellDataConverted(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder, WriteCellData<?> cellData, Cell cell, Head head, Integer relativeRowIndex, Boolean isHead) {
        // Header cells are skipped even when their column is configured, so titles stay text.
        try {
            // 判断是否为表头并且当前列在decimalColumnIndexList中配置
            if (!isHead && CollUtil.contains(decimalColumnIndexList, cell.getColumnIndex())) {
                // 空值设置空字符串
                if (StringUtils.isBlank(cellData.getStringValue())) {
                    // Whitespace-only values count as blank too; the cell type is left as
                    // converted.
                    cellData.setStringValue("");
                } else {
                    // Thousands separators are removed before parsing, e.g. "1,234.50" becomes
                    // 1234.50. Non-numeric text throws NumberFormatException, which the catch
                    // below handles.
                    BigDecimal val = new BigDecimal(cellData.getStringValue().replace(",", ""));
                    // CellDataTypeEnum.NUMBER强制转换数字
                    cellData.setType(CellDataTypeEnum.NUMBER);
                    // With totalRowCount 100, cells stay numeric while getLastRowNum is at most
                    // 100 and become text from 101 on.
                    cellData.setNumberValue(val);
                    //默认情况下让其按数字保留，但是当行超过totalRowCount时，要设置成字符串
                    if (writeSheetHolder.getSheet().getLastRowNum() > totalRowCount) {
                        log.info("afterCellDataConverted.lastRowIndex={},val={}", writeSheetHolder.getLastRowIndex(), val.toString());
                        // 强制转义成文本
                        cellData.setType(CellDataTypeEnum.STRING);
                        // 数字 0 始终进行特殊化
                        if (val.compareTo(BigDecimal.ZERO) == 0) {
                            // compareTo ignores scale, so 0.00 or 0.000 is replaced by plain ZERO
                            // and written as "0" rather than "0.00".
                            val = BigDecimal.ZERO;
                        }
                        cellData.setStringValue(val.toString());
                    }
                }
            }
        } catch (Exception e) {
            // If parsing succeeded but a later step threw, the type may already be NUMBER; only
            // the log records the failure.
            cellData.setStringValue(cellData.getStringValue());
            log.error("ExcelCellWriteHandler.afterCellDataConverted,cellData={}", JSON.toJSONString(cellData), e);
        }

    }

}
