package com.valsalin.framework.bizlog.service;

/**
 * 实现该接口，并使用 @Component 注册为 spring 的一个 bean
 */
public interface IParseFunction {

    /**
     * 获取函数的名称
     *
     * @return 函数的名称
     */
    String functionName();

    /**
     * 实现自定义方法逻辑
     *
     * @param value 参数
     * @return 函数执行结果
     */
    String apply(String value);
}
