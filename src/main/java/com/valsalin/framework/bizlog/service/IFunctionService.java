package com.valsalin.framework.bizlog.service;

/**
 * 实现该接口，并使用 @Component 注册为 spring 的一个 bean
 */
public interface IFunctionService {

    /**
     * 自定义函数接口
     * @param functionName 函数名
     * @param value 参数
     * @return 函数执行结果
     */
    String apply(String functionName,String value);

}
