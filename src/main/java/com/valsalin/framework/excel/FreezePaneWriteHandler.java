/*
 * Freezes panes on every sheet as it is created, using the column and row counts given at
 * construction.
 */
package com.valsalin.framework.excel;

import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteWorkbookHolder;

public class FreezePaneWriteHandler implements SheetWriteHandler {

  private int freezeColumnSize;
  private int freezeRowSize;

  /**
   * For example (1, 1) keeps the first column and the top row visible while scrolling; 0 freezes
   * nothing in that direction.
   */
  public FreezePaneWriteHandler(int freezeColumnSize, int freezeRowSize){
    this.freezeColumnSize=freezeColumnSize;
    this.freezeRowSize=freezeRowSize;
  }

  @Override
  public void afterSheetCreate(WriteWorkbookHolder writeWorkbookHolder, WriteSheetHolder writeSheetHolder) {
    // 第一个参数是冻结的列数, 第二个参数是冻结的行数
    writeSheetHolder.getSheet().createFreezePane(freezeColumnSize, freezeRowSize);
  }
}
