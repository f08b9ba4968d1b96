/*
 * Storage processor tagged with the name "http" that supports only reading: it fetches full URLs
 * with HTTP GET, using timeouts from HttpFileProperties, and either buffers the whole body in
 * memory or streams it to a local file. Each download call builds and closes its own HttpClient,
 * so no connection is reused across calls. Any status code of 400 or higher, and any I/O or other
 * failure, reaches the caller as a DownFileException. The four-argument upload returns null, every
 * other upload overload throws NotImplementedException, and the URL and bucket getters return null
 * or an empty string.
 */
package com.valsalin.framework.file.impl.http;

import com.valsalin.framework.file.IStorageFileProcessor;
import com.valsalin.framework.file.UploadFileInfo;
import com.valsalin.framework.file.annotation.StorageFile;
import com.valsalin.framework.file.exception.DownFileException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@StorageFile(name = "http")
public class HttpStorageFile implements IStorageFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(HttpStorageFile.class);

    //region - 属性说明 -

    private final HttpFileProperties storageFileConfig;

    /**
     * Message shared by every upload overload that throws NotImplementedException.
     */
    private static final String NOT_IMPLEMENTED_UPLOAD_FILE_METHOD = "Not.Implemented.UploadFile.Method";

    //endregion

    @Autowired
    public HttpStorageFile(HttpFileProperties storageFileConfig) {
        // The config bean is read again on each request rather than copied, so values set on it
        // later still apply to new downloads.
        this.storageFileConfig = storageFileConfig;
    }

    //region - 接口实现 : 存储文件 -

    @Override
    public String uploadFile(String uploadSavePath,
                             String uploadSaveFileName,
                             String localFullFileName,
                             String operateUserName) {
        // Callers of this overload receive null instead of an exception.
        return null;
    }

    @Override
    public String uploadFile(String uploadSavePath,
                             String uploadSaveFileName,
                             String uploadSaveFileExt,
                             String localFullFileName,
                             String operateUserName) {
        throw new NotImplementedException(HttpStorageFile.NOT_IMPLEMENTED_UPLOAD_FILE_METHOD);
    }

    @Override
    public String uploadFile(String uploadSavePath,
                             String uploadSaveFileName,
                             String uploadSaveFileExt,
                             String localFullFileName,
                             String operateUserName,
                             boolean resultFileNameContainSchema) {
        throw new NotImplementedException(HttpStorageFile.NOT_IMPLEMENTED_UPLOAD_FILE_METHOD);
    }

    @Override
    public String uploadFile(String uploadSavePath,
                             String uploadSaveFileName,
                             String uploadSaveFileExt,
                             InputStream sourceStream,
                             String operateUserName) {
        throw new NotImplementedException(HttpStorageFile.NOT_IMPLEMENTED_UPLOAD_FILE_METHOD);
    }

    @Override
    public String uploadFile(String uploadSavePath,
                             String uploadSaveFileName,
                             String uploadSaveFileExt,
                             InputStream sourceStream,
                             String operateUserName,
                             boolean resultFileNameContainSchema) {
        throw new NotImplementedException(HttpStorageFile.NOT_IMPLEMENTED_UPLOAD_FILE_METHOD);
    }

    @Override
    public String uploadFile(String uploadSavePath,
                             String uploadSaveFileName,
                             String uploadSaveFileExt,
                             InputStream sourceStream,
                             String operateUserName,
                             boolean resultFileNameContainSchema,
                             boolean attachment) {
        throw new NotImplementedException(HttpStorageFile.NOT_IMPLEMENTED_UPLOAD_FILE_METHOD);
    }

    @Override
    public UploadFileInfo uploadFile(String uploadSavePath,
                                     String uploadSaveFileName,
                                     String uploadSaveFileExt,
                                     InputStream sourceStream,
                                     String operateUserName,
                                     boolean resultFileNameContainSchema,
                                     boolean attachment,
                                     boolean isPublicReadBucket,
                                     String contentType,
                                     boolean renameUploadFileName) {
        throw new NotImplementedException(HttpStorageFile.NOT_IMPLEMENTED_UPLOAD_FILE_METHOD);
    }

    //endregion

    //region - 接口实现 : 下载文件 -

    /**
     * 获取走CDN下载路径，须带http前缀，即：http://下载主机/文件路径
     */
    @Override
    public InputStream downloadFile(String fileName) throws FileNotFoundException, DownFileException {
        // The outer catch handles IOException from closing the client; failures inside the
        // response block are wrapped by the inner catch first.
        try {
            // A new client per call, closed when this block exits.
            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
                // The argument must be an absolute http or https URL; a string with characters
                // that are illegal in a URI, such as a space, makes HttpGet throw
                // IllegalArgumentException, which neither catch block handles.
                HttpGet httpget = new HttpGet(fileName);
                httpget.setConfig(RequestConfig
                        .custom()
                        .setConnectionRequestTimeout(this.storageFileConfig.getRequestTimeout())
                        .setConnectTimeout(this.storageFileConfig.getConnectTimeout())
                        .setSocketTimeout(this.storageFileConfig.getSocketTimeout())
                        .build());
                try (CloseableHttpResponse response = httpclient.execute(httpget)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // This DownFileException is itself caught by the catch (Exception) below and
                    // wrapped again, so the status message appears as the cause.
                    if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
                        throw new DownFileException("文件下载失败......状态码=" + statusCode);
                    }
                    HttpEntity entity = response.getEntity();
                    // 连接关闭前读取全部内容，避免返回已关闭的流
                    byte[] body = EntityUtils.toByteArray(entity);
                    // The whole body is held in memory. toByteArray returns null when the entity
                    // has no content stream, giving a null result here; a response with no entity
                    // makes toByteArray throw, and that ends as DownFileException.
                    return body == null ? null : new ByteArrayInputStream(body);
                } catch (Exception e) {
                    throw new DownFileException("文件下载失败......", e);

                }
            }
        } catch (IOException e) {
            throw new DownFileException("文件下载失败......", e);
        }
    }

    /**
     * 获取走CDN下载路径，须带http前缀，即：http://下载主机/文件路径
     */
    @Override
    public InputStream downloadFile(String fileName, boolean isPublicBucketName) throws FileNotFoundException, DownFileException {
        // The bucket flag has no effect; the call behaves exactly like downloadFile(fileName).
        return this.downloadFile(fileName);
    }

    @Override
    public boolean downloadFile(String sourceFileName, String saveFileName) throws FileNotFoundException, DownFileException {
        try {
            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
                // The same per-call client and timeouts as the stream variant, but the body is
                // streamed to disk instead of buffered.
                HttpGet httpget = new HttpGet(sourceFileName);
                httpget.setConfig(RequestConfig
                        .custom()
                        .setConnectionRequestTimeout(this.storageFileConfig.getRequestTimeout())
                        .setConnectTimeout(this.storageFileConfig.getConnectTimeout())
                        .setSocketTimeout(this.storageFileConfig.getSocketTimeout())
                        .build());
                try (CloseableHttpResponse response = httpclient.execute(httpget)) {
                    // Read before the status check; if it is null, getContent below throws and the
                    // catch (Throwable) turns that into a DownFileException.
                    HttpEntity entity = response.getEntity();

                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
                        throw new DownFileException("文件下载失败......状态码=" + statusCode);
                    }

                    File saveFileInfo = new File(saveFileName);
                    // getParentFile is null for a bare file name, which is then written relative
                    // to the working directory; mkdirs returning false, including when another
                    // thread created the folder first, is treated as failure.
                    if (saveFileInfo.getParentFile() != null && !saveFileInfo.getParentFile().exists()) {
                        boolean mkDirResult = saveFileInfo.getParentFile().mkdirs();
                        if (!mkDirResult) {
                            String message = "创建文件夹失败。文件夹=" + saveFileInfo.getParentFile().getAbsolutePath();
                            throw new DownFileException(message);
                        }
                    }
                    InputStream inputStream = entity.getContent();
                    try (FileOutputStream outputStream = new FileOutputStream(saveFileInfo)) {
                        // Copies in 1 KB chunks until read returns -1; a null content stream
                        // leaves an empty file behind.
                        byte[] buffer = new byte[1024];
                        if (inputStream != null) {
                            int len;
                            while ((len = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, len);
                            }
                        }
                    } catch (Exception ex) {
                        log.error("HttpStorageFile.downloadFile.Error", ex);
                        // The error is logged here and then wrapped again by the catch (Throwable)
                        // below, so the caller sees a DownFileException nested inside another.
                        throw new DownFileException("文件下载失败......", ex);
                    } finally {
                        // Closes the content stream whether or not the write succeeded, before the
                        // response and client are closed.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                } catch (Throwable e) {
                    // Catches Throwable, so Errors as well as exceptions come out as
                    // DownFileException.
                    throw new DownFileException("文件下载失败......", e);
                }
            }
        } catch (IOException e) {
            throw new DownFileException("文件下载失败......", e);
        }
        // The only return value; every failure path throws, so this never returns false.
        return true;
    }

    //endregion

    //region - 接口实现 : 获取文件的网络访问地址 -

    @Override
    public String[] getFileSchema() {
        // URL prefixes this processor accepts, in both plain and TLS form.
        return new String[]{"http://", "https://"};
    }

    @Override
    public String buildDownloadFileHttpUrl(String fileName) {
        // This overload returns an empty string, while the two-argument form and the other
        // builders return null.
        return "";
    }

    @Override
    public String buildDownloadFileHttpUrl(String fileName, String bucketName) {
        return null;
    }

    @Override
    public String buildDownloadFileHttpUrlProcess(String fileName, String process) {
        return null;
    }

    @Override
    public String buildDownloadFileHttpUrlSts(String fileName) {
        return null;
    }

    @Override
    public String getBucketName() {
        return null;
    }

    @Override
    public String getPublicReadBucketName() {
        return null;
    }

    @Override
    public String getPublicEndPoint() {
        return null;
    }

    //endregion

}
