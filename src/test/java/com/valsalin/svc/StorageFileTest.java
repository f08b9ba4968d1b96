/*
 * Exercises the storage-file layer inside the running Spring context. It checks how the helper
 * picks a processor from a configured name or a URL schema, then round-trips data through the
 * Aliyun OSS, HTTP and MinIO processors. Results are compared byte for byte with what the OssStub
 * bean holds or what a fetched link returns. Each test makes its own payload and temp files
 * through the static helpers, so no files are shared. The injected beans and the properties object
 * are shared, and job012a changes that object and restores it in a finally block.
 */
package com.valsalin.svc;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.valsalin.BaseTest;
import com.valsalin.framework.file.IStorageFileProcessor;
import com.valsalin.framework.file.StorageFileHelper;
import com.valsalin.framework.file.UploadFileInfo;
import com.valsalin.framework.file.config.StorageFileProperties;
import com.valsalin.framework.file.impl.alioss.AliOssFileProperties;
import com.valsalin.framework.file.impl.alioss.AliOssHelper;
import com.valsalin.framework.file.impl.alioss.AliOssObject;
import com.valsalin.framework.file.impl.alioss.AliOssResult;
import com.valsalin.framework.file.impl.alioss.AliOssStorageFile;
import com.valsalin.framework.file.impl.alioss.AliOssStsProperties;
import com.valsalin.framework.file.impl.alioss.AliOssUploadProgress;
import com.valsalin.framework.file.impl.http.HttpStorageFile;
import com.valsalin.framework.file.impl.minio.MinioFile;
import com.valsalin.stubs.svc.CloudApiStub;
import com.valsalin.stubs.svc.OssStub;
import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Jobs 012-a to 012-d: processor choice, Aliyun OSS, HTTP download and MinIO through the stand-ins.
 */
class StorageFileTest extends BaseTest {

    /**
     * Hands out processors by name or URL; the processor fields below are the beans it must
     * return, so the checks compare by identity with isSameAs.
     */
    @Autowired
    StorageFileHelper helper;
    @Autowired
    StorageFileProperties fileProperties;
    @Autowired
    AliOssStorageFile oss;
    @Autowired
    AliOssFileProperties ossConfig;
    @Autowired
    AliOssStsProperties sts;
    @Autowired
    MinioFile minio;
    @Autowired
    HttpStorageFile http;
    /**
     * Beans whose state is read directly: ossStub holds stored objects per bucket and key, and
     * cloudApiStub records the credentials it issued.
     */
    @Autowired
    OssStub ossStub;
    @Autowired
    CloudApiStub cloudApiStub;

    /**
     * The same size and seed always give the same bytes, so a failed comparison can be reproduced
     * exactly.
     */
    private static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static File file(String name, byte[] data) throws Exception {
        // Every call makes a new temp directory, so two files with the same name never collide.
        File file = new File(Files.createTempDirectory("svc-file").toFile(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources on an existing variable closes the stream even when readAllBytes
        // throws, so a failed download does not leave a connection open.
        try (in) {
            return in.readAllBytes();
        }
    }

    private static byte[] fetch(String url) throws Exception {
        // Fetches with the plain JDK URL reader rather than a processor, which shows that a built
        // link works for any ordinary HTTP client.
        return read(new URL(url).openStream());
    }

    @Test
    void job012a_processorChosenByNameAndSchema() {
        assertThat(helper.getDefaultStorageFileOperate()).isSameAs(oss);
        assertThat(helper.getCurrentStorageFileOperatorCode()).isEqualTo("Ali-Oss");
        assertThat(helper.getStorageFileOperate("MINIO://")).isSameAs(minio);
        assertThat(helper.getStorageFileOperate("https://")).isSameAs(http);
        assertThat(helper.parseStorageFileOperate("minio://dev/a.txt")).isSameAs(minio);
        assertThat(helper.parseStorageFileOperate("http://127.0.0.1/a.txt")).isSameAs(http);
        assertThat(helper.parseStorageFileOperate("ftp://x/a.txt")).isSameAs(oss);
        // The shared properties bean is changed below, so its value is saved here and put back in
        // finally; without that, later tests would start with the wrong default.
        String configured = fileProperties.getDefaultFileOperateName();
        try {
            fileProperties.setDefaultFileOperateName("MinIO");
            assertThat(helper.getDefaultStorageFileOperate()).isSameAs(minio);
            // An unknown processor name does not throw; the helper is expected to fall back to
            // OSS.
            fileProperties.setDefaultFileOperateName("no-such-processor");
            assertThat(helper.getDefaultStorageFileOperate()).isSameAs(oss);
        } finally {
            fileProperties.setDefaultFileOperateName(configured);
        }
    }

    @Test
    void job012b_ossUploadDownloadUrlsAndHelperOps() throws Exception {
        byte[] data = "invoice of svc test".getBytes(StandardCharsets.UTF_8);
        IStorageFileProcessor processor = helper.getDefaultStorageFileOperate();
        // Upload from a local path returns a schema URL built from the root dev, the folder, and
        // the file name with the user and a generated part inserted before the extension.
        String url = processor.uploadFile("svc/invoices", "invoice.pdf", file("invoice.pdf", data).getPath(), "tester");
        // the whole name is kept (it lost its first letter before)
        assertThat(url).startsWith("ali-oss://dev/svc/invoices/invoice-tester-").endsWith(".pdf");
        String key = url.substring("ali-oss://".length());
        // The stored content type must follow the .pdf extension.
        assertThat(ossStub.getObject("private-bucket", key).headers()).containsEntry("Content-Type", "application/pdf");
        assertThat(read(oss.downloadFile(url))).isEqualTo(data);
        File saved = new File(Files.createTempDirectory("svc-save").toFile(), "saved.pdf");
        assertThat(oss.downloadFile(url, saved.getPath())).isTrue();
        assertThat(Files.readAllBytes(saved.toPath())).isEqualTo(data);
        // The HTTP link must serve the same bytes. The image-process variant with a null style
        // still adds an x-oss-process query parameter.
        assertThat(fetch(oss.buildDownloadFileHttpUrl(url))).isEqualTo(data);
        assertThat(oss.buildDownloadFileHttpUrlProcess(url, null)).contains("x-oss-process=");

        // STS token fetched at start from the STS stand-in and used to sign
        assertThat(cloudApiStub.getIssuedCredentials()).extracting(CloudApiStub.IssuedCredentials::getAccessKeyId).contains(sts.getStsAccessKeyId());
        // The STS link is signed with the temporary key id that CloudApiStub issued, carries its
        // security token, and must still download the object.
        String stsUrl = oss.buildDownloadFileHttpUrlSts(url);
        assertThat(stsUrl).contains("OSSAccessKeyId=" + sts.getStsAccessKeyId()).contains("security-token=");
        assertThat(fetch(stsUrl)).isEqualTo(data);

        // public bucket, name with sub folder and Chinese kept (URL-encoded), presigned URL
        UploadFileInfo info = oss.uploadFile("svc/public", "报告/月报.txt", ".txt", new ByteArrayInputStream(data), "tester",
                false, false, true, "text/plain", false);
        // The returned URL has no schema and stays relative to the bucket. Each non-ASCII folder
        // and file segment is percent-encoded as UTF-8 while the slash between them is kept.
        assertThat(info.getUploadFileUrl()).isEqualTo("dev/svc/public/%E6%8A%A5%E5%91%8A/%E6%9C%88%E6%8A%A5.txt");
        assertThat(ossStub.getObject("public-bucket", info.getUploadFileUrl())).isNotNull();
        assertThat(fetch(info.getFullUploadFileUrl())).isEqualTo(data);
        // The extra true reads the public bucket by the bare key that the upload returned.
        assertThat(read(oss.downloadFile(info.getUploadFileUrl(), true))).isEqualTo(data);

        // A missing key must surface as FileNotFoundException, not as an empty or null stream.
        assertThatThrownBy(() -> oss.downloadFile("ali-oss://dev/svc/none.txt")).isInstanceOf(FileNotFoundException.class);

        // A separate helper built from the same configuration. getInfo, upload, list and the move
        // target take paths without the root dev, while isFileExist, copy and the move source are
        // given full keys.
        AliOssHelper ossHelper = new AliOssHelper(ossConfig.getAppId(), ossConfig.getAppSecret(), ossConfig.getEndPoint(),
                ossConfig.getBucketName(), ossConfig.getRootPath(), true);
        assertThat(ossHelper.upload("svc/meta", "note.txt", data).isError()).isFalse();
        AliOssObject note = ossHelper.getInfo("svc/meta/note.txt");
        // For a plain object, name and id both equal the file name, and ext is the text after the
        // last dot without the dot.
        assertThat(new String[] {note.getName(), note.getId(), note.getExt()}).containsExactly("note.txt", "note.txt", "txt");
        ossHelper.list("svc/meta", false).forEach(o -> assertThat(new String[] {o.getName(), o.getId(), o.getExt()})
                .containsExactly("note.txt", "note.txt", "txt"));
        assertThat(ossHelper.isFileExist(key)).isTrue();
        // Copying into a folder that ends in a slash keeps the source file name, so the copy's key
        // is that folder plus the last segment of key.
        assertThat(ossHelper.copy(key, "dev/svc/copies/")).isTrue();
        String copied = "dev/svc/copies/" + key.substring(key.lastIndexOf('/') + 1);
        // After the move nothing is left at the old key, and the relative target gains the dev
        // root, as the key checked below shows.
        assertThat(ossHelper.move(copied, "svc/moved/invoice.pdf").isError()).isFalse();
        assertThat(ossHelper.isFileExist(copied)).isFalse();
        AliOssObject moved = ossHelper.getInfo("svc/moved/invoice.pdf");
        assertThat(moved.getKey()).isEqualTo("dev/svc/moved/invoice.pdf");
        List<String> listed = new ArrayList<>();
        // A recursive list from svc returns full keys from every sub folder, including the first
        // upload and the moved file.
        ossHelper.list("svc", true).forEach(o -> listed.add(o.getKey()));
        assertThat(listed).contains(key, "dev/svc/moved/invoice.pdf");
        // Deleting the folder must remove everything under it, so the folder no longer exists
        // afterwards.
        ossHelper.deleteFolder("svc/moved");
        assertThat(ossHelper.isFolderExist("svc/moved")).isFalse();
    }

    @Test
    void job012b_multipartUploadCompletesBeforeReturn() throws Exception {
        // 3 parts of exactly 512 KB: no zero part is added and the object exists when the call returns
        byte[] data = bytes(3 * 512 * 1024, 7);
        // 3 × 524288 = 1572864 bytes, given as a stream. The object is read back right after the
        // call returns, so any completion left to a later moment would fail this check.
        String url = oss.uploadFile("svc/big", "big", ".bin", new ByteArrayInputStream(data), "tester");
        String key = url.substring("ali-oss://".length());
        assertThat(ossStub.getObject("private-bucket", key).data()).isEqualTo(data);
        // Progress is kept statically by object key; a null entry shows it was removed once the
        // upload finished.
        assertThat(AliOssUploadProgress.get(key)).isNull();
        // and an uneven size from a local file
        byte[] uneven = bytes(1300 * 1024 + 5, 8);
        // 1300 × 1024 + 5 = 1331205 bytes. With 512 KB parts that is two full parts and a last
        // part of 282629 bytes.
        String url2 = oss.uploadFile("svc/big", "uneven", ".bin", file("uneven.bin", uneven).getPath(), "tester");
        assertThat(read(oss.downloadFile(url2))).isEqualTo(uneven);
        // a stream that hands out at most 100 000 bytes a read is stored whole
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(uneven)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100_000));
            }
        };
        String url3 = oss.uploadFile("svc/big", "trickle", ".bin", trickle, "tester");
        assertThat(read(oss.downloadFile(url3))).isEqualTo(uneven);
        // a part that fails every try: the upload is aborted and the result is an error
        AliOssHelper failing = new AliOssHelper(ossConfig.getAppId(), ossConfig.getAppSecret(), ossConfig.getEndPoint(),
                ossConfig.getBucketName(), ossConfig.getRootPath(), true);
        // A spy on the real client fails only uploadPart, while initiate and abort go through.
        // Reflection puts the spy into the private ossClient field.
        OSSClient client = Mockito.spy(failing.getOssClient());
        Mockito.doThrow(new ClientException("part refused")).when(client).uploadPart(Mockito.any());
        ReflectionTestUtils.setField(failing, "ossClient", client);
        // 1000 bytes split 100 per part. The failing part must give an error result, one abort
        // call, and no object under the result key.
        AliOssResult result = failing.sectionUpload("svc/big", "failed.bin", new ByteArrayInputStream(bytes(1000, 9)), 100, 1, true);
        assertThat(result.isError()).isTrue();
        Mockito.verify(client).abortMultipartUpload(Mockito.any());
        assertThat(ossStub.getObject("private-bucket", result.getKey())).isNull();
    }

    @Test
    void job012c_httpDownloadOfAnyUrl() throws Exception {
        byte[] data = "served over http".getBytes(StandardCharsets.UTF_8);
        String url = oss.uploadFile("svc/http", "page", ".txt", new ByteArrayInputStream(data), "tester");
        // The OSS HTTP link is passed to the helper, so the processor chosen comes from the http
        // schema.
        String httpUrl = oss.buildDownloadFileHttpUrl(url);
        IStorageFileProcessor processor = helper.parseStorageFileOperate(httpUrl);
        assertThat(read(processor.downloadFile(httpUrl))).isEqualTo(data);
        // The target sits in a sub folder that does not exist yet, so the download is expected to
        // create missing parent directories.
        File saved = new File(Files.createTempDirectory("svc-http").toFile(), "sub/page.txt");
        assertThat(processor.downloadFile(httpUrl, saved.getPath())).isTrue();
        assertThat(Files.readAllBytes(saved.toPath())).isEqualTo(data);
        // The HTTP processor cannot upload: the path overload returns null, while the overload
        // with a separate extension throws NotImplementedException.
        assertThat(http.uploadFile("a", "b.txt", saved.getPath(), "tester")).isNull();
        assertThatThrownBy(() -> http.uploadFile("a", "b", ".txt", saved.getPath(), "tester")).isInstanceOf(NotImplementedException.class);
    }

    @Test
    void job012d_minioUploadDownloadAndUrls() throws Exception {
        byte[] data = "minio file of svc".getBytes(StandardCharsets.UTF_8);
        String url = minio.uploadFile("svc/minio", "contract.txt", file("contract.txt", data).getPath(), "tester");
        assertThat(url).startsWith("minio://dev/svc/minio/contract-tester-").endsWith(".txt");
        assertThat(read(minio.downloadFile(url))).isEqualTo(data);
        File saved = new File(Files.createTempDirectory("svc-minio").toFile(), "contract.txt");
        assertThat(minio.downloadFile(url, saved.getPath())).isTrue();
        assertThat(Files.readAllBytes(saved.toPath())).isEqualTo(data);
        String presigned = minio.buildDownloadFileHttpUrl(url);
        // The presigned link is an S3-style signed URL on the local server, so it downloads
        // without any client credentials.
        assertThat(presigned).startsWith("http://127.0.0.1:").contains("X-Amz-Signature=");
        assertThat(fetch(presigned)).isEqualTo(data);
        // The STS variant must point at the same object path; only the query after the first ? may
        // differ.
        assertThat(minio.buildDownloadFileHttpUrlSts(url)).startsWith(presigned.substring(0, presigned.indexOf('?')));

        // public bucket: a plain URL on the public end point, without the minio:// schema in it
        UploadFileInfo info = minio.uploadFile("svc/minio", "logo.png", ".png", new ByteArrayInputStream(data), "tester",
                true, false, true, "image/png", false);
        // Here the stored URL keeps the schema and the exact file name with no user part, while
        // the full URL is the plain path on the public bucket.
        assertThat(info.getUploadFileUrl()).isEqualTo("minio://dev/svc/minio/logo.png");
        assertThat(info.getFullUploadFileUrl()).endsWith("/public-bucket/dev/svc/minio/logo.png");
        assertThat(fetch(info.getFullUploadFileUrl())).isEqualTo(data);
        assertThat(read(minio.downloadFile(info.getUploadFileUrl(), true))).isEqualTo(data);

        // over 5 MiB the client uploads in parts
        byte[] big = bytes(6 * 1024 * 1024 + 3, 9);
        // 6 × 1048576 + 3 = 6291459 bytes, so the round trip covers several parts with a short
        // last part.
        String bigUrl = minio.uploadFile("svc/minio", "scan", ".bin", new ByteArrayInputStream(big), "tester");
        assertThat(read(minio.downloadFile(bigUrl))).isEqualTo(big);
        // a stream whose available() covers only its first part is stored whole
        String twice = minio.uploadFile("svc/minio", "twice", ".txt", new SequenceInputStream(new ByteArrayInputStream(data), new ByteArrayInputStream(data)), "tester");
        assertThat(read(minio.downloadFile(twice))).hasSize(2 * data.length);
    }
}
