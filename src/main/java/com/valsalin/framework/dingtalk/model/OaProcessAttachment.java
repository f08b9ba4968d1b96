/*
 * File details attached to an approval record.
 */
package com.valsalin.framework.dingtalk.model;

import lombok.Data;

/**
 * 审批记录的附件
 */
@Data
public class OaProcessAttachment {

    private String fileName;

    private String fileId;

    private String fileType;

    private String fileSize;
}
