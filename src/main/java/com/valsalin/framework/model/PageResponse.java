/*
 * One page of query results with its paging figures: the records on this page, total matching
 * rows, page count, page size and current page number; built empty and filled by setters, or with
 * all five values at once.
 */
package com.valsalin.framework.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 分页结果
 */
@Data
@NoArgsConstructor
public class PageResponse<T> implements Serializable {

    private List<T> records;

    private long total;

    private int pages;

    private Long size;

    private Long current;

    public PageResponse(List<T> records, long total, int pages, Long size, Long current) {
        this.records = records;
        this.total = total;
        this.pages = pages;
        this.size = size;
        this.current = current;
    }
}
