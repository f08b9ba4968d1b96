/*
 * Lombok-generated accessors carry task, instance, execution, deployment and definition ids, all
 * held as strings.
 */
package com.valsalin.framework.ruoyi.response;

import lombok.Data;

@Data
public class CreateProcessInstanceResponse {

    private String taskId;

    private String procInsId;

    private String executionId;

    private String deployId;

    private String procDefId;

}
