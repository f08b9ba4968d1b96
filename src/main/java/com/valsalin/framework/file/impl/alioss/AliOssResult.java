package com.valsalin.framework.file.impl.alioss;

import java.util.Map;

/**
 * 阿里ossresult
 */
public class AliOssResult {
    private final boolean error;

    private final Exception exception;

    private final String endpoint;

    private final String bucket;

    private final String key;

    private final String eTag;

    private final Object data;

    private final AliOssObject aliOssObject;

    /**
     * Instantiates a new Oss result.
     *
     * @param endpoint  the endpoint
     * @param bucket    the bucket
     * @param key       the key
     * @param eTag      the e tag
     * @param exception the exception
     * @param data      the data
     */
    public AliOssResult(String endpoint, String bucket, String key, String eTag, Exception exception, Object data) {
        this.exception = exception;
        this.endpoint = endpoint;
        this.bucket = bucket;
        this.key = key;
        this.eTag = eTag;
        // The error flag depends only on the exception. A result that carries data and also an
        // exception still reports an error.
        this.error = exception != null;
        this.data = data;
        // This constructor always builds an object holder with null metadata, so getAliOssObject
        // never returns null for results made here.
        this.aliOssObject = new AliOssObject(bucket, key, (Map) null);
    }

    /**
     * Instantiates a new Oss result.
     *
     * @param endpoint     the endpoint
     * @param eTag         the e tag
     * @param exception    the exception
     * @param data         the data
     * @param aliOssObject the oss object
     */
    public AliOssResult(String endpoint, String eTag, Exception exception, Object data, AliOssObject aliOssObject) {
        this.exception = exception;
        this.endpoint = endpoint;
        this.eTag = eTag;
        this.error = exception != null;
        this.data = data;
        this.aliOssObject = aliOssObject;
        // Bucket and key are copied from the object when one is given. With a null object both
        // stay null, and so does getAliOssObject.
        if (aliOssObject != null) {
            this.bucket = aliOssObject.getBucket();
            this.key = aliOssObject.getKey();
        } else {
            this.bucket = null;
            this.key = null;
        }
    }

    /**
     * Is error boolean.
     *
     * @return the boolean
     */
    public boolean isError() {
        return error;
    }

    /**
     * Gets exception.
     *
     * @return the exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Gets endpoint.
     *
     * @return the endpoint
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Gets bucket.
     *
     * @return the bucket
     */
    public String getBucket() {
        return bucket;
    }

    /**
     * Gets key.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets e tag.
     *
     * @return the e tag
     */
    public String getETag() {
        return eTag;
    }

    /**
     * Gets data.
     *
     * @return the data
     */
    public Object getData() {
        return data;
    }

    /**
     * Gets oss object.
     *
     * @return the oss object
     */
    public AliOssObject getAliOssObject() {
        return aliOssObject;
    }
}
