package com.valsalin.framework.file;

import com.valsalin.framework.file.exception.DownFileException;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 文件处理客户端接口
 * 用上传，下载文件
 **/
public interface IStorageFileProcessor {

    /**
     * 上传文件
     *
     * @param bucketName     存储桶名称
     * @param dirPath        文件父目录路径
     * @param fileName       文件名称
     * @param localFilePath  本地文件路径
     * @return 上传文件相对路径
     */
    String uploadFile(String bucketName, String dirPath, String fileName, String localFilePath);
    /**
     * 上传文件
     *
     * @param bucketName     存储桶名称
     * @param dirPath        文件父目录路径
     * @param fileName       文件名称
     * @param localFilePath  本地文件路径
     * @param contentType    文件格式
     * @return 上传文件相对路径
     */
    String uploadFile(String bucketName, String dirPath, String fileName, String localFilePath, String contentType);

    /**
     * 上传文件
     *
     * @param bucketName     存储桶名称
     * @param dirPath        文件父目录路径
     * @param fileName       文件名称
     * @param localFilePath  本地文件路径
     * @param contentType    文件格式
     * @param isPublic       是否公有文件
     * @return 上传文件相对路径
     */
    String uploadFile(String bucketName, String dirPath, String fileName, String localFilePath, String contentType, boolean isPublic);

    /**
     * 上传文件流
     *
     * @param bucketName  存储桶名称
     * @param dirPath     文件父目录路径
     * @param fileName    文件名称
     * @param inputStream 文件流对象
     * @param contentType 文件格式
     * @return 上传文件相对路径
     */
    String uploadFile(String bucketName, String dirPath, String fileName, InputStream inputStream, String contentType);

    /**
     * 上传文件流
     *
     * @param bucketName  存储桶名称
     * @param dirPath     文件父目录路径
     * @param fileName    文件名称
     * @param inputStream 文件流对象
     * @param contentType 文件格式
     * @param isPublic    是否公有文件
     * @return 上传文件相对路径
     */
    String uploadFile(String bucketName, String dirPath, String fileName, InputStream inputStream, String contentType, boolean isPublic);

    /**
     * 上传文件流
     *
     * @param bucketName  存储桶名称
     * @param dirPath     文件父目录路径
     * @param fileName    文件名称
     * @param inputStream 文件流对象
     * @param contentType 文件格式
     * @param isPublic    是否公有文件
     * @param overwrite   文件存在是否覆盖
     * @return 上传文件相对路径
     */
    String uploadFile(String bucketName, String dirPath, String fileName, InputStream inputStream, String contentType, boolean isPublic, boolean overwrite);

    /**
     * 上传文件流
     *
     * @param bucketName   存储桶名称
     * @param dirPath      文件父目录路径
     * @param fileName     文件名称
     * @param inputStream  文件流对象
     * @param contentType  文件格式
     * @param isPublic     是否公有文件
     * @param overwrite    文件存在是否覆盖
     * @param autoCompress 是否自动压缩
     * @param returnFullUrl 是否返回http完整路径
     * @return 上传文件信息
     */
    UploadFileInfo uploadFile(String bucketName, String dirPath, String fileName, InputStream inputStream, String contentType, boolean isPublic, boolean overwrite, boolean autoCompress, String tag, boolean returnFullUrl);


    /**
     * 文件下载
     *
     * @param fileUrl   文件路径
     * @return InputStream
     */
    InputStream downloadFile(String fileUrl) throws FileNotFoundException, DownFileException;

    /**
     * 文件下载
     *
     * @param fileUrl     文件路径
     * @param compression 是否是压缩包
     * @return InputStream
     */
    InputStream downloadFile(String fileUrl, boolean compression) throws FileNotFoundException, DownFileException;

    /**
     * 文件下载
     *
     * @param fileUrl       文件路径
     * @param localFilePath 本地文件路径
     * @return 是否下载成功
     */
    boolean downloadFile(String fileUrl, String localFilePath) throws FileNotFoundException, DownFileException;

    /**
     * 获取文件存储标示
     *
     * @return 文件存储标示
     */
    String[] getFileSchema();

    /**
     * 构建下载地址
     *
     * @param fileUrl 文件地址
     * @return 下载地址
     */
    String buildDownloadFileHttpUrl(String fileUrl);

    /**
     * 构建下载地址
     *
     * @param fileUrl    文件地址
     * @param bucketName 存储桶名称
     * @return 下载地址
     */
    String buildDownloadFileHttpUrl(String fileUrl, String bucketName);

    /**
     * 图片处理 地址
     *
     * @param objectKey    文件地址
     * @param processStyle 处理样式
     * @return 处理地址
     */
    String buildDownloadFileHttpUrlProcess(String objectKey, String processStyle);

    /**
     * sts读取或签名地址
     *
     * @param bucketNameOrObjectKey bucket 或者objectKey
     */
    String buildDownloadFileHttpUrlSts(String bucketNameOrObjectKey);

    /**
     * 默认私有存储桶名称
     */
    String getBucketName();

    /**
     * 默认公开读存储桶名称
     */
    String getPublicReadBucketName();

    /**
     * 公开读存储桶端点
     */
    String getPublicEndPoint();

}
