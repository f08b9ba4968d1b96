/*
 * Holds the Alibaba Cloud OSS settings that Spring binds from configuration, with Lombok
 * generating the accessors, both constructors and toString. The root path is the one exception: it
 * is stored exactly as configured and passed through AliOssPathHelper.formatOssFolder each time it
 * is read.
 */
package com.valsalin.framework.file.impl.alioss;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from "valsalin.file.ali.oss" properties; a value that fails type conversion is ignored and
 * the field keeps its default.
 */
@Component
@ConfigurationProperties(prefix = "valsalin.file.ali.oss", ignoreInvalidFields = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class AliOssFileProperties {

    /**
     * OSS桶名
     */
    private String bucketName;
    /**
     * 应用ID
     */
    private String appId;

    /**
     * Left out of the Lombok-generated toString, so printing or logging this object does not show
     * the secret.
     */
    @ToString.Exclude
    private String appSecret;

    /**
     * 终端（内网）
     */
    private String endPoint;
    /**
     * 终端（外网）
     */
    private String publicEndPoint;

    /**
     * 上传文件根路径
     */
    private String rootPath;
    /**
     * 是否自动追加根路径
     */
    private boolean isAutoAppendRootPath = true;

    /**
     * 分片上传触发条件
     */
    private int sectionUploadCondition = 1 * 1024 * 1024;

    /**
     * 分片上传，每个分片的上传大小
     */
    private int sectionUploadPerSize = 512;

    /**
     * 分片上传，线程数
     */
    private int sectionUploadThreadNum = 5;


    /**
     * url，过期超时时间, 默认 3600
     */
    private int urlExpireTimeout = 3600;

    /**
     * 上传文件时，是否等{@link PutObjectResult}结果
     */
    private boolean isWait = false;

    /**
     * 请求协议
     */
    private String protocol = "HTTP";

    /**
     * RoleArn
     */
    private String roleArn;
    /**
     * RoleSessionName
     */
    private String roleSessionName;
    /**
     * oss sts时，设置AuthInfo用的bucketName
     */
    private String stsBucketName;
    /**
     * 获取STS的endpoint
     */
    private String stsEndPoint;

    /**
     * Has no default, so it stays null unless the prefixed property is set.
     */
    private String publicReadBucketName;


    /**
     * Replaces the Lombok getter, so every caller, including Lombok's toString, sees the formatted
     * folder rather than the raw value.
     */
    public String getRootPath() {
        return AliOssPathHelper.formatOssFolder(this.rootPath);
    }

    /**
     * Stores the value unformatted; formatting is deferred to each read.
     */
    public void setRootPath(String value) {
        this.rootPath = value;
    }

}
