/*
 * Reply to a user sync call: status code and message.
 */
package com.valsalin.framework.ruoyi.response;

import lombok.Data;

@Data
public class SyncUserInfoResponse {

    private int code;

    private String msg;

}
