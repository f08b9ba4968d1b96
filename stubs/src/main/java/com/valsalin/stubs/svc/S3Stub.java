// Stands in for MinIO: an S3 server (s3proxy on an in-memory jclouds "transient" blob store, AWS V2/V4
// signatures checked against the configured key pair). Buckets are made at start.
package com.valsalin.stubs.svc;

import lombok.extern.slf4j.Slf4j;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.util.ForwardingBlobStore;
import org.springframework.beans.factory.DisposableBean;

import java.net.URI;

@Slf4j
public class S3Stub implements DisposableBean {

    private final BlobStoreContext context;
    private final S3Proxy proxy;

    public S3Stub(int port, String accessKey, String secretKey, String bucket, String publicReadBucket) throws Exception {
        context = ContextBuilder.newBuilder("transient").credentials("stub", "stub").build(BlobStoreContext.class);
        context.getBlobStore().createContainerInLocation(null, bucket);
        context.getBlobStore().createContainerInLocation(null, publicReadBucket);
        // anonymous GETs of plain URLs are served for every object of the public-read bucket
        BlobStore blobStore = new ForwardingBlobStore(context.getBlobStore()) {
            @Override
            public BlobAccess getBlobAccess(String container, String name) {
                return publicReadBucket.equals(container) ? BlobAccess.PUBLIC_READ : super.getBlobAccess(container, name);
            }
        };
        proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:" + port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey).build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            if ("FAILED".equals(proxy.getState())) {
                throw new IllegalStateException("S3 stand-in could not start on port " + port);
            }
            Thread.sleep(10);
        }
        log.info("S3 (MinIO) stand-in listening on http://127.0.0.1:{} with buckets {}, {} (public read)", port, bucket, publicReadBucket);
    }

    /** The blob store behind the server, for tests to look into. */
    public BlobStore getBlobStore() {
        return context.getBlobStore();
    }

    @Override
    public void destroy() throws Exception {
        proxy.stop();
        context.close();
    }
}
