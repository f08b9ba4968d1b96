/*
 * One workflow definition: its ID, name, flow key and deployment ID.
 */
package com.valsalin.framework.ruoyi.response;

import lombok.Data;

@Data
public class SelectWorkflowDefinitionResponse {

    private String id;

    private String name;

    private String flowKey;

    private String deploymentId;

}
