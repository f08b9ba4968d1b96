/*
 * Plain id and name value; the Lombok equals compares content, so a cached copy equals the fresh
 * one.
 */
package com.valsalin.base.adapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DemoItem {
    private Long id;
    private String name;
}
