/*
 * Generic reply holding a status code, a message and a typed payload.
 */
package com.valsalin.framework.ruoyi.response;

import lombok.Data;

/**
 * 若依通用响应
 */
@Data
public class RuoYiResponse<T> {

    private int code;

    private String msg;

    private T data;

    /**
     * Only code 200 counts as success; any other code, even another 2xx, is failure.
     */
    public boolean isSuccess() {
        return code == 200;
    }

}
