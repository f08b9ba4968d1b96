// Stands in for Aliyun OSS (object storage): an in-memory server speaking the OSS protocol over plain HTTP,
// path style /{bucket}/{key}, as aliyun-sdk-oss uses it for an IP endpoint. Buckets are made at start.
// It runs on an embedded Tomcat, which sends header names as given: the SDK reads x-oss-meta-* in lower case only.
package com.valsalin.stubs.svc;

import com.valsalin.stubs.https.StubRequest;
import com.valsalin.stubs.https.StubResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.extern.slf4j.Slf4j;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.beans.factory.DisposableBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

@Slf4j
public class OssStub implements DisposableBean {

    /** One stored object: body, ETag, time and the headers it was put with. */
    public record OssObject(byte[] data, String etag, Instant lastModified, Map<String, String> headers) {
    }

    private record Upload(String bucket, String key, Map<String, String> headers, Map<Integer, byte[]> parts) {
    }

    private static final DateTimeFormatter RFC_1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, NavigableMap<String, OssObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Tomcat server = new Tomcat();

    public OssStub(int port, Collection<String> bucketNames) throws Exception {
        bucketNames.forEach(b -> buckets.put(b, new ConcurrentSkipListMap<>()));
        server.setBaseDir(Files.createTempDirectory("oss-stub").toString());
        server.setPort(port);
        server.getConnector().setProperty("address", "127.0.0.1");
        server.getEngine().setName("oss-stub");
        Context context = server.addContext("", null);
        Tomcat.addServlet(context, "oss", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                handle(request, response);
            }
        });
        context.addServletMappingDecoded("/", "oss");
        server.start();
        log.info("OSS stand-in listening on http://127.0.0.1:{} with buckets {}", port, buckets.keySet());
    }

    /** The stored object, or null. */
    public OssObject getObject(String bucket, String key) {
        NavigableMap<String, OssObject> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    @Override
    public void destroy() throws Exception {
        server.stop();
        server.destroy();
    }

    private void handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        StubResponse response;
        try {
            StubRequest request = new StubRequest(servletRequest);
            // the path is decoded from the SDK's URL-encoding once, so keys holding '%' stay as stored
            String path = request.getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            response = dispatch(request, bucket, key);
        } catch (Exception e) {
            log.warn("OSS stand-in failed a request", e);
            response = error(500, "InternalError", String.valueOf(e.getMessage()));
        }
        response.header("x-oss-request-id", requestId());
        servletResponse.setStatus(response.getStatus());
        if (response.getContentType() != null) {
            servletResponse.setContentType(response.getContentType());
        }
        response.getHeaders().forEach(servletResponse::setHeader);
        if (!"HEAD".equals(servletRequest.getMethod())) {
            servletResponse.setContentLength(response.getBody().length);
            servletResponse.getOutputStream().write(response.getBody());
        }
    }

    private StubResponse dispatch(StubRequest r, String bucket, String key) throws Exception {
        NavigableMap<String, OssObject> objects = buckets.get(bucket);
        if (objects == null) {
            return "HEAD".equals(r.getMethod()) ? new StubResponse(404, null, null) : error(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        Map<String, String> q = r.getQuery();
        switch (r.getMethod()) {
            case "PUT":
                if (q.containsKey("uploadId")) {
                    Upload upload = uploads.get(q.get("uploadId"));
                    if (upload == null) {
                        return error(404, "NoSuchUpload", "The specified upload does not exist.");
                    }
                    upload.parts().put(Integer.parseInt(q.get("partNumber")), r.getBody());
                    return new StubResponse(200, null, null).header("ETag", etag(r.getBody()));
                }
                String copySource = r.header("x-oss-copy-source");
                if (copySource != null) {
                    String source = URLDecoder.decode(copySource.replace("+", "%2B"), StandardCharsets.UTF_8);
                    int at = source.indexOf('/', 1);
                    OssObject from = getObject(source.substring(1, at), source.substring(at + 1));
                    if (from == null) {
                        return error(404, "NoSuchKey", "The specified key does not exist.");
                    }
                    // The source's headers are always kept; real OSS takes the request's headers
                    // instead when x-oss-metadata-directive is REPLACE, which this stub ignores.
                    OssObject copy = new OssObject(from.data(), from.etag(), Instant.now(), from.headers());
                    objects.put(key, copy);
                    return StubResponse.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CopyObjectResult><ETag>" + copy.etag()
                            + "</ETag><LastModified>" + ISO_8601.format(copy.lastModified()) + "</LastModified></CopyObjectResult>");
                }
                OssObject put = new OssObject(r.getBody(), etag(r.getBody()), Instant.now(), storedHeaders(r));
                objects.put(key, put);
                return new StubResponse(200, null, null).header("ETag", put.etag());
            case "GET":
            case "HEAD":
                if (key.isEmpty()) {
                    return list(bucket, objects, q);
                }
                OssObject object = objects.get(key);
                if (object == null) {
                    return "HEAD".equals(r.getMethod()) ? new StubResponse(404, null, null) : error(404, "NoSuchKey", "The specified key does not exist.");
                }
                StubResponse found = new StubResponse(200, object.headers().getOrDefault("Content-Type", "application/octet-stream"),
                        object.data());
                object.headers().forEach((k, v) -> {
                    if (!"Content-Type".equals(k)) {
                        found.header(k, v);
                    }
                });
                found.header("ETag", object.etag()).header("Last-Modified", RFC_1123.format(object.lastModified()));
                if ("HEAD".equals(r.getMethod())) {
                    found.header("Content-Length", String.valueOf(object.data().length));
                }
                return found;
            case "DELETE":
                if (q.containsKey("uploadId")) {
                    // abort: the parts are dropped, no object is made
                    return uploads.remove(q.get("uploadId")) == null
                            ? error(404, "NoSuchUpload", "The specified upload does not exist.") : new StubResponse(204, null, null);
                }
                objects.remove(key);
                return new StubResponse(204, null, null);
            case "POST":
                // The Quiet flag of a batch delete is ignored, so every key is echoed as Deleted,
                // while real OSS in quiet mode lists none.
                if (q.containsKey("delete")) {
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeleteResult>");
                    NodeList keys = parse(r.getBody()).getElementsByTagName("Key");
                    for (int i = 0; i < keys.getLength(); i++) {
                        String deleted = keys.item(i).getTextContent();
                        objects.remove(deleted);
                        xml.append("<Deleted><Key>").append(escape(deleted)).append("</Key></Deleted>");
                    }
                    return StubResponse.xml(200, xml.append("</DeleteResult>").toString());
                }
                if (q.containsKey("uploads")) {
                    String uploadId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
                    uploads.put(uploadId, new Upload(bucket, key, storedHeaders(r), new ConcurrentHashMap<>()));
                    return StubResponse.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitiateMultipartUploadResult><Bucket>" + bucket
                            + "</Bucket><Key>" + escape(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
                }
                if (q.containsKey("uploadId")) {
                    return complete(r, objects, bucket, key, q.get("uploadId"));
                }
                // Append uploads (POST with append) are not served and get this 400, unlike real
                // OSS.
                return error(400, "InvalidArgument", "unsupported POST");
            default:
                return error(405, "MethodNotAllowed", r.getMethod());
        }
    }

    private StubResponse complete(StubRequest r, NavigableMap<String, OssObject> objects, String bucket, String key, String uploadId) throws Exception {
        Upload upload = uploads.remove(uploadId);
        if (upload == null) {
            return error(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        // Only each Part's PartNumber is read: the listed ETags are not compared with the stored
        // parts and an unsorted list is sorted, where real OSS answers InvalidPart or
        // InvalidPartOrder.
        NodeList parts = parse(r.getBody()).getElementsByTagName("Part");
        TreeSet<Integer> numbers = new TreeSet<>();
        for (int i = 0; i < parts.getLength(); i++) {
            numbers.add(Integer.parseInt(((Element) parts.item(i)).getElementsByTagName("PartNumber").item(0).getTextContent().trim()));
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Integer number : numbers) {
            byte[] part = upload.parts().get(number);
            if (part == null) {
                return error(400, "InvalidPart", "part " + number + " was not uploaded");
            }
            joined.write(part);
        }
        byte[] data = joined.toByteArray();
        // The ETag is the MD5 of the joined bytes, as for a simple put, whereas real OSS gives a
        // multipart object an ETag that is not the MD5 of its content.
        OssObject object = new OssObject(data, etag(data), Instant.now(), upload.headers());
        objects.put(key, object);
        return StubResponse.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CompleteMultipartUploadResult><Location>/" + bucket + "/" + escape(key)
                + "</Location><Bucket>" + bucket + "</Bucket><Key>" + escape(key) + "</Key><ETag>" + object.etag()
                + "</ETag></CompleteMultipartUploadResult>");
    }

    private StubResponse list(String bucket, NavigableMap<String, OssObject> objects, Map<String, String> q) {
        String prefix = q.getOrDefault("prefix", "");
        String marker = q.getOrDefault("marker", "");
        String delimiter = q.get("delimiter");
        int maxKeys = Integer.parseInt(q.getOrDefault("max-keys", "100"));
        StringBuilder contents = new StringBuilder();
        TreeSet<String> commonPrefixes = new TreeSet<>();
        NavigableMap<String, OssObject> after = marker.isEmpty() ? objects : objects.tailMap(marker, false);
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, OssObject> entry : after.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            int cut = delimiter == null || delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            if (cut >= 0) {
                commonPrefixes.add(key.substring(0, cut + delimiter.length()));
            } else {
                OssObject o = entry.getValue();
                contents.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>").append(ISO_8601.format(o.lastModified()))
                        .append("</LastModified><ETag>").append(o.etag()).append("</ETag><Type>Normal</Type><Size>").append(o.data().length)
                        .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner></Contents>");
            }
            // Every key rolled into a common prefix uses one max-keys slot here, while real OSS
            // counts each common prefix once.
            count++;
            last = key;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>").append(bucket)
                .append("</Name><Prefix>").append(escape(prefix)).append("</Prefix><Marker>").append(escape(marker))
                .append("</Marker><MaxKeys>").append(maxKeys).append("</MaxKeys>");
        if (delimiter != null) {
            xml.append("<Delimiter>").append(escape(delimiter)).append("</Delimiter>");
        }
        xml.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) {
            xml.append("<NextMarker>").append(escape(last)).append("</NextMarker>");
        }
        xml.append(contents);
        commonPrefixes.forEach(p -> xml.append("<CommonPrefixes><Prefix>").append(escape(p)).append("</Prefix></CommonPrefixes>"));
        return StubResponse.xml(200, xml.append("</ListBucketResult>").toString());
    }

    /** Headers kept with an object: content type and disposition, and the x-oss-meta-* user metadata. */
    private static Map<String, String> storedHeaders(StubRequest r) {
        // Other standard headers that real OSS stores with an object, such as Cache-Control,
        // Content-Encoding and Expires, are dropped.
        Map<String, String> kept = new TreeMap<>();
        r.getHeaders().forEach((k, v) -> {
            if (k.startsWith("x-oss-meta-")) {
                kept.put(k, v);
            }
        });
        if (r.header("Content-Type") != null) {
            kept.put("Content-Type", r.header("Content-Type"));
        }
        if (r.header("Content-Disposition") != null) {
            kept.put("Content-Disposition", r.header("Content-Disposition"));
        }
        return kept;
    }

    private static StubResponse error(int status, String code, String message) {
        return StubResponse.xml(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + escape(message)
                + "</Message><RequestId>" + requestId() + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
