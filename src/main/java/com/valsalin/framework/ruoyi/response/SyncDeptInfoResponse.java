/*
 * Reply to a department sync call: status code and message.
 */
package com.valsalin.framework.ruoyi.response;

import lombok.Data;

@Data
public class SyncDeptInfoResponse {

    private int code;

    private String msg;

}
