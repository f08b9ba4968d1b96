/*
 * Implements IParseFunction with no name and no result, since both methods return null.
 */
package com.valsalin.framework.bizlog.service.impl;

import com.valsalin.framework.bizlog.service.IParseFunction;

/**
 * @Description: 默认取对象方法
 */
public class DefaultParseFunction implements IParseFunction {

    @Override
    public String functionName() {
        return null;
    }

    @Override
    public String apply(String index) {
        return null;
    }
}
