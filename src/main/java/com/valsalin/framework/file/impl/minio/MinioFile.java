package com.valsalin.framework.file.impl.minio;

import com.aliyun.oss.ClientException;
import com.valsalin.framework.file.IStorageFileProcessor;
import com.valsalin.framework.file.UploadFileInfo;
import com.valsalin.framework.file.annotation.StorageFile;
import com.valsalin.framework.file.exception.DownFileException;
import com.valsalin.framework.file.impl.alioss.AliOssPathHelper;

import io.minio.DownloadObjectArgs;
import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.ObjectWriteArgs;
import io.minio.ObjectWriteResponse;
import io.minio.PutObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.minio.http.Method;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;

import lombok.AllArgsConstructor;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@StorageFile(name = "minio")
@AllArgsConstructor
public class MinioFile implements IStorageFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(MinioFile.class);

    private final MinioFileProperties minioFileProperties;

    private static final String MINIO_FILE_SCHEMA_NAME = "minio://";

    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String localFullFileName, String operateUserName) {
        // Splits the extension off the given name, e.g. "report.final.pdf" becomes name
        // "report.final" and extension ".pdf"; a name without an extension passes through with an
        // empty extension.
        String uploadSaveFileExt = FilenameUtils.getExtension(uploadSaveFileName);
        if (StringUtils.isNotEmpty(uploadSaveFileExt)) {
            uploadSaveFileName = uploadSaveFileName.substring(0, uploadSaveFileName.length() - uploadSaveFileExt.length() - 1);
            uploadSaveFileExt = "." + uploadSaveFileExt;
        }
        return this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, localFullFileName, operateUserName, true);
    }

    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, String localFullFileName, String operateUserName) {
        return this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, localFullFileName, operateUserName, true);
    }

    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, String localFullFileName, String operateUserName, boolean resultFileNameContainSchema) {
        String uploadMinioFullPath = StringUtils.EMPTY;
        // Try-with-resources closes the local file after the upload; any failure, including a
        // missing local file, is logged and yields an empty string instead of an exception.
        try (FileInputStream inputStream = new FileInputStream(localFullFileName)) {
            uploadMinioFullPath = this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, inputStream, operateUserName, resultFileNameContainSchema);
        } catch (Exception ex) {
            log.error("AliOssStorageFile.uploadFile.Error", ex);
        }
        return uploadMinioFullPath;
    }

    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, InputStream sourceStream, String operateUserName) {
        return this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, sourceStream, operateUserName, true);
    }

    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, InputStream sourceStream, String operateUserName, boolean resultFileNameContainSchema) {
        return this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, sourceStream, operateUserName, resultFileNameContainSchema, true);
    }

    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, InputStream sourceStream, String operateUserName, boolean resultFileNameContainSchema, boolean attachment) {
        String bucketName = minioFileProperties.getBucketName();
        // Every String-returning overload ends here, so these uploads always go to the private
        // bucket with a content type taken from the extension and a renamed file name.
        String contentType = URLConnection.guessContentTypeFromName("file." + StringUtils.removeStart(uploadSaveFileExt, "."));
        contentType = StringUtils.defaultIfEmpty(contentType, "application/octet-stream");
        UploadFileInfo uploadFileInfo = this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, sourceStream,
                operateUserName, resultFileNameContainSchema, attachment, false, contentType, true);
        return uploadFileInfo.getUploadFileUrl();
    }

    /**
     * @param uploadSavePath            上传文件保存文件夹
     * @param uploadSaveFileName        上传文件保存文件名称
     * @param uploadSaveFileExt         上传文件保存扩展名称
     * @param sourceStream              上传源文件输入流对象
     * @param operateUserName           操作用户名称
     * @param resultFileNameContainSchema 返回的上传文件名地址是否包含特殊的schema地址uploadFileUrl
     * @param attachment                attachment 是否允许后面点击下载文件 true 允许下载可预览 false：不允许下载，但是允许预览
     * @param isPublicReadBucket        是否公共读空间
     * @param contentType               contentType
     * @param renameUploadFileName       上传时是否需要重命名 true: 命名  false: 不命名
     * @return 上传后的文件信息
     */
    @Override
    public UploadFileInfo uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, InputStream sourceStream, String operateUserName, boolean resultFileNameContainSchema, boolean attachment, boolean isPublicReadBucket, String contentType, boolean renameUploadFileName) {
        // A new client per call reads the current endpoint and credentials, so changed properties
        // take effect on the next upload.
        MinioClient minioClient =
                MinioClient.builder()
                        .endpoint(minioFileProperties.getEndPoint())
                        .credentials(minioFileProperties.getAppId(), minioFileProperties.getAppSecret())
                        .build();

        String downloadMinioFilePath = StringUtils.EMPTY;
        String viewFileFullUrl = StringUtils.EMPTY;
        // 重新拼接目录
        String afterParseUploadPath = uploadSavePath;
        // The root path getter already passes its value through AliOssPathHelper.formatOssFolder;
        // the folder is passed through the same helper before the two are joined.
        if (StringUtils.isNotEmpty(minioFileProperties.getRootPath())) {
            uploadSavePath = AliOssPathHelper.formatOssFolder(uploadSavePath);
            afterParseUploadPath = minioFileProperties.getRootPath() + uploadSavePath;
        }

        // 拼接上传文件名称
        String currentTime = FastDateFormat.getInstance("yyyyMMddHHmmssSSS").format(new Date());
        String uploadFileName = uploadSaveFileName;
        if (renameUploadFileName) {
            // Example: name "report", user "u1", extension "pdf" gives "report-u1-" followed by
            // the timestamp and ".pdf"; without renaming, the name is used as given and the
            // extension is not appended.
            uploadFileName = uploadSaveFileName + "-" + operateUserName + "-" + currentTime;
            if (!StringUtils.startsWith(uploadSaveFileExt, ".")) {
                uploadSaveFileExt = "." + uploadSaveFileExt;
            }
            uploadFileName = uploadFileName + uploadSaveFileExt;

        }
        afterParseUploadPath = AliOssPathHelper.formatOssFolder(afterParseUploadPath);
        // Leading slashes are removed so the name joins the folder without a doubled separator,
        // e.g. "/a.pdf" becomes "a.pdf".
        while (StringUtils.startsWith(uploadFileName, "/")) {
            uploadFileName = uploadFileName.substring(1);
        }
        String uploadMinioFullFileName = afterParseUploadPath + uploadFileName;

        try {
            // The object size is left unknown (-1) so the whole stream is read; the client uploads
            // it in parts of the minimum multipart size.
            long streamSize = -1;
            // 默认空间名称
            String bucketName = minioFileProperties.getBucketName();
            // 如果是公共读空间
            if (isPublicReadBucket) {
                bucketName = minioFileProperties.getPublicReadBucketName();
            }

            PutObjectArgs.Builder putObjectArgsBuilder = PutObjectArgs.builder()
                    .bucket(bucketName)
                    .object(uploadMinioFullFileName)
                    .stream(sourceStream, streamSize, ObjectWriteArgs.MIN_MULTIPART_SIZE).contentType(contentType);
            // 不允许下载时以 inline 方式返回，仅供预览
            if (!attachment) {
                // With attachment true no Content-Disposition is set, and the object keeps the
                // server's default handling.
                putObjectArgsBuilder.headers(Collections.singletonMap("Content-Disposition", "inline"));
            }
            ObjectWriteResponse minioPutObjResponse = minioClient.putObject(putObjectArgsBuilder.build());
            if (log.isDebugEnabled()) {
                log.debug("Minio.PutObject.FileName={};Response={}", uploadMinioFullFileName, minioPutObjResponse);
            }
            if (resultFileNameContainSchema) {
                // 返回 minio:// 格式地址
                downloadMinioFilePath = MINIO_FILE_SCHEMA_NAME + uploadMinioFullFileName;
            } else {
                // 否则只返回文件地址
                downloadMinioFilePath = uploadMinioFullFileName;
            }

            // 如果是公共读空间
            if (isPublicReadBucket) {
                // 拼接http地址：公网地址/公共读空间名称/文件地址
                String httpUrl = minioFileProperties.getPublicEndPoint();
                // Example: public endpoint "host", bucket "pub" and key "docs/a.pdf" give
                // "host/pub/docs/a.pdf"; a slash is added only where one is missing.
                if (!StringUtils.endsWithIgnoreCase(httpUrl, "/")) {
                    httpUrl += "/";
                }
                httpUrl += minioFileProperties.getPublicReadBucketName();
                // 确保最后以/结尾
                if (!StringUtils.endsWithIgnoreCase(httpUrl, "/")) {
                    httpUrl += "/";
                }
                viewFileFullUrl = httpUrl + uploadMinioFullFileName;

            } else {
                // The private bucket has no public path, so a time-limited presigned URL is built
                // instead; it is empty if signing fails.
                viewFileFullUrl = this.buildDownloadFileHttpUrl(downloadMinioFilePath);
            }

        } catch (Exception ex) {
            // On any failure the method still returns an UploadFileInfo, with the URL fields left
            // empty, so callers must check for an empty URL.
            log.error("MinioFile.uploadFile.Error", ex);
        }
        // 最后封装文件对象,关联部分参数
        UploadFileInfo uploadFileInfo = new UploadFileInfo();
        // Holds the name as passed in, before the user and timestamp suffix was added.
        uploadFileInfo.setSourceFileName(uploadSaveFileName);
        uploadFileInfo.setUploadFileUrl(downloadMinioFilePath);
        uploadFileInfo.setFullUploadFileUrl(viewFileFullUrl);
        return uploadFileInfo;
    }

    private String parseDownloadFileName(String fileName) {
        if (StringUtils.startsWithIgnoreCase(fileName, MINIO_FILE_SCHEMA_NAME)) {
            fileName = StringUtils.substring(fileName, MINIO_FILE_SCHEMA_NAME.length());
        }
        return fileName;
    }

    @Override
    public InputStream downloadFile(String fileName) throws FileNotFoundException, DownFileException {
        return this.downloadFile(fileName, false);
    }

    @Override
    public InputStream downloadFile(String fileName, boolean isPublicBucketName) throws FileNotFoundException, DownFileException {
        fileName = this.parseDownloadFileName(fileName);
        try {
            MinioClient minioClient =
                    MinioClient.builder()
                            .endpoint(minioFileProperties.getEndPoint())
                            .credentials(minioFileProperties.getAppId(), minioFileProperties.getAppSecret())
                            .build();
            // 默认空间名称
            String bucketName = minioFileProperties.getBucketName();
            // 如果是公共读空间
            if (isPublicBucketName) {
                bucketName = minioFileProperties.getPublicReadBucketName();
            }
            GetObjectArgs getObjectArgs = GetObjectArgs.builder()
                    .bucket(bucketName).object(fileName).build();
            // The returned stream is read from the server lazily; the caller owns it and must
            // close it to release the connection.
            GetObjectResponse response = minioClient.getObject(getObjectArgs);
            return new BufferedInputStream(response);
        } catch (Exception ex) {
            log.error("Download.File.Exception", ex);
            // Unlike the upload methods, download failures surface to the caller as
            // DownFileException, with the original exception as cause.
            throw new DownFileException("Download File Error!", ex);
        }
    }

    @Override
    public boolean downloadFile(String sourceFileName, String saveFileName) throws FileNotFoundException, DownFileException {
        sourceFileName = this.parseDownloadFileName(sourceFileName);
        try {
            MinioClient minioClient =
                    MinioClient.builder()
                            .endpoint(minioFileProperties.getEndPoint())
                            .credentials(minioFileProperties.getAppId(), minioFileProperties.getAppSecret())
                            .build();

            // Always reads from the private bucket; overwrite true replaces any existing local
            // file at saveFileName.
            DownloadObjectArgs downloadObjectArgs =
                    DownloadObjectArgs.builder()
                            .bucket(minioFileProperties.getBucketName())
                            .object(sourceFileName)
                            .filename(saveFileName)
                            .overwrite(true)
                            .build();
            minioClient.downloadObject(downloadObjectArgs);
            return true;
        } catch (Exception ex) {
            log.error("Download.File.Exception", ex);
            throw new DownFileException("Download File Error!", ex);
        }
    }

    @Override
    public String[] getFileSchema() {
        // A new array each call, so callers cannot change the stored prefix through it.
        return new String[]{MINIO_FILE_SCHEMA_NAME};
    }

    /**
     * 拼接公网可访问的文件下载路径(预签名,临时有效)
     */
    @Override
    public String buildDownloadFileHttpUrl(String fileName) {
        return this.buildDownloadFileHttpUrl(fileName, minioFileProperties.getBucketName());
    }

    @Override
    public String buildDownloadFileHttpUrl(String fileName, String bucketName) {
        fileName = this.parseDownloadFileName(fileName);
        if (log.isDebugEnabled()) {
            log.debug("DownloadFileHttpUrl.FileName={},BucketName={}", fileName, bucketName);
        }
        try {
            // The client uses the public endpoint, so the signed URL carries the public host that
            // browsers will call; the signature covers that host.
            MinioClient minioClient =
                    MinioClient.builder()
                            .endpoint(minioFileProperties.getPublicEndPoint())
                            .credentials(minioFileProperties.getAppId(), minioFileProperties.getAppSecret())
                            .build();
            GetPresignedObjectUrlArgs getPresignedObjectUrlArgs = GetPresignedObjectUrlArgs.builder()
                    .bucket(bucketName)
                    .expiry(minioFileProperties.getUrlExpireTimeout())
                    .object(fileName)
                    .method(Method.GET).build();
            return minioClient.getPresignedObjectUrl(getPresignedObjectUrlArgs);
        } catch (ClientException | ErrorResponseException | InsufficientDataException | InternalException |
                 InvalidKeyException | InvalidResponseException | IOException | NoSuchAlgorithmException |
                 XmlParserException | ServerException ex) {
            log.error("AliOssStorageFile.buildDownloadFileHttpUrl.Error", ex);
        }
        // Reached only after a signing error, so callers get an empty string rather than an
        // exception.
        return StringUtils.EMPTY;
    }

    @Override
    public String buildDownloadFileHttpUrlProcess(String fileName, String process) {
        return this.buildDownloadFileHttpUrl(fileName);
    }


    /**
     * 拼接公网可访问的文件下载路径(临时有效)
     */
    @Override
    public String buildDownloadFileHttpUrlSts(String fileName) {
        // Returns the same presigned private-bucket URL as buildDownloadFileHttpUrl(fileName).
        return this.buildDownloadFileHttpUrl(fileName);
    }

    @Override
    public String getBucketName() {
        return minioFileProperties.getBucketName();
    }

    @Override
    public String getPublicReadBucketName() {
        return minioFileProperties.getPublicReadBucketName();
    }

    /**
     * 获取公共可读空间地址
     */
    @Override
    public String getPublicEndPoint() {
        return minioFileProperties.getPublicEndPoint();
    }

}
