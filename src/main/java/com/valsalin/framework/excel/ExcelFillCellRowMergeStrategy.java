/*
 * A cell write handler that merges equal values down the listed columns as rows are written. After
 * each data cell past mergeRowIndex in a listed column, it compares the cell with the one above.
 * It either extends the merged region that ends on the row above or starts a new two-row region.
 * It relies on rows being written in order, one after another.
 */
package com.valsalin.framework.excel;

import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteTableHolder;

import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * @Description: 指定列中与上一行值相同的单元格纵向合并
 */
public class ExcelFillCellRowMergeStrategy implements CellWriteHandler {

    /**
     * 从该行之后开始合并
     */
    private final int mergeRowIndex;

    /**
     * 需要合并的列
     */
    private final Integer[] mergeColumnIndex;

    public ExcelFillCellRowMergeStrategy(int mergeRowIndex, Integer[] mergeColumnIndex) {
        this.mergeRowIndex = mergeRowIndex;
        this.mergeColumnIndex = mergeColumnIndex;
    }

    @Override
    public void afterCellDispose(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder, List<WriteCellData<?>> cellDataList,
                                 Cell cell, Head head, Integer relativeRowIndex, Boolean isHead) {
        // Header cells are never merged.
        if (Boolean.TRUE.equals(isHead)) {
            return;
        }
        int curRowIndex = cell.getRowIndex();
        int curColIndex = cell.getColumnIndex();
        // E.g. with mergeRowIndex 1, row 2 is the first row that is compared, against row 1.
        if (curRowIndex <= mergeRowIndex) {
            return;
        }
        for (Integer columnIndex : mergeColumnIndex) {
            if (Objects.equals(columnIndex, curColIndex)) {
                mergeWithPrevRow(writeSheetHolder.getSheet(), cell, curRowIndex, curColIndex);
                break;
            }
        }
    }

    /**
     * 与上一行值相同则合并：上一行已在合并区域内时扩展该区域，否则新建两行的区域
     */
    private void mergeWithPrevRow(Sheet sheet, Cell cell, int curRowIndex, int curColIndex) {
        Row preRow = sheet.getRow(curRowIndex - 1);
        if (preRow == null) {
            return;
        }
        Object curData = getCellData(cell);
        Object preData = getCellData(preRow.getCell(curColIndex));
        // Only string and numeric cells compare. Blank, boolean or formula cells never merge, and
        // numbers compare as doubles.
        if (curData == null || !curData.equals(preData)) {
            return;
        }
        // the region ending on the row above is among the last ones added
        for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
            CellRangeAddress region = sheet.getMergedRegion(i);
            // E.g. rows 3 to 4 are already merged and row 5 matches: that region is replaced by
            // rows 3 to 5.
            if (region.getLastRow() == curRowIndex - 1 && region.getFirstColumn() == curColIndex && region.getLastColumn() == curColIndex) {
                sheet.removeMergedRegion(i);
                sheet.addMergedRegionUnsafe(new CellRangeAddress(region.getFirstRow(), curRowIndex, curColIndex, curColIndex));
                return;
            }
        }
        // With no region ending on the row above, a new region covers just the two rows.
        sheet.addMergedRegionUnsafe(new CellRangeAddress(curRowIndex - 1, curRowIndex, curColIndex, curColIndex));
    }

    private Object getCellData(Cell cell) {
        if (cell == null) {
            return null;
        }
        if (cell.getCellType() == CellType.STRING) {
            return cell.getStringCellValue();
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            return cell.getNumericCellValue();
        }
        return null;
    }
}
