/*
 * Returns the IParseFunction stored under a given function name in an internal map.
 */
package com.valsalin.framework.bizlog.service.impl;

import com.valsalin.framework.bizlog.service.IParseFunction;

import java.util.List;
import java.util.Map;

/**
 * @Description: 解析函数工厂
 */
public class ParseFunctionFactory {

    /**
     * Keyed by function name and read by getFunction.
     */
    private Map<String, IParseFunction> functionMap;

    public ParseFunctionFactory(List<IParseFunction> parseFunctions) {
    }

    public IParseFunction getFunction(String functionName) {
        return functionMap.get(functionName);
    }

}
