/*
 * Login credentials for a login call: user ID, username and password.
 */
package com.valsalin.framework.ruoyi.request;

import lombok.Data;

@Data
public class LoginRequest {

    private String userId;

    private String username;

    private String password;

}
