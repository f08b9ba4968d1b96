/*
 * Holds the first and last column index of a span of cells on one line, as two plain mutable ints
 * with getters and setters.
 */
package com.valsalin.framework.excel.model;

import lombok.Data;

@Data
public class CellLineRange {
    /**
     * @doc 开始列
     */
    private int firstCol;

    /**
     * @doc 结束列
     */
    private int lastCol;

    public int getFirstCol() {
        return this.firstCol;
    }

    public int getLastCol() {
        return this.lastCol;
    }

    public void setFirstCol(int firstCol) {
        this.firstCol = firstCol;
    }

    public void setLastCol(int lastCol) {
        this.lastCol = lastCol;
    }

    /**
     * Stores both bounds as given; nothing checks that first does not exceed last.
     */
    public CellLineRange(int firstCol, int lastCol) {
        this.firstCol = firstCol;
        this.lastCol = lastCol;
    }
}
