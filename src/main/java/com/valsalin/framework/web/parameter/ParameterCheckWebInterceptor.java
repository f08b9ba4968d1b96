/*
 * Rejects save requests whose JSON body breaks the column rules of the target dynamic-form table.
 * It only acts on handler methods whose name contains "save" and whose first parameter is an
 * ApiRequest. For those, it re-reads the cached body, loads the table's columns through
 * DynamicFormManager and runs checkSaveData. Any message stops the request with a JSON error
 * response; if the body cannot be obtained or any step throws, the request is allowed through.
 */
package com.valsalin.framework.web.parameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsalin.dynamicform.model.ColumnDataType;
import com.valsalin.dynamicform.model.dto.FormColumn;
import com.valsalin.dynamicform.service.DynamicFormManager;
import com.valsalin.framework.api.model.ApiRequest;
import com.valsalin.framework.api.model.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.WebUtils;

/**
 * 参数检查拦截器
 * <p>
 * 前提：服务 request/response 参数是 ApiRequest/ApiResponse 类型的
 * 检查规则：
 * 1、根据表名取出表对应的所有字段
 * 2、根据要保存的表，判断该字段是否可为空
 */
@Component
public class ParameterCheckWebInterceptor extends AbsWebHandlerMethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ParameterCheckWebInterceptor.class);

    @Autowired
    private DynamicFormManager dynamicFormManager;

    @Override
    public boolean preHandleByHandlerMethod(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        try {
            // A handler of a kind other than HandlerMethod throws on this cast, and the catch
            // below then lets the request through.
            Method controllerMethod = ((HandlerMethod) handler).getMethod();
            Class<?>[] parameterTypes = controllerMethod.getParameterTypes();
            //非通用接口
            if (!controllerMethod.getName().contains("save") || parameterTypes == null || !ApiRequest.class.isAssignableFrom(parameterTypes[0])) {
                return true;
            }
            // The XSS filter may wrap the body-caching request again, so it is looked up through the wrappers.
            CustomizeRequestWrapper bodyHttpServletCustomizeRequestWrapper = WebUtils.getNativeRequest(request, CustomizeRequestWrapper.class);
            // Without a body-caching wrapper somewhere in the request chain, the body could not be
            // read again for the controller, so the check is skipped instead.
            if (bodyHttpServletCustomizeRequestWrapper == null) {
                return true;
            }
            String body = bodyHttpServletCustomizeRequestWrapper.getBodyString();
            if (StringUtils.isBlank(body)) {
                return true;
            }
            // jsonData is cast to JSONObject below; a payload of any other shape throws and falls
            // into the catch.
            ApiRequest<?> apiRequest = JSON.parseObject(body, ApiRequest.class);
            String tableName = apiRequest.getTableName();
            //得到表字段
            List<FormColumn> formColumnList = dynamicFormManager.selectFormColumnList(tableName);

            JSONObject jsonData = (JSONObject) apiRequest.getJsonData();
            //校验保存参数
            String checkResult = checkSaveData(formColumnList, jsonData);
            if (StringUtils.isNotBlank(checkResult)) {
                // On failure the response is written here directly as JSON, with code "999" and
                // the newline-separated messages as content; returning false keeps the controller
                // from running.
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json;charset=utf-8");
                ApiResponse apiResponse = new ApiResponse();
                apiResponse.setCode("999");
                apiResponse.setContent(checkResult);
                ObjectMapper objectMapper = new ObjectMapper();
                response.getWriter().println(objectMapper.writeValueAsString(apiResponse));
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any exception lets the request through unchecked. This includes a save method with
            // no parameters, where parameterTypes[0] throws.
            return true;
        }
    }

    /**
     * 校验保存参数
     *
     * @param formColumnList 表字段
     * @param data           前端请求保存数据
     */
    public String checkSaveData(List<FormColumn> formColumnList, JSONObject data) {
        // Applies two rules per column and ends every failure message with a newline; an empty
        // result means the data passed. The required rule fires when the column is not nullable
        // and its value is absent, empty, or the text "null" in any case, unless the column type
        // is SubQuery. The length rule covers String columns with a positive limit. For example,
        // "abcdefghijkl" (12 characters) against a limit of 10 yields one message.
        StringBuilder stringBuilder = new StringBuilder();
        for (FormColumn formColumn : formColumnList) {
            //得到值
            Object columnValue = data.get(formColumn.getColumnName());
            //值是否为 null
            boolean isNullValue = (columnValue == null || StringUtils.equalsIgnoreCase("null", columnValue.toString()));

            //表字段不可为空 && (字段值不存在 || 值为空值) && 数据类型不是子表类型
            if (!formColumn.getIsNullable() && (isNullValue || StringUtils.isEmpty(columnValue.toString())) && !ColumnDataType.SubQuery.name().equals(formColumn.getColumnDataType())) {
                String checkResult = "字段【" + formColumn.getColumnName() + "," + formColumn.getColumnDesc() + "】值为空，请确认！";
                stringBuilder.append(checkResult + "\n");
                log.error(checkResult);
            }
            //字段值不为空 && 存在字段长度限制
            if (null != columnValue && formColumn.getColumnDataLength() != null && formColumn.getColumnDataLength() > 0) {
                //判断字段数据类型，目前只处理string类型
                if (ColumnDataType.String.name().equals(formColumn.getColumnDataType())) {
                    //对参数长度进行判断
                    if (String.valueOf(columnValue).length() > formColumn.getColumnDataLength()) {
                        // A value equal to the text "null" still reaches this check, and is
                        // measured as four characters.
                        String checkResult = String.format("字段【%s】长度大于限制长度【%s】，请确认！", formColumn.getColumnDesc(), formColumn.getColumnDataLength());
                        stringBuilder.append(checkResult + "\n");
                        log.error(checkResult);
                    }
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Nothing is done after the handler or at completion; the check happens only before the
     * controller runs.
     */
    @Override
    public void postHandleByHandlerMethod(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletionByHandlerMethod(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }

}
