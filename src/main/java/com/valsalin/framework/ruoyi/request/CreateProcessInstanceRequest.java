/*
 * Lombok-generated accessors carry deployment and definition ids, a comment, and fastjson objects
 * for form data and variables.
 */
package com.valsalin.framework.ruoyi.request;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

@Data
public class CreateProcessInstanceRequest {

    private String deployId;

    private String procDefId;

    private String comment;

    private JSONObject formData;

    private JSONObject variables;

}
