/*
 * Holds the MinIO connection settings bound from configuration: buckets, credentials, internal and
 * public endpoints, root folder and presigned URL lifetime. MinioFile reads these through the
 * getters on every call rather than caching them.
 */
package com.valsalin.framework.file.impl.minio;

import com.valsalin.framework.file.impl.alioss.AliOssPathHelper;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binds valsalin.file.minio.* keys; with ignoreInvalidFields, a value that cannot be converted,
 * such as a non-numeric urlExpireTimeout, is skipped and the field keeps its default.
 */
@Component
@ConfigurationProperties(prefix = "valsalin.file.minio", ignoreInvalidFields = true)
public class MinioFileProperties {

    /**
     * Minio存储空间名称
     */
    private String bucketName;

    /**
     * Minio的AppId
     */
    private String appId;

    /**
     * Minio的AppSecret
     */
    private String appSecret;

    /**
     * Minio的地域节点
     */
    private String endPoint;

    /**
     * 公网地址（重点）
     */
    private String publicEndPoint;
    /**
     * 上传文件根目录
     * /dev/xxx/aaa/bbb/ccc
     */
    private String rootPath;

    /**
     * Url过期时间（秒数3600=1小时）
     */
    private int urlExpireTimeout = 3600;

    /**
     * 公共可读空间名称
     */
    private String publicReadBucketName;

    /**
     * Formats on each read while the setter stores the raw value, so callers always get the
     * formatted folder and the field itself keeps the configured text.
     */
    public String getRootPath() {
        return AliOssPathHelper.formatOssFolder(this.rootPath);
    }

    public void setRootPath(String value) {
        this.rootPath = value;
    }

    /**
     * Needed for configuration binding, which creates the object and then calls the setters.
     */
    public MinioFileProperties() {
    }

    /**
     * Sets every field directly, including the raw rootPath, which is formatted only when read.
     */
    public MinioFileProperties(final String bucketName, final String appId, final String appSecret, final String endPoint, final String publicEndPoint, final String rootPath, final int urlExpireTimeout, final String publicReadBucketName) {
        this.bucketName = bucketName;
        this.appId = appId;
        this.appSecret = appSecret;
        this.endPoint = endPoint;
        this.publicEndPoint = publicEndPoint;
        this.rootPath = rootPath;
        this.urlExpireTimeout = urlExpireTimeout;
        this.publicReadBucketName = publicReadBucketName;
    }

    @Override
    public String toString() {
        // appSecret is left out of the text; rootPath appears in its formatted form.
        return "MinioFileProperties(bucketName=" + this.getBucketName() + ", appId=" + this.getAppId() + ", endPoint=" + this.getEndPoint() + ", publicEndPoint=" + this.getPublicEndPoint() + ", rootPath=" + this.getRootPath() + ", urlExpireTimeout=" + this.getUrlExpireTimeout() + ", publicReadBucketName=" + this.getPublicReadBucketName() + ")";
    }

    public String getBucketName() {
        return this.bucketName;
    }

    public void setBucketName(final String bucketName) {
        this.bucketName = bucketName;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    public void setAppSecret(final String appSecret) {
        this.appSecret = appSecret;
    }

    public String getEndPoint() {
        return this.endPoint;
    }

    public void setEndPoint(final String endPoint) {
        this.endPoint = endPoint;
    }

    public String getPublicEndPoint() {
        return this.publicEndPoint;
    }

    public void setPublicEndPoint(final String publicEndPoint) {
        this.publicEndPoint = publicEndPoint;
    }

    /**
     * Used as the expiry in seconds for presigned download URLs.
     */
    public int getUrlExpireTimeout() {
        return this.urlExpireTimeout;
    }

    public void setUrlExpireTimeout(final int urlExpireTimeout) {
        this.urlExpireTimeout = urlExpireTimeout;
    }

    public String getPublicReadBucketName() {
        return this.publicReadBucketName;
    }

    public void setPublicReadBucketName(final String publicReadBucketName) {
        this.publicReadBucketName = publicReadBucketName;
    }
}
