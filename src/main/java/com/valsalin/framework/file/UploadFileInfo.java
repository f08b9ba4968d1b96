package com.valsalin.framework.file;

import lombok.Data;

/**
 * 上传文件信息
 */
@Data
public class UploadFileInfo {

    /**
     * 源文件名
     */
    private String sourceFileName;

    /**
     * 文件上传路径
     */
    private String uploadFileUrl;

    /**
     * 文件上传完整路径
     */
    private String fullUploadFileUrl;
}
