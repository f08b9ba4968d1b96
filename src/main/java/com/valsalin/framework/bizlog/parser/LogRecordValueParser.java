/*
 * Fills log text templates by evaluating SpEL inside #{...} blocks against the intercepted method
 * call. processTemplate builds one evaluation context per call: the method arguments by parameter
 * name, every variable held in LogRecordContext, the return value under _ret and the error message
 * under _errorMsg. When a BeanFactory has been supplied, @bean references resolve too. Each
 * template is evaluated once against that context, and toText turns the result into a string, so
 * callers get a plain map from template to text.
 */
package com.valsalin.framework.bizlog.parser;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.valsalin.framework.bizlog.context.LogRecordContext;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 业务日志SpEL模板解析：模板形如 #{#id}，变量为方法参数名、LogRecordContext 中的变量、
 * _ret(方法返回值，执行前为null)和 _errorMsg
 */
public class LogRecordValueParser implements BeanFactoryAware {

    /**
     * 返回值变量名
     */
    public static final String RESULT_VARIABLE = "_ret";

    /**
     * 异常信息变量名
     */
    public static final String ERROR_MSG_VARIABLE = "_errorMsg";

    /**
     * The parser, template context and name discoverer are static, so every instance and every
     * call share one of each.
     */
    private static final ExpressionParser EXPRESSION_PARSER = new SpelExpressionParser();

    /**
     * With the default template context only the text inside #{ } is evaluated and the rest is
     * kept as written, e.g. "订单#{#id}" with id = 5 gives "订单5".
     */
    private static final TemplateParserContext TEMPLATE_PARSER_CONTEXT = new TemplateParserContext();

    private static final ParameterNameDiscoverer PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Set by Spring when the parser is a bean; if it stays null, expressions that reference
        // beans cannot be resolved.
        this.beanFactory = beanFactory;
    }

    /**
     * 解析模板
     *
     * @return 模板文本 -> 解析值；空白模板得到""，集合与数组以逗号拼接，其他非字符串转为JSON
     */
    public Map<String, String> processTemplate(Collection<String> templates, Object ret, Class<?> targetClass, Method method,
                                               Object[] args, String errorMsg) {
        Map<String, String> expressionValues = new HashMap<>();
        // The root object is null, so expressions reach arguments only as variables named after
        // the parameters, e.g. #id.
        MethodBasedEvaluationContext evaluationContext = new MethodBasedEvaluationContext(null, method, args, PARAMETER_NAME_DISCOVERER);
        LogRecordContext.getVariables().forEach(evaluationContext::setVariable);
        // _ret and _errorMsg are set after the context variables, so they replace any context
        // variable with the same name.
        evaluationContext.setVariable(RESULT_VARIABLE, ret);
        evaluationContext.setVariable(ERROR_MSG_VARIABLE, errorMsg);
        if (beanFactory != null) {
            evaluationContext.setBeanResolver(new BeanFactoryResolver(beanFactory));
        }
        for (String template : templates) {
            // Blank templates are never parsed and map to "".
            if (StringUtils.isBlank(template)) {
                expressionValues.put(template, "");
                continue;
            }
            Object value = EXPRESSION_PARSER.parseExpression(template, TEMPLATE_PARSER_CONTEXT).getValue(evaluationContext);
            // Results are keyed by the template text, so two equal templates share one entry.
            expressionValues.put(template, toText(value));
        }
        return expressionValues;
    }

    private String toText(Object value) {
        // A null result stays null, e.g. _ret when the method has not run yet.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Collection) {
            // A collection [1, 2] becomes "1,2"; arrays are joined the same way below.
            return CollUtil.join((Collection<?>) value, ",");
        }
        if (ArrayUtil.isArray(value)) {
            return ArrayUtil.join(value, ",");
        }
        // Any other value is written as JSON, e.g. a map {a=1} becomes {"a":1}.
        return JSON.toJSONString(value);
    }
}
