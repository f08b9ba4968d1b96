/*
 * Wraps an Aliyun OSS client bound to one bucket and an optional root prefix, and offers upload,
 * parallel multipart upload, delete, existence checks, copy, move, listing and metadata lookup.
 * Every public method first routes its key through parseOssFolderAppendRoot or
 * parseOssFileNameAppendRoot, so callers may pass keys with or without the root. Upload and move
 * report failures inside AliOssResult instead of throwing. sectionUpload reads the stream on the
 * calling thread and hands each part to a pool, then completes or aborts the multipart upload once
 * the pool ends. list returns a lazy enumerable that pages through the bucket with a marker.
 */
package com.valsalin.framework.file.impl.alioss;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.common.comm.Protocol;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CopyObjectResult;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.valsalin.framework.file.impl.alioss.exception.AliOssRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

@Slf4j
public class AliOssHelper {

    /**
     * Part sizes are in kilobytes: the smallest part accepted is 100 KB.
     */
    private static final int OSS_SECTION_UPLOAD_PART_MIN_SIZE = 100;

    /**
     * 10 * 1024 KB, so the largest part is 10 MB.
     */
    private static final int OSS_SECTION_UPLOAD_PART_MAX_SIZE = 10 * 1024;

    /**
     * Checked against the running part count while reading, not up front.
     */
    private static final int OSS_SECTION_UPLOAD_MAX_PART_NUM = 10000;

    /**
     * Upper bound for the parallelsCount argument, which sets the fixed pool size.
     */
    private static final int OSS_SECTION_UPLOAD_MAX_THREAD_NUM = 10;

    /**
     * OSS Client Object.
     */
    private final OSSClient ossClient;

    /**
     * Stored trimmed and lower-cased and only echoed back in AliOssResult; the client itself is
     * built from the endpoint argument as passed.
     */
    private final String endpoint;

    /**
     * Page size for list requests; list caps it at 1000 per request.
     */
    private int loadObjectBatchCount = 100;

    /**
     * OSS上的命名空间（所属账号独占）.
     */
    private final String bucketName;

    /**
     * 根目录路径,此路径将作为保存文件的根路径
     */
    private final String rootPath;

    /**
     * 自动添加根路径
     */
    private final boolean isAutoAppendRootPath;

    /**
     * Each assertion throws IllegalArgumentException on a null or empty value; proto must exactly
     * match a Protocol constant name, or Protocol.valueOf throws.
     */
    public AliOssHelper(final String accessKeyId, final String accessKeySecret, final String endpoint,
            final String bucketName, final String rootPath, final boolean isAutoAppendRootPath, final String proto) {

        Assert.isTrue(StringUtils.isNotEmpty(accessKeyId), "AccessKeyId.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(accessKeySecret), "AccessKeySecret.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(endpoint), "EndPoint.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(bucketName), "Bucket.Is.Null");

        this.endpoint = endpoint.trim().toLowerCase();

        // The bucket name is normalised the same way and used for every request.
        this.bucketName = bucketName.trim().toLowerCase();

        final ClientConfiguration configuration = new ClientConfiguration();
        final Protocol protocol = Protocol.valueOf(proto);
        configuration.setProtocol(protocol);
        ossClient = new OSSClient(endpoint,
                new DefaultCredentialProvider(accessKeyId, accessKeySecret), configuration);

        this.rootPath = rootPath;
        this.isAutoAppendRootPath = isAutoAppendRootPath;
    }

    /**
     * @param accessKeyId accessKeyId
     * @param accessKeySecret accessKeySecret
     * @param endpoint endpoint
     * @param bucketName bucketName
     * @param rootPath rootPath
     * @param isAutoAppendRootPath isAutoAppendRootPath
     * @param proto proto
     * @param securityToken securityToken
     */
    public AliOssHelper(final String accessKeyId, final String accessKeySecret, final String endpoint,
            final String bucketName, final String rootPath, final boolean isAutoAppendRootPath, final String proto,
            final String securityToken) {
        Assert.isTrue(StringUtils.isNotEmpty(accessKeyId), "AccessKeyId.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(accessKeySecret), "AccessKeySecret.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(endpoint), "EndPoint.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(bucketName), "Bucket.Is.Null");

        this.endpoint = endpoint.trim().toLowerCase();

        this.bucketName = bucketName.trim().toLowerCase();

        final ClientConfiguration configuration = new ClientConfiguration();
        final Protocol protocol = Protocol.valueOf(proto);
        configuration.setProtocol(protocol);
        // Same as the first constructor, except the credentials also carry a security token.
        ossClient = new OSSClient(endpoint,
                new DefaultCredentialProvider(accessKeyId, accessKeySecret, securityToken), configuration);

        this.rootPath = rootPath;
        this.isAutoAppendRootPath = isAutoAppendRootPath;
    }

    public AliOssHelper(final String accessKeyId, final String accessKeySecret, final String endpoint,
            final String bucketName, final String rootPath, final boolean isAutoAppendRootPath) {

        Assert.isTrue(StringUtils.isNotEmpty(accessKeyId), "AccessKeyId.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(accessKeySecret), "AccessKeySecret.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(endpoint), "EndPoint.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(bucketName), "Bucket.Is.Null");

        this.endpoint = endpoint.trim().toLowerCase();

        this.bucketName = bucketName.trim().toLowerCase();

        // No protocol is chosen here; the client gets a null configuration.
        ossClient = new OSSClient(endpoint,
                new DefaultCredentialProvider(accessKeyId, accessKeySecret), null);

        this.rootPath = rootPath;
        this.isAutoAppendRootPath = isAutoAppendRootPath;
    }

    /**
     * When auto-append is on, formats the folder and prefixes rootPath unless the formatted name
     * already starts with it, ignoring case; otherwise the name is returned untouched.
     */
    private String parseOssFolderAppendRoot(String ossFolderName) {
        if (isAutoAppendRootPath) {
            //判断是不是以Root开始
            ossFolderName = AliOssPathHelper.formatOssFolder(ossFolderName);

            // This check makes the method safe to call twice on the same name, which move and
            // deleteFolder rely on when they pass along already rooted keys.
            if (StringUtils.startsWithIgnoreCase(ossFolderName, rootPath)) {
                return ossFolderName;
            }

            final String appendFolderName = rootPath + ossFolderName;
            return AliOssPathHelper.formatOssFolder(appendFolderName);
        }
        return ossFolderName;
    }

    /**
     * File-name counterpart of parseOssFolderAppendRoot, with the same prefix-once rule.
     */
    private String parseOssFileNameAppendRoot(String ossFileName) {
        if (isAutoAppendRootPath) {
            ossFileName = AliOssPathHelper.formatOssFileName(ossFileName);
            if (StringUtils.startsWithIgnoreCase(ossFileName, rootPath)) {
                return ossFileName;
            }
            final String appendFileName = rootPath + ossFileName;
            return AliOssPathHelper.formatOssFileName(appendFileName);
        }
        return ossFileName;
    }

    /**
     * Builds the metadata sent with uploads; the user entries written here are the ones later read
     * back through AliOssObject getters.
     */
    private ObjectMetadata createMetadata(final String fileName, final boolean attachment) {
        final ObjectMetadata meta = new ObjectMetadata();
        if (attachment) {
            // With attachment set, a browser fetching the object is told to save it under
            // fileName.
            meta.setContentDisposition("attachment;filename=" + fileName);
        }
        meta.addUserMetadata("name", fileName);
        // The id entry holds the same value as name.
        meta.addUserMetadata("id", fileName);
        meta.addUserMetadata("ext", FilenameUtils.getExtension(fileName));

        final String fileExt = FilenameUtils.getExtension(fileName);
        // Only pdf gets an explicit content type; other extensions are left to the client's
        // default handling.
        if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
            meta.setContentType("application/pdf");
        }
        return meta;
    }

    /**
     * Flattens object metadata into one string map: raw headers first, with null values skipped,
     * then user metadata.
     */
    private Map<String, String> parseMetadataToMapInfo(final ObjectMetadata metadata) {
        if (metadata == null) {
            return new HashMap<>(8);
        }
        final HashMap<String, String> map = new HashMap<>(8);
        final Map<String, Object> raw = metadata.getRawMetadata();
        raw.keySet().forEach(key -> {
            final Object val = raw.get(key);
            if (val != null) {
                map.put(key, String.valueOf(val));
            }
        });

        // User metadata is added last, so on a key clash it replaces the raw header value.
        map.putAll(metadata.getUserMetadata());

        return map;

    }

    /**
     * 上传文件.
     *
     * @param saveFileName 保存的目标文件名称
     * @param content 文件数据
     * @return AliOssResult
     */
    public AliOssResult upload(final String saveFolderName, final String saveFileName, final byte[] content) {
        // The byte-array form always uploads as an attachment.
        return upload(saveFolderName, saveFileName, new ByteArrayInputStream(content), true);
    }

    /**
     * 上传文件.
     *
     * @param saveFileName 保存的目标文件名称
     * @param uploadInputStream 要上传的文件数据
     * @return AliOssResult OSS
     */
    public AliOssResult upload(final String saveFolderName, final String saveFileName,
            final InputStream uploadInputStream, final boolean attachment) {

        // These assertions sit outside the try, so they throw instead of landing in the result.
        Assert.isTrue(StringUtils.isNotEmpty(saveFileName), "FileName Is Null");
        Assert.isTrue(uploadInputStream != null, "Stream Is Null");

        final String folder = parseOssFolderAppendRoot(saveFolderName);

        try {
            // The key is folder plus file name, then the root rule is applied again; when the
            // folder already holds the root, the prefix check leaves the key as it is.
            String ossFullFileName = folder + saveFileName;
            ossFullFileName = parseOssFileNameAppendRoot(ossFullFileName);

            final ObjectMetadata meta = createMetadata(saveFileName, attachment);
            final PutObjectResult result = ossClient.putObject(this.bucketName, ossFullFileName, uploadInputStream,
                    meta);
            if (log.isDebugEnabled()) {
                log.debug("AliOssHelper.PutObject.Result.Tag={};RequestId={}", result.getETag(),
                        result.getRequestId());
            }
            // The result carries saveFileName as given, not the full stored key.
            return new AliOssResult(endpoint, this.bucketName, saveFileName, result.getETag(), null, null);
        } catch (final Exception ex) {
            // Any client failure is logged and returned in the result with a null ETag.
            log.error("AliOssHelper.upload.error", ex);
            return new AliOssResult(endpoint, this.bucketName, saveFileName, null, ex, null);
        }
    }

    /**
     * Upload File By Parallels.
     *
     * @param saveFolderName save folder name
     * @param saveFileName Save file name
     * @param stream stream
     * @param partSizeKb Upload file per Part Size. KB
     * @param parallelsCount Parallels Coun
     * @return AliOssResult Object
     */
    public AliOssResult sectionUpload(final String saveFolderName, final String saveFileName, final InputStream stream,
            final int partSizeKb, final int parallelsCount, final boolean attachment)
            throws IllegalArgumentException {

        // Example: partSizeKb 100 is accepted, 99 is rejected, and 10241 is rejected as larger
        // than 10 MB.
        if (partSizeKb < OSS_SECTION_UPLOAD_PART_MIN_SIZE) {
            throw new IllegalArgumentException("Section.Upload.Part.Size.Too.Small <" + OSS_SECTION_UPLOAD_PART_MIN_SIZE);
        }
        if (partSizeKb > OSS_SECTION_UPLOAD_PART_MAX_SIZE) {
            throw new IllegalArgumentException("Section.Upload.Part.Size.Too.Large > " + OSS_SECTION_UPLOAD_PART_MAX_SIZE);
        }
        if (parallelsCount < 1) {
            throw new IllegalArgumentException("Section.Upload.Thread.Num.Too.Small (<1)");
        }
        if (parallelsCount > OSS_SECTION_UPLOAD_MAX_THREAD_NUM) {
            throw new IllegalArgumentException("Section.Upload.Thread.Num.Too.Large > " + OSS_SECTION_UPLOAD_MAX_THREAD_NUM);
        }

        Assert.isTrue(StringUtils.isNotEmpty(saveFileName), "FileName.Is.Null");

        final String folder = parseOssFolderAppendRoot(saveFolderName);
        String ossFullFileName = folder + AliOssPathHelper.formatOssFileName(saveFileName);
        ossFullFileName = parseOssFileNameAppendRoot(ossFullFileName);

        // The metadata is built from the full key, so the name and id entries hold the whole path
        // here, unlike in upload.
        final ObjectMetadata meta = createMetadata(ossFullFileName, attachment);
        final InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(this.bucketName,
                ossFullFileName, meta);

        // Initiation is outside any try, so its failure propagates to the caller.
        final InitiateMultipartUploadResult result = ossClient.initiateMultipartUpload(request);
        final String uploadId = result.getUploadId();

        final ExecutorService executorService = Executors.newFixedThreadPool(parallelsCount);
        // Workers add tags from several threads, and the calling thread sorts and reads the list
        // afterwards.
        final List<PartETag> uploadFilePartTagList = Collections.synchronizedList(new ArrayList<>());

        int totalParts = 0;
        try {
            totalParts = stream.available() % (partSizeKb * 1024) == 0
                    ? stream.available() / (partSizeKb * 1024)
                    : stream.available() / (partSizeKb * 1024) + 1;
        } catch (final IOException e) {
            log.error("Section.Upload.totalParts.ERROR", e);
        }
        final CountDownLatch latch = new CountDownLatch(totalParts);

        int offset = 0;
        int partCount = 0;

        final String uploadFileKey = ossFullFileName;
        final AliOssUploadProgress progress = new AliOssUploadProgress(uploadFileKey);

        while (true) {
            // A fresh buffer each pass is needed because queued tasks keep a reference to their
            // bytes; reusing one array would let the next read overwrite a part before it is sent.
            final byte[] readStreamBytes = new byte[partSizeKb * 1024];
            final int readLength;
            try {
                // readNBytes blocks until the buffer is full or the stream ends, so only the final
                // read can be short.
                readLength = stream.readNBytes(readStreamBytes, offset, readStreamBytes.length);
            } catch (final IOException e) {
                log.error("AliOssHelper.SectionUpload.Stream.Read.Error", e);
                executorService.shutdownNow();
                return new AliOssResult(endpoint, this.bucketName, uploadFileKey, null, e, uploadFilePartTagList);
            }

            // A read at the end of the stream (0 bytes) adds no part; only the last-part branch below runs.
            if (readLength > 0) {
                progress.addTotalBytes(readLength);
                partCount++;
            }
            // Parts are numbered from 1 in read order; this final copy is what the task captures.
            final int partNumber = partCount;
            // Example: with 100 KB parts, a stream of just over 10000 * 100 KB reaches part 10001
            // here and returns an error result.
            if (partCount > OSS_SECTION_UPLOAD_MAX_PART_NUM) {
                progress.close();
                executorService.shutdownNow();
                return new AliOssResult(endpoint, this.bucketName, uploadFileKey, null,
                        new RuntimeException("AliOssHelper.SectionUpload.Total.Parts.Count.Cannot > " + OSS_SECTION_UPLOAD_MAX_PART_NUM),
                        uploadFilePartTagList);
            } else if (readLength > 0) {
                executorService.execute(() -> {
                    // Each part gets up to three attempts; a successful attempt adds its tag and
                    // breaks out of the loop.
                    int maxTryCount = 3;
                    for (int tryTime = 1; tryTime <= maxTryCount; ++tryTime) {
                        try {
                            final UploadPartRequest uploadPartRequest = new UploadPartRequest();
                            uploadPartRequest.setBucketName(this.bucketName);
                            uploadPartRequest.setKey(uploadFileKey);
                            uploadPartRequest.setUploadId(uploadId);
                            // A new stream over the buffer is made on each attempt, so a retry
                            // sends the part from its first byte again.
                            uploadPartRequest.setInputStream(new ByteArrayInputStream(readStreamBytes));
                            uploadPartRequest.setPartSize(readLength);
                            uploadPartRequest.setPartNumber(partNumber);
                            uploadPartRequest.withProgressListener(progress);
                            final UploadPartResult uploadPartResult = ossClient.uploadPart(uploadPartRequest);
                            if (log.isDebugEnabled()) {
                                log.debug("AliOssHelper.SectionUpload.Part={} Finished", partNumber);
                            }
                            synchronized (uploadFilePartTagList) {
                                uploadFilePartTagList.add(uploadPartResult.getPartETag());
                            }
                            break;
                        } catch (final Exception ex) {
                            log.error("AliOssHelper.Upload.Error.UploadId={},Part={},Tried={}", uploadId, partNumber,
                                    tryTime, ex);
                            // After the last failed attempt the pool is shut down, so queued parts
                            // are dropped and the tag count ends short, which sends the method to
                            // the abort branch.
                            if (tryTime == maxTryCount) {
                                progress.close();
                                executorService.shutdownNow();
                            }
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }

            // A short read marks the last part. The part count is then fixed, the pool stops
            // taking tasks, and the method waits until every worker has ended. When every part
            // has a tag, this thread completes the upload and the result holds neither ETag nor
            // error; otherwise the upload is aborted and the result holds the error.
            if (readLength < readStreamBytes.length) {
                if (log.isDebugEnabled()) {
                    log.debug("AliOssHelper.SectionUpload.ReadLength.Small.TotalParts={},latchCount={}", partCount,
                            latch.getCount());
                }
                progress.setFixed(true);
                // shutdown still lets queued tasks run; the wait is effectively unbounded until
                // every worker ends.
                executorService.shutdown();
                try {
                    executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    log.error("AliOssHelper.SectionUpload.latch.await.ERROR", e);
                    // Restores the interrupt flag so callers can still see the interruption.
                    Thread.currentThread().interrupt();
                    executorService.shutdownNow();
                    progress.close();
                    return new AliOssResult(endpoint, this.bucketName, uploadFileKey, null, e, uploadFilePartTagList);
                }
                // Example: a 250 KB stream with 100 KB parts gives parts of 100, 100 and 50 KB;
                // three tags complete it. A 200 KB stream ends with an empty third read, so
                // partCount stays 2.
                if (uploadFilePartTagList.size() == partCount) {
                    // Workers finish in any order, so the tags are put into ascending part order
                    // before completion.
                    uploadFilePartTagList.sort(Comparator.comparingInt(PartETag::getPartNumber));
                    ossClient.completeMultipartUpload(new CompleteMultipartUploadRequest(
                            this.bucketName, uploadFileKey, uploadId, uploadFilePartTagList));
                    progress.combined();
                    progress.close();
                } else {
                    // A missing tag means at least one part failed every attempt, so the multipart
                    // upload is aborted.
                    ossClient.abortMultipartUpload(new AbortMultipartUploadRequest(this.bucketName, uploadFileKey, uploadId));
                    return new AliOssResult(endpoint, this.bucketName, uploadFileKey, null,
                            new RuntimeException("AliOssHelper.SectionUpload.Part.Upload.Failed.UploadId=" + uploadId), uploadFilePartTagList);
                }
                return new AliOssResult(endpoint, this.bucketName, uploadFileKey, null, null, null);
            }
        }
    }

    /**
     * 删除文件.
     *
     * @param deleteObjectName 文件Key
     */
    public void delete(String deleteObjectName) {
        Assert.isTrue(StringUtils.isNotEmpty(deleteObjectName), "Param.DeleteObjectName.Is.Null");

        // Folder-shaped keys are sent to deleteFolder, which applies the root rule itself; plain
        // keys get it on the next step.
        deleteObjectName = AliOssPathHelper.formatOssFileName(deleteObjectName);
        if (AliOssPathHelper.isOssFolder(deleteObjectName)) {
            deleteFolder(deleteObjectName);
            return;
        }
        deleteObjectName = parseOssFileNameAppendRoot(deleteObjectName);

        ossClient.deleteObject(this.bucketName, deleteObjectName);
    }

    public void deleteFolder(final String folder) {
        Assert.isTrue(StringUtils.isNotEmpty(folder), "Param.Folder.Is.Null");

        // The rooted name is passed to list, which applies the root rule again; the prefix check
        // keeps it from being doubled.
        final String folderName = parseOssFolderAppendRoot(folder);
        // delete all object in folder
        final int maxKeys = 1000;
        final List<String> keys = new ArrayList<>();
        // Listing with subfolders includes every object under the prefix, not only direct
        // children.
        for (final AliOssObject aliOssObject : this.list(folderName, true)) {
            keys.add(aliOssObject.getKey());
            if (keys.size() == maxKeys) {
                ossClient.deleteObjects(new DeleteObjectsRequest(bucketName).withKeys(keys));
                keys.clear();
            }
        }
        // delete remain
        if (CollectionUtils.isNotEmpty(keys)) {
            ossClient.deleteObjects(new DeleteObjectsRequest(bucketName).withKeys(keys));
            keys.clear();
        }

        // delete self
        ossClient.deleteObject(this.bucketName, folderName);
    }

    public boolean isFileExist(String ossFileName) {
        Assert.isTrue(StringUtils.isNotEmpty(ossFileName), "Param.ossFileName.IsNull");
        ossFileName = AliOssPathHelper.formatOssFileName(ossFileName);
        // Keys that AliOssPathHelper does not accept as file names are rejected with an exception
        // instead of a false result.
        if (!AliOssPathHelper.isOssFileName(ossFileName)) {
            throw new AliOssRuntimeException("ossFileName.Cannot.EndWiths: /");
        }
        ossFileName = parseOssFileNameAppendRoot(ossFileName);
        return ossClient.doesObjectExist(bucketName, ossFileName);
    }

    public boolean isFolderExist(String ossFolderName) {
        Assert.isTrue(StringUtils.isNotEmpty(ossFolderName), "Param.ossFolderName.IsNull");
        ossFolderName = parseOssFolderAppendRoot(ossFolderName);
        //test if folder name exists
        final ListObjectsRequest request = new ListObjectsRequest(this.bucketName);
        // True as soon as any object key starts with the rooted folder prefix; one key is enough,
        // hence the limit of 1.
        request.setPrefix(ossFolderName);
        request.setMaxKeys(1);
        final ObjectListing objects = ossClient.listObjects(request);
        return CollectionUtils.isNotEmpty(objects.getObjectSummaries());
    }

    /**
     * 移动文件.
     *
     * @param sourceFileName 源文件名
     * @param destFileName 目标文件 名
     */
    public AliOssResult move(String sourceFileName, String destFileName) {
        // Both names get the root rule; the move is a copy within the bucket followed by a delete
        // of the source.
        Assert.isTrue(StringUtils.isNotEmpty(sourceFileName), "sourceFileName.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(destFileName), "destFileName.Is.Null");

        sourceFileName = parseOssFileNameAppendRoot(sourceFileName);
        destFileName = parseOssFileNameAppendRoot(destFileName);

        try {
            final CopyObjectResult result = ossClient.copyObject(this.bucketName, sourceFileName, this.bucketName,
                    destFileName);
            //Delete old Object
            this.delete(sourceFileName);
            return new AliOssResult(endpoint, this.bucketName, destFileName, result.getETag(), null, null);
        } catch (final Exception e) {
            log.error("AliOssHelper.Move.Error", e);
            // Failures are logged and returned in the result with a null ETag.
            return new AliOssResult(endpoint, this.bucketName, destFileName, null, e, null);
        }
    }

    public boolean copy(String srcKey, String destKey) {
        Assert.isTrue(StringUtils.isNotEmpty(srcKey), "SourceKey.Is.Null");
        Assert.isTrue(StringUtils.isNotEmpty(destKey), "DestKey.Is.Null");

        // Only the source key gets the root rule; the destination is used as given after trimming.
        srcKey = parseOssFileNameAppendRoot(srcKey);

        destKey = destKey.trim();
        // Example: srcKey root/a/b.txt with destKey x/ becomes x/b.txt; a source without a slash
        // is appended whole.
        if (destKey.charAt(destKey.length() - 1) == "/".charAt(0)) {
            //DestKey is folder
            final int i = srcKey.lastIndexOf("/");
            final String name = i < 0 ? srcKey : srcKey.substring(i + 1);
            destKey += name;
        }

        try {
            ossClient.copyObject(this.bucketName, srcKey, this.bucketName, destKey);
            return true;
        } catch (Exception e) {
            log.error("AliOssHelper.Copy.Error", e);
            return false;
        }
    }

    /**
     * @param ossFolderPath OSS 文件夹名称
     * @param isSelectSubFolder 是否遍历子目录中的文件
     * @return 返回文件信息
     */
    public AliOssObjectEnumerable list(String ossFolderPath, final boolean isSelectSubFolder) {
        Assert.isTrue(StringUtils.isNotEmpty(ossFolderPath), "Param.OssPath.Is.Null");

        final String prefix = parseOssFolderAppendRoot(ossFolderPath);
        // Example: a batch count of 5000 still sends at most 1000 keys per request.
        final int batch = Math.min(loadObjectBatchCount, 1000);

        return new AliOssObjectEnumerable(new AliOssObjectLoader() {
            // Marker and flag live in this one loader, which every iterator from the returned
            // enumerable shares.
            String nextMarker = null;
            boolean more = true;

            @Override
            public void load(List<AliOssObject> objects) {
                final ListObjectsRequest request = new ListObjectsRequest(bucketName);
                request.setPrefix(prefix);
                request.setMarker(nextMarker);
                // Without subfolders, the slash delimiter keeps the listing to direct children;
                // only object summaries are returned, not the grouped prefixes.
                if (!isSelectSubFolder) {
                    request.setDelimiter("/");
                }
                request.setMaxKeys(batch);
                final ObjectListing list = ossClient.listObjects(request);
                for (final OSSObjectSummary objSummary : list.getObjectSummaries()) {
                    // Metadata is not fetched during listing; each object makes its own metadata
                    // request the first time one of its values is read.
                    objects.add(new AliOssObject(bucketName, objSummary.getKey(),
                            x -> parseMetadataToMapInfo(ossClient.getObjectMetadata(bucketName, x.getKey()))));
                }

                // The next marker and truncation flag drive the following load and the
                // enumerator's isMore check.
                nextMarker = list.getNextMarker();
                more = list.isTruncated();

            }

            @Override
            public boolean isMore() {
                return more;
            }
        });
    }

    public AliOssObject getInfo(String key) {
        Assert.isTrue(StringUtils.isNotEmpty(key), "Param.Key.Is.Null");
        // Unlike list, metadata is fetched right away, and the call fails if the key does not
        // exist.
        key = parseOssFileNameAppendRoot(key);
        final ObjectMetadata metadata = ossClient.getObjectMetadata(this.bucketName, key);
        return new AliOssObject(this.bucketName, key, parseMetadataToMapInfo(metadata));
    }

    public OSSClient getOssClient() {
        return ossClient;
    }

    public int getLoadObjectBatchCount() {
        return loadObjectBatchCount;
    }

    /**
     * Read when list is called, so a change affects only lists made afterwards.
     */
    public void setLoadObjectBatchCount(final int loadObjectBatchCount) {
        this.loadObjectBatchCount = loadObjectBatchCount;
    }

    public String getBucketName() {
        return bucketName;
    }
}
