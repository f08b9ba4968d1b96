package com.valsalin.framework.file.impl.alioss;

import cn.hutool.core.net.URLEncoder;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.valsalin.framework.file.IStorageFileProcessor;
import com.valsalin.framework.file.UploadFileInfo;
import com.valsalin.framework.file.annotation.StorageFile;
import com.valsalin.framework.file.exception.DownFileException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 阿里oss存储文件
 */
@Component
@StorageFile(name = "Ali-Oss")
public class AliOssStorageFile implements IStorageFileProcessor {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(AliOssStorageFile.class);

    /**
     * 阿里oss 文件属性
     */
    private final AliOssFileProperties ossConfig;

    /**
     * Ali OSS Sts Properties
     */
    private final AliOssStsProperties aliOssStsProperties;

    /**
     * 阿里 OSS 文件模式 名字
     */
    private static final String ALI_OSS_FILE_SCHEMA_NAME = "ali-oss://";

    /**
     * 初始化 AliOssStorageFile
     */
    @Autowired
    public AliOssStorageFile(AliOssFileProperties ossConfig, AliOssStsProperties aliOssStsProperties) {
        this.ossConfig = ossConfig;
        this.aliOssStsProperties = aliOssStsProperties;

        if (log.isInfoEnabled()) {
            log.info("AliOssProperties.Value={}", ossConfig);
        }
    }

    /**
     * 上传文件
     */
    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String localFullFileName, String operateUserName) {
        //获取文件扩展名。普通文件的扩展名.后面的文字,例如:gif、jpg
        String uploadSaveFileExt = FilenameUtils.getExtension(uploadSaveFileName);
        // Splits "report.pdf" into the name "report" and the extension ".pdf", so the operator and
        // timestamp suffix lands before the extension; a name without an extension keeps an empty
        // extension and gets no dot.
        if (StringUtils.isNotEmpty(uploadSaveFileExt)) {
            //截取文件名字，不带发布路径
            uploadSaveFileName = uploadSaveFileName.substring(0, uploadSaveFileName.length() - uploadSaveFileExt.length() - 1);
            //加全文件扩展名在前面.
            uploadSaveFileExt = "." + uploadSaveFileExt;
        }

        return uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, localFullFileName, operateUserName, true);
    }

    /**
     * 上传文件
     */
    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, String localFullFileName, String operateUserName) {
        return uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, localFullFileName, operateUserName, true);
    }

    /**
     * 上传文件
     */
    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, String localFullFileName, String operateUserName, boolean resultFileNameContainSchema) {
        // Stays "" if the local file cannot be opened or the upload fails; try-with-resources
        // closes the file stream whether the upload returns or throws.
        String uploadOssFullPath = "";
        try (
                FileInputStream inputStream = new FileInputStream(localFullFileName)
        ) {
            uploadOssFullPath = this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, inputStream, operateUserName, resultFileNameContainSchema);
        } catch (Exception ex) {
            log.error("AliOssStorageFile.uploadFile.Error", ex);
        }
        return uploadOssFullPath;
    }

    /**
     * 上传文件
     */
    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, InputStream sourceStream, String operateUserName) {
        return this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, sourceStream, operateUserName, true);
    }

    /**
     * 上传文件
     */
    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, InputStream sourceStream, String operateUserName, boolean resultFileNameContainSchema) {
        return this.uploadFile(uploadSavePath, uploadSaveFileName, uploadSaveFileExt, sourceStream, operateUserName, resultFileNameContainSchema, true);
    }

    /**
     * 上传文件
     */
    @Override
    public String uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, InputStream sourceStream, String operateUserName, boolean resultFileNameContainSchema, boolean attachment) {
        // 下载文件路径
        String downloadOssFilePath = "";
        AliOssHelper aliOssHelper = new AliOssHelper(ossConfig.getAppId(), ossConfig.getAppSecret(), ossConfig.getEndPoint(),
                ossConfig.getBucketName(), ossConfig.getRootPath(), ossConfig.isAutoAppendRootPath());
        // 解析后的上传路径
        String afterParseUploadPath = uploadSavePath;
        // With a root path set, the save path is normalized first, so root "app/" plus "/docs"
        // gives "app/docs/". The two parts are joined as they stand, so the root path must end
        // with its own slash. Without a root path, the save path is used raw and is only
        // normalized further down.
        if (StringUtils.isNotEmpty(ossConfig.getRootPath())) {
            uploadSavePath = AliOssPathHelper.formatOssFolder(uploadSavePath);
            afterParseUploadPath = ossConfig.getRootPath() + uploadSavePath;
        }
        // 获取当前时间，用于上传重复文件名时使用
        String currentTime = FastDateFormat.getInstance("yyyyMMddHHmmssSSS").format(new Date());
        // 上传的文件名称
        String uploadFileName = uploadSaveFileName + "-" + operateUserName + "-" + currentTime + uploadSaveFileExt;
        // 上传的文件名，中文名称需要进行编码
        uploadFileName = URLEncoder.ALL.encode(uploadFileName, StandardCharsets.UTF_8);
        // 格式化上传的OSS文件路径
        afterParseUploadPath = AliOssPathHelper.formatOssFolder(afterParseUploadPath);
        // 全路径文件名
        String uploadOssFullFileName = afterParseUploadPath + uploadFileName;

        // 如果该文件已经存在，则使用一个新的文件名称
        while (aliOssHelper.isFileExist(uploadOssFullFileName)) {
            // Waits 10 ms so the millisecond timestamp has moved on before the name is rebuilt;
            // without the wait, the loop could keep retrying the same key.
            try {
                Thread.sleep(10);
            } catch (Exception ignore) {
            }
            // Repeats the naming steps above with a fresh time, so the retried key differs only in
            // its 17-digit yyyyMMddHHmmssSSS part, as in report-admin-T.pdf with T that time.
            currentTime = FastDateFormat.getInstance("yyyyMMddHHmmssSSS").format(new Date());
            uploadFileName = uploadSaveFileName + "-" + operateUserName + "-" + currentTime + uploadSaveFileExt;
            uploadFileName = URLEncoder.ALL.encode(uploadFileName, StandardCharsets.UTF_8);

            uploadOssFullFileName = afterParseUploadPath + uploadFileName;
        }

        // 上传
        try {
            // 流长度
            int streamSize = sourceStream.available();

            // available() is taken as the stream size. A value above sectionUploadCondition sends
            // the stream through the sectioned upload with the configured part size and thread
            // count; anything else goes through a single upload.
            AliOssResult uploadResult;
            // 采用分段上传
            if (streamSize > ossConfig.getSectionUploadCondition()) {
                uploadResult = aliOssHelper.sectionUpload(afterParseUploadPath, uploadFileName, sourceStream, ossConfig.getSectionUploadPerSize(),
                        ossConfig.getSectionUploadThreadNum(), attachment);
            } else {
                uploadResult = aliOssHelper.upload(afterParseUploadPath, uploadFileName, sourceStream, attachment);
            }
            if (log.isDebugEnabled()) {
                log.debug("AliOssStorageFile.OssClient.Upload.File.Result.UploadUrl=[{}],Key=[{}]", uploadResult.getBucket(), uploadResult.getKey());
            }
            // Rethrowing skips the path assignment below, so a failed upload never yields a key.
            if (uploadResult.isError()) {
                throw uploadResult.getException();
            }
            if (resultFileNameContainSchema) {
                downloadOssFilePath = ALI_OSS_FILE_SCHEMA_NAME + uploadOssFullFileName;
            } else {
                downloadOssFilePath = uploadOssFullFileName;
            }

        } catch (Exception ex) {
            log.error("AliOssStorageFile.uploadFile.Error", ex);
        }

        // Returns "" when the upload throws or reports an error. Errors are logged, not rethrown.
        return downloadOssFilePath;
    }

    /**
     * 上传文件到普通bucket 或 公共读bucket
     *
     * @param uploadSavePath              上传地址
     * @param uploadSaveFileName          上传文件名称
     * @param uploadSaveFileExt           上传文件扩展
     * @param sourceStream                上传文件流
     * @param operateUserName             上传动作的操作人名称
     * @param resultFileNameContainSchema 返回的文件名称是否包含文件类型说明
     * @param attachment                  是否为附件
     * @param isPublicReadBucket          是否要上传对象到公共读bucket
     * @param contentType                 内容类型
     * @param renameUploadFileName        是否在文件名后追加操作人和时间
     * @return UploadFileInfo
     */
    @Override
    public UploadFileInfo uploadFile(String uploadSavePath, String uploadSaveFileName, String uploadSaveFileExt, InputStream sourceStream, String operateUserName, boolean resultFileNameContainSchema, boolean attachment, boolean isPublicReadBucket, String contentType, boolean renameUploadFileName) {
        // 下载文件路径
        String downloadOssFilePath = "";

        // The public-read flag only picks the bucket; the upload and the signed URL below both use
        // this bucket.
        String bucketName = isPublicReadBucket ? ossConfig.getPublicReadBucketName() : ossConfig.getBucketName();

        // AliOssHelper
        AliOssHelper aliOssHelper = new AliOssHelper(ossConfig.getAppId(), ossConfig.getAppSecret(), ossConfig.getEndPoint(),
                bucketName, ossConfig.getRootPath(), ossConfig.isAutoAppendRootPath());
        String viewFileFullUrl = "";

        // 解析后的上传路径
        String afterParseUploadPath = uploadSavePath;
        // Joins the root path and the save path the same way as the string-returning upload.
        if (StringUtils.isNotEmpty(ossConfig.getRootPath())) {
            uploadSavePath = AliOssPathHelper.formatOssFolder(uploadSavePath);
            afterParseUploadPath = ossConfig.getRootPath() + uploadSavePath;
        }
        // 获取当前时间，用于上传重复文件名时使用
        String currentTime = FastDateFormat.getInstance("yyyyMMddHHmmssSSS").format(new Date());
        // 上传的文件名称
        String uploadFileName = uploadSaveFileName;
        // When renaming, the extension gets a leading dot if it lacks one, so "pdf" and ".pdf"
        // both give report-admin-T.pdf. When not renaming, the extension is ignored and the name
        // is used exactly as given, which may include subfolders.
        if (renameUploadFileName) {
            uploadFileName = uploadSaveFileName + "-" + operateUserName + "-" + currentTime;
            if (!StringUtils.startsWith(uploadSaveFileExt, ".")) {
                uploadSaveFileExt = "." + uploadSaveFileExt;
            }
            uploadFileName = uploadFileName + uploadSaveFileExt;

        }

        // 格式化上传的OSS文件路径
        afterParseUploadPath = AliOssPathHelper.formatOssFolder(afterParseUploadPath);

        // Splitting on "/" drops empty segments, so "a//b.txt" becomes "a/b.txt", with each
        // segment percent-encoded on its own and the slashes kept as key separators. Unlike the
        // string-returning upload, there is no existence check, so the computed key is used as it
        // is.
        String[] fileNameArrays = StringUtils.split(uploadFileName, "/");
        // 解析后的文件名称
        StringBuilder afterParsedFileName = new StringBuilder();
        // 上传的文件名，中文名称需要进行编码
        for (String detailFileName : fileNameArrays) {
            // The separator is added only after a segment has been written, so the name never
            // starts with "/".
            if (StringUtils.isNotEmpty(afterParsedFileName.toString())) {
                afterParsedFileName.append("/");
            }
            afterParsedFileName.append(URLEncoder.ALL.encode(detailFileName, StandardCharsets.UTF_8));
        }
        // 格式化后的文件名
        uploadFileName = afterParsedFileName.toString();
        // 全路径文件名
        String uploadOssFullFileName = afterParseUploadPath + uploadFileName;

        // 上传
        try {
            // 流长度
            int streamSize = sourceStream.available();

            AliOssResult uploadResult;
            // 采用分段上传
            if (streamSize > ossConfig.getSectionUploadCondition()) {
                uploadResult = aliOssHelper.sectionUpload(afterParseUploadPath, uploadFileName, sourceStream, ossConfig.getSectionUploadPerSize(),
                        ossConfig.getSectionUploadThreadNum(), attachment);
            } else {
                uploadResult = aliOssHelper.upload(afterParseUploadPath, uploadFileName, sourceStream, attachment);
            }
            if (log.isDebugEnabled()) {
                log.debug("AliOssStorageFile.OssClient.Upload.File.Result.UploadUrl=[{}],Key=[{}]", uploadResult.getBucket(), uploadResult.getKey());
            }
            // Rethrown so the catch below logs it; the key and the URL then stay "" and the source
            // name keeps the value passed in.
            if (uploadResult.isError()) {
                throw uploadResult.getException();
            }

            if (resultFileNameContainSchema) {
                downloadOssFilePath = ALI_OSS_FILE_SCHEMA_NAME + uploadOssFullFileName;
            } else {
                downloadOssFilePath = uploadOssFullFileName;
            }

            // 获取URL的过期时间
            Date expirationDate = DateUtils.addSeconds(new Date(), ossConfig.getUrlExpireTimeout());
            // 生成URL
            URL url = buildAliOssHelper().getOssClient().generatePresignedUrl(bucketName, uploadOssFullFileName, expirationDate);
            // The URL is signed for the same bucket and key just uploaded and expires
            // urlExpireTimeout seconds from now; it is built through the helper that prefers the
            // public endpoint.
            viewFileFullUrl = url.toString();
            // The source file name becomes the signed URL with the public endpoint text removed.
            uploadSaveFileName = org.apache.commons.lang3.StringUtils.replace(viewFileFullUrl, ossConfig.getPublicEndPoint(), "");
        } catch (Exception ex) {
            log.error("AliOssStorageFile.uploadFile.Error", ex);
        }
        // The result holds the source name, the key (with or without the prefix) and the signed
        // URL.
        UploadFileInfo uploadFileInfo = new UploadFileInfo();
        uploadFileInfo.setSourceFileName(uploadSaveFileName);
        uploadFileInfo.setUploadFileUrl(downloadOssFilePath);
        uploadFileInfo.setFullUploadFileUrl(viewFileFullUrl);

        return uploadFileInfo;
    }

    /**
     * 解析下载文件名称
     */
    private String parseDownloadFileName(String fileName) {
        if (StringUtils.startsWithIgnoreCase(fileName, ALI_OSS_FILE_SCHEMA_NAME)) {
            fileName = StringUtils.substring(fileName, ALI_OSS_FILE_SCHEMA_NAME.length());
        }
        fileName = AliOssPathHelper.formatOssFileName(fileName);
        return fileName;
    }

    /**
     * 下载文件
     */
    @Override
    public InputStream downloadFile(String fileName) throws FileNotFoundException, DownFileException {
        // Reads from the normal bucket.
        return this.downloadFile(fileName, false);
    }

    /**
     * 下载文件
     */
    @Override
    public InputStream downloadFile(String fileName, boolean isPublicBucketName) throws FileNotFoundException, DownFileException {
        // 解析下载文件名称
        fileName = parseDownloadFileName(fileName);
        OSSObject ossObject;
        try {
            // The helper is built for the normal bucket, but getObject is given the bucket chosen
            // by the flag, so the flag alone decides where the object is read from.
            AliOssHelper aliOssHelper = new AliOssHelper(ossConfig.getAppId(), ossConfig.getAppSecret(), ossConfig.getEndPoint(),
                    ossConfig.getBucketName(), ossConfig.getRootPath(), ossConfig.isAutoAppendRootPath());
            // 指定下载bucketName
            String bucketName = isPublicBucketName ? ossConfig.getPublicReadBucketName() : ossConfig.getBucketName();
            // ossClient 下载对象
            ossObject = aliOssHelper.getOssClient().getObject(bucketName, fileName);
            // A null object is reported as missing; otherwise the object content is wrapped in a
            // buffered stream that the caller is left to close.
            if (ossObject == null) {
                // OSS中没有相应的文件
                throw new FileNotFoundException(fileName + " Not In OSS");
            }
            // 取得文件流
            return new BufferedInputStream(ossObject.getObjectContent());
        } catch (OSSException ex) {
            // 错误编码
            String errorCode = ex.getErrorCode();
            // Only missing-bucket and missing-key errors become FileNotFoundException. Other
            // service errors become DownFileException carrying only the message, and client errors
            // are not caught here, so they propagate to the caller.
            if (StringUtils.equalsIgnoreCase("NoSuchBucket", errorCode)
                    || StringUtils.equalsIgnoreCase("NoSuchKey", errorCode)) {
                throw new FileNotFoundException(fileName + " Not In OSS!");
            } else {
                throw new DownFileException("Download File Error!" + ex.getMessage());
            }
        }
    }

    /**
     * 下载文件
     */
    @Override
    public boolean downloadFile(String sourceFileName, String saveFileName) throws FileNotFoundException, DownFileException {
        // 解析下载文件名称
        sourceFileName = parseDownloadFileName(sourceFileName);
        try {
            AliOssHelper aliOssHelper = new AliOssHelper(ossConfig.getAppId(), ossConfig.getAppSecret(), ossConfig.getEndPoint(),
                    ossConfig.getBucketName(), ossConfig.getRootPath(), ossConfig.isAutoAppendRootPath());
            // Always reads from the normal bucket and writes straight to the local path; true is
            // returned only when getObject completes.
            aliOssHelper.getOssClient().getObject(new GetObjectRequest(ossConfig.getBucketName(), sourceFileName), new File(saveFileName));
            return true;
        } catch (OSSException ex) {
            // 错误编码
            String errorCode = ex.getErrorCode();
            if (StringUtils.equalsIgnoreCase("NoSuchBucket", errorCode)
                    || StringUtils.equalsIgnoreCase("NoSuchKey", errorCode)) {
                // Not exist
                throw new FileNotFoundException(sourceFileName + " Not In OSS!");
            } else {
                // Unlike the stream variant, this keeps the service exception as the cause.
                throw new DownFileException("Download File Error!", ex);
            }
        }
    }

    /**
     * 获得文件模式
     */
    @Override
    public String[] getFileSchema() {
        // This prefix is what uploads put in front of keys and what parseDownloadFileName strips.
        return new String[]{ALI_OSS_FILE_SCHEMA_NAME};
    }

    @Override
    public String buildDownloadFileHttpUrl(String fileName) {
        // Signs against the normal bucket.
        return buildDownloadFileHttpUrl(fileName, ossConfig.getBucketName());
    }

    /**
     * 生成文件URL
     * 例如:
     * fileName = ali-oss://test/20200725163514003.jpg
     * fileName = test/20200725163514003.jpg
     */
    @Override
    public String buildDownloadFileHttpUrl(String fileName, String bucketName) {
        // 解析下载文件名称
        fileName = parseDownloadFileName(fileName);
        try {
            // The helper uses the public endpoint when one is set, so the URL carries that host,
            // and the URL expires urlExpireTimeout seconds from now. Client errors are logged and
            // give "", while service errors are not caught.
            AliOssHelper aliOssHelper = buildAliOssHelper();
            // 获取URL的过期时间
            Date expirationDate = DateUtils.addSeconds(new Date(), ossConfig.getUrlExpireTimeout());
            // 生成URL
            URL url = aliOssHelper.getOssClient().generatePresignedUrl(bucketName, fileName, expirationDate);
            // 返回数据
            return url.toString();
        } catch (ClientException ex) {
            log.error("AliOssStorageFile.buildDownloadFileHttpUrl.Error", ex);
        }
        return "";
    }

    @Override
    public String buildDownloadFileHttpUrlProcess(String fileName, String process) {
        // 解析下载文件名称
        fileName = parseDownloadFileName(fileName);
        try {
            AliOssHelper aliOssHelper = null;
            try {
                // Any failure while building the STS helper falls back to the access-key helper;
                // unlike buildDownloadFileHttpUrlSts, this method does not check for blank STS
                // keys first.
                aliOssHelper = buildAliOssHelperSts();
            } catch (Exception e) {
                // Sts 构建失败时退回普通凭证
                aliOssHelper = buildAliOssHelper();
            }
            // 获取URL的过期时间
            Date expirationDate = DateUtils.addSeconds(new Date(), ossConfig.getUrlExpireTimeout());
            OSSClient ossClient = aliOssHelper.getOssClient();
            // The request always targets the normal bucket, signs a GET and carries the process
            // string in the signed URL.
            GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(ossConfig.getBucketName(), fileName);
            request.setExpiration(expirationDate);
            request.setMethod(HttpMethod.GET);
            // A blank process gets the default 200 by 100 resize below; any other value is passed
            // on as given.
            if (StringUtils.isBlank(process)) {
                // 默认缩略图：m_fill 固定宽高，自适应裁剪
                request.setProcess("image/resize,m_fill,h_100,w_200");
            } else {
                request.setProcess(process);
            }
            // 生成URL
            URL url = ossClient.generatePresignedUrl(request);
            // 返回数据
            return url.toString();
        } catch (ClientException ex) {
            log.error("AliOssStorageFile.buildDownloadFileHttpUrl.Error", ex);
        }
        return "";
    }

    @Override
    public String buildDownloadFileHttpUrlSts(String fileName) {
        // A missing STS key id or secret falls back to the plain signed URL for the normal bucket.
        if (StringUtils.isBlank(aliOssStsProperties.getStsAccessKeyId()) || StringUtils.isBlank(aliOssStsProperties.getStsAccessKeySecret())) {
            return buildDownloadFileHttpUrl(fileName);
        }
        // 解析下载文件名称
        fileName = parseDownloadFileName(fileName);
        try {
            // Signs with the STS key pair and security token against the normal bucket; client
            // errors are logged and give "".
            AliOssHelper aliOssHelper = buildAliOssHelperSts();
            // 获取URL的过期时间
            Date expirationDate = DateUtils.addSeconds(new Date(), ossConfig.getUrlExpireTimeout());
            // 生成URL
            URL url = aliOssHelper.getOssClient().generatePresignedUrl(ossConfig.getBucketName(), fileName, expirationDate);
            // 返回数据
            return url.toString();
        } catch (ClientException ex) {
            log.error("AliOssStorageFile.buildDownloadFileHttpUrlSts.Error", ex);
        }
        return "";
    }

    @Override
    public String getBucketName() {
        return ossConfig.getBucketName();
    }

    @Override
    public String getPublicReadBucketName() {
        return ossConfig.getPublicReadBucketName();
    }

    /**
     * OSS对外访问End-Point。
     *
     * @return String
     */
    @Override
    public String getPublicEndPoint() {
        return ossConfig.getPublicEndPoint();
    }

    /**
     * Uses the public endpoint when it is set and the internal one otherwise, and passes the
     * protocol in upper case, so "https" becomes "HTTPS".
     */
    private AliOssHelper buildAliOssHelper() {
        AliOssHelper aliOssHelper = new AliOssHelper(ossConfig.getAppId(), ossConfig.getAppSecret(),
                StringUtils.isNoneBlank(ossConfig.getPublicEndPoint()) ? ossConfig.getPublicEndPoint() :
                        ossConfig.getEndPoint(), ossConfig.getBucketName(), ossConfig.getRootPath(),
                ossConfig.isAutoAppendRootPath(), StringUtils.upperCase(ossConfig.getProtocol()));

        return aliOssHelper;
    }

    /**
     * Makes the same endpoint and protocol choice as buildAliOssHelper, but with the STS key pair
     * and security token.
     */
    private AliOssHelper buildAliOssHelperSts() {
        AliOssHelper aliOssHelper = new AliOssHelper(aliOssStsProperties.getStsAccessKeyId(), aliOssStsProperties.getStsAccessKeySecret(),
                StringUtils.isNoneBlank(ossConfig.getPublicEndPoint()) ? ossConfig.getPublicEndPoint() :
                        ossConfig.getEndPoint(), ossConfig.getBucketName(), ossConfig.getRootPath(),
                ossConfig.isAutoAppendRootPath(), StringUtils.upperCase(ossConfig.getProtocol()),
                aliOssStsProperties.getStsSecurityToken());

        return aliOssHelper;

    }
}
