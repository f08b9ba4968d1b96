package com.valsalin.framework.api.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * response message wrapper
 */
public class ApiResponse<T> implements Serializable {

    private static final long serialVersionUID = 1978785877471261126L;

    /**
     * response content data
     */
    private T content;

    public ApiResponse() {

    }

    /**
     * Note the argument order: desc comes last, after accessToken and sign, unlike the other
     * constructors. The timestamp stays 0 here.
     */
    public ApiResponse(T content, String code, String accessToken, String sign, String desc) {
        this.content = content;
        this.code = code;
        this.desc = desc;
        this.accessToken = accessToken;
        this.sign = sign;
    }

    /**
     * accessToken and sign stay null and timestamp stays 0. Use the factory methods when these
     * must be set.
     */
    public ApiResponse(T content, String code, String desc) {
        this.content = content;
        this.code = code;
        this.desc = desc;
    }

    public ApiResponse(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Only code, desc, content, accessToken, timestamp and sign are written. debugMessage,
     * isDebug, taskId, dataConfig and the encrypt flag are left out, so they are lost in this
     * form.
     */
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        obj.put("code", code);
        obj.put("desc", desc);
        obj.put("content", content);
        obj.put("accessToken", accessToken);
        obj.put("timestamp", timestamp);
        obj.put("sign", sign);
        return obj;
    }

    /**
     * whether the response code is the success code
     */
    public boolean isSuccess() {
        // The comparison ignores case and returns false for a null code. Any code other than
        // "000", including one passed to success(data, code, msg), counts as a failure.
        return StringUtils.equalsIgnoreCase(code, ApiResultCode.SUCCESS);
    }

    public static <T> ApiResponse<T> success() {
        return restResult(null, ApiResultCode.SUCCESS, ApiResultCode.SUCCESS_MSG);
    }

    public static <T> ApiResponse<T> success(T data) {
        return restResult(data, ApiResultCode.SUCCESS, ApiResultCode.SUCCESS_MSG);
    }

    public static <T> ApiResponse<T> success(T data, String msg) {
        return restResult(data, ApiResultCode.SUCCESS, msg);
    }

    public static <T> ApiResponse<T> success(T data, String code, String msg) {
        return restResult(data, code, msg);
    }

    public static <T> ApiResponse<T> successMsg(String msg) {
        return restResult(null, ApiResultCode.SUCCESS, msg);
    }

    /**
     * Does the same thing as success(data, code, msg). Whether the response counts as success
     * depends only on the code given.
     */
    public static <T> ApiResponse<T> failed(T data, String code, String msg) {
        return restResult(data, code, msg);
    }

    public static <T> ApiResponse<T> failed(String msg) {
        return restResult(null, ApiResultCode.FAIL, msg);
    }

    /**
     * desc stays null here, unlike failed(String), which sets only the message.
     */
    public static <T> ApiResponse<T> failed(T data) {
        return restResult(data, ApiResultCode.FAIL, null);
    }

    public static <T> ApiResponse<T> failed(T data, String msg) {
        return restResult(data, ApiResultCode.FAIL, msg);
    }

    /**
     * All factory methods go through here. Unlike the constructors, this sets accessToken and sign
     * to empty strings instead of null and stamps the current epoch milliseconds.
     */
    private static <T> ApiResponse<T> restResult(T data, String code, String msg) {
        ApiResponse<T> apiResult = new ApiResponse<>();
        apiResult.setCode(code);
        apiResult.setContent(data);
        apiResult.setDesc(msg);
        apiResult.setTimestamp(System.currentTimeMillis());
        apiResult.setAccessToken("");
        apiResult.setSign("");
        return apiResult;
    }

    /**
     * Shows the same subset of fields as toJsonObject.
     */
    public String toDebugString() {
        return toJsonObject().toString();
    }

    /**
     * result code
     */
    private String code;

    /**
     * result description
     */
    private String desc;

    /**
     * debug message
     */
    private String debugMessage;

    /**
     * is debug mode
     */
    private int isDebug = 0;

    /**
     * access token
     */
    private String accessToken;

    /**
     * signature header info
     */
    private String sign;

    /**
     * timestamp
     */
    private long timestamp;

    /**
     * used for distinguish async interface unique transaction
     */
    private long taskId;

    /**
     * data config info
     */
    private JSONObject dataConfig;

    /**
     * whether is encrypted data
     */
    private boolean isEncrypt = false;

    /**
     * @return the content
     */
    public T getContent() {
        return content;
    }

    /**
     * @param content the content to set
     */
    public void setContent(final T content) {
        this.content = content;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(final String code) {
        this.code = code;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(final String desc) {
        this.desc = desc;
    }

    /**
     * @return the debugMessage
     */
    public String getDebugMessage() {
        return debugMessage;
    }

    /**
     * @param debugMessage the debugMessage to set
     */
    public void setDebugMessage(final String debugMessage) {
        this.debugMessage = debugMessage;
    }

    /**
     * @return the isDebug
     */
    public int getIsDebug() {
        return isDebug;
    }

    /**
     * @param isDebug the isDebug to set
     */
    public void setIsDebug(final int isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @param accessToken the accessToken to set
     */
    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * @return the sign
     */
    public String getSign() {
        return sign;
    }

    /**
     * @param sign the sign to set
     */
    public void setSign(final String sign) {
        this.sign = sign;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the taskId
     */
    public long getTaskId() {
        return taskId;
    }

    /**
     * @param taskId the taskId to set
     */
    public void setTaskId(final long taskId) {
        this.taskId = taskId;
    }

    /**
     * @param dataConfig the dataConfig to set
     */
    public void setDataConfig(final JSONObject dataConfig) {
        this.dataConfig = dataConfig;
    }

    /**
     * @return the dataConfig
     */
    public JSONObject getDataConfig() {
        return dataConfig;
    }

    public void setEncrypt(final boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public boolean isEncrypt() {
        return this.isEncrypt;
    }

}
