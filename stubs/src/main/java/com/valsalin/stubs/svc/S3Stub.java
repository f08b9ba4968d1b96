// Stands in for MinIO: a small in-memory S3 server over plain HTTP, path style /{bucket}/{key}, serving what
// io.minio's client calls for MinioFile (bucket location, put incl. multipart, stat, get, presigned get).
// Signatures are not checked. Buckets are made at start. (s3proxy was tried first: it runs, but the
// jackson-dataformat-xml it needs turns the program's own JSON replies into XML.)
package com.valsalin.stubs.svc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valsalin.stubs.https.StubHttpsServer;
import com.valsalin.stubs.https.StubRequest;
import com.valsalin.stubs.https.StubResponse;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.DisposableBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

@Slf4j
public class S3Stub implements DisposableBean {

    /** One stored object. */
    public record S3Object(byte[] data, String etag, Instant lastModified, String contentType) {
    }

    private record Upload(String key, String contentType, Map<Integer, byte[]> parts) {
    }

    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final DateTimeFormatter RFC_1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    private final Map<String, Map<String, S3Object>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final HttpServer server;

    public S3Stub(int port, List<String> bucketNames) throws IOException {
        bucketNames.forEach(b -> buckets.put(b, new ConcurrentHashMap<>()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log.info("S3 (MinIO) stand-in listening on http://127.0.0.1:{} with buckets {}", port, buckets.keySet());
    }

    /** The stored object, or null. */
    public S3Object getObject(String bucket, String key) {
        Map<String, S3Object> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    @Override
    public void destroy() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        StubResponse response;
        try {
            // getPath() decodes the client's URL-encoding of the key once
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            StubRequest request = new StubRequest(exchange);
            response = dispatch(request, bucket, key);
        } catch (Exception e) {
            log.warn("S3 stand-in failed a request", e);
            response = error(500, "InternalError", e.getMessage(), exchange.getRequestURI().getPath());
        }
        response.header("x-amz-request-id", UUID.randomUUID().toString());
        StubHttpsServer.send(exchange, response);
    }

    private StubResponse dispatch(StubRequest r, String bucket, String key) throws Exception {
        Map<String, S3Object> objects = buckets.get(bucket);
        boolean head = "HEAD".equals(r.getMethod());
        if (objects == null) {
            return head ? new StubResponse(404, null, null) : error(404, "NoSuchBucket", "The specified bucket does not exist", "/" + bucket);
        }
        Map<String, String> q = r.getQuery();
        if (key.isEmpty()) {
            if ("GET".equals(r.getMethod()) && q.containsKey("location")) {
                // The region is always us-east-1 here, whatever region a real server is set to.
                return StubResponse.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><LocationConstraint xmlns=\"" + NS + "\">us-east-1</LocationConstraint>");
            }
            // Listing objects and other bucket-level calls get 501 here, where MinIO would serve
            // them.
            return head ? new StubResponse(200, null, null) : error(501, "NotImplemented", "not served by the stand-in", "/" + bucket);
        }
        switch (r.getMethod()) {
            case "PUT":
                if (q.containsKey("uploadId")) {
                    Upload upload = uploads.get(q.get("uploadId"));
                    if (upload == null) {
                        return error(404, "NoSuchUpload", "The specified upload does not exist", "/" + bucket + "/" + key);
                    }
                    upload.parts().put(Integer.parseInt(q.get("partNumber")), r.getBody());
                    return new StubResponse(200, null, null).header("ETag", etag(r.getBody()));
                }
                // Only Content-Type is kept, so x-amz-meta-* user metadata that MinIO stores with
                // an object is dropped and never comes back from stat or get.
                S3Object put = new S3Object(r.getBody(), etag(r.getBody()), Instant.now(), r.header("Content-Type"));
                objects.put(key, put);
                return new StubResponse(200, null, null).header("ETag", put.etag());
            case "GET":
            case "HEAD":
                S3Object object = objects.get(key);
                if (object == null) {
                    return head ? new StubResponse(404, null, null) : error(404, "NoSuchKey", "The specified key does not exist.", "/" + bucket + "/" + key);
                }
                StubResponse found = new StubResponse(200, object.contentType() == null ? "application/octet-stream" : object.contentType(), object.data())
                        .header("ETag", object.etag()).header("Last-Modified", RFC_1123.format(object.lastModified()));
                return head ? found.header("Content-Length", String.valueOf(object.data().length)) : found;
            case "POST":
                if (q.containsKey("uploads")) {
                    String uploadId = UUID.randomUUID().toString();
                    uploads.put(uploadId, new Upload(key, r.header("Content-Type"), new ConcurrentHashMap<>()));
                    return StubResponse.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitiateMultipartUploadResult xmlns=\"" + NS + "\"><Bucket>"
                            + bucket + "</Bucket><Key>" + escape(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
                }
                if (q.containsKey("uploadId")) {
                    return complete(r, objects, bucket, key, q.get("uploadId"));
                }
                return error(501, "NotImplemented", "not served by the stand-in", "/" + bucket + "/" + key);
            default:
                // DELETE is among the methods that land here with 405, where MinIO would remove
                // the object.
                return error(405, "MethodNotAllowed", r.getMethod(), "/" + bucket + "/" + key);
        }
    }

    private StubResponse complete(StubRequest r, Map<String, S3Object> objects, String bucket, String key, String uploadId) throws Exception {
        Upload upload = uploads.remove(uploadId);
        if (upload == null) {
            return error(404, "NoSuchUpload", "The specified upload does not exist", "/" + bucket + "/" + key);
        }
        NodeList parts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.getBody()))
                .getElementsByTagName("Part");
        TreeSet<Integer> numbers = new TreeSet<>();
        for (int i = 0; i < parts.getLength(); i++) {
            // Part ETags in the completion list are not compared with the stored parts, and
            // unsorted part numbers are sorted, where MinIO answers InvalidPart or
            // InvalidPartOrder.
            numbers.add(Integer.parseInt(((Element) parts.item(i)).getElementsByTagName("PartNumber").item(0).getTextContent().trim()));
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Integer number : numbers) {
            byte[] part = upload.parts().get(number);
            if (part == null) {
                return error(400, "InvalidPart", "part " + number + " was not uploaded", "/" + bucket + "/" + key);
            }
            joined.write(part);
        }
        byte[] data = joined.toByteArray();
        // The ETag is the MD5 of the joined bytes, whereas S3 and MinIO give a multipart object an
        // ETag of the form md5-partcount.
        S3Object object = new S3Object(data, etag(data), Instant.now(), upload.contentType());
        objects.put(key, object);
        return StubResponse.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CompleteMultipartUploadResult xmlns=\"" + NS + "\"><Location>/"
                + bucket + "/" + escape(key) + "</Location><Bucket>" + bucket + "</Bucket><Key>" + escape(key) + "</Key><ETag>"
                + object.etag() + "</ETag></CompleteMultipartUploadResult>");
    }

    private static StubResponse error(int status, String code, String message, String resource) {
        return StubResponse.xml(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + escape(String.valueOf(message))
                + "</Message><Resource>" + escape(resource) + "</Resource><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
