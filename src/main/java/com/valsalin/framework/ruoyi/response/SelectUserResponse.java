/*
 * One user in a query result, with phone number and the list of departments the user belongs to.
 */
package com.valsalin.framework.ruoyi.response;

import lombok.Data;

import java.util.List;

@Data
public class SelectUserResponse {

    private Long userId;

    private String userName;

    private String phonenumber;

    private List<SelectDeptResponse> inSysDepartList;

}
