/*
 * Login reply: a status code, a message and the issued token.
 */
package com.valsalin.framework.ruoyi.response;

import lombok.Data;

@Data
public class LoginResponse {

    private int code;

    private String msg;

    private String token;

}
