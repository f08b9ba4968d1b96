/*
 * Outcome of a batch message send, built through its factory methods: success, success with the
 * rejected user ids, or failure with a reason.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Data;

import java.util.List;

/**
 * 消息发送结果
 */
@Data
public class BatchSendMsgResultDTO {

    /**
     * 是否发送成功
     */
    private boolean success;

    /**
     * 失败原因
     */
    private String errorMsg;

    /**
     * 无效的用户ID列表
     */
    private List<String> invalidUserIdList;

    public static BatchSendMsgResultDTO success() {
        BatchSendMsgResultDTO result = new BatchSendMsgResultDTO();
        result.setSuccess(true);
        return result;
    }

    /**
     * The send still counts as successful here, and the user ids that were reported invalid are
     * carried alongside.
     */
    public static BatchSendMsgResultDTO success(List<String> invalidUserIds) {
        BatchSendMsgResultDTO result = success();
        result.setInvalidUserIdList(invalidUserIds);
        return result;
    }

    /**
     * Failures carry only the reason; invalidUserIdList stays null.
     */
    public static BatchSendMsgResultDTO fail(String errorMsg) {
        BatchSendMsgResultDTO result = new BatchSendMsgResultDTO();
        result.setSuccess(false);
        result.setErrorMsg(errorMsg);
        return result;
    }
}
