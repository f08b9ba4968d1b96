/*
 * Records the progress of one OSS upload as a ProgressListener and registers itself in a static
 * map under a caller-chosen key, so other code can look it up with get(key) while the upload runs
 * and must remove it with close(). The expected total grows through addTotalBytes for each part
 * and gains one byte from combined, while transfer events add to uploadedBytes and set the success
 * or failure flags.
 */
package com.valsalin.framework.file.impl.alioss;

import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressEventType;
import com.aliyun.oss.event.ProgressListener;

import java.util.concurrent.ConcurrentHashMap;

public class AliOssUploadProgress implements ProgressListener {

    /**
     * Shared by all instances; creating a second tracker with the same key replaces the first in
     * the map.
     */
    private static ConcurrentHashMap<String, AliOssUploadProgress> map = new ConcurrentHashMap<>();

    public static AliOssUploadProgress get(String key) {
        // Returns null when no tracker is registered for the key.
        return map.getOrDefault(key, null);
    }

    private long uploadedBytes = 0;
    /**
     * -1 marks "no part added yet"; the first addTotalBytes call replaces it rather than adding to
     * it.
     */
    private long totalBytes = -1;
    private boolean succeed = false;
    private boolean failed = false;
    private boolean fixed = false;
    private int partCount;
    private final String key;

    public AliOssUploadProgress(String key) {
        this.key = key;
        map.put(key, this);
    }

    private double getPercent() {
        // The +1 in the numerator pairs with the extra byte from combined: for two 100-byte parts,
        // total is 200 and reaches 201 after combined; once all 200 bytes are uploaded this gives
        // 201*100/201 = 100, while before combined it gives 100.5.
        return (this.uploadedBytes + 1) * 100.0 / (this.totalBytes);
    }

    /**
     * 添加上传完成的总文件
     */
    public void addTotalBytes(int bytes) {
        partCount++;
        // Also counts parts, so partCount equals the number of addTotalBytes calls.
        this.totalBytes = this.totalBytes == -1 ? bytes : this.totalBytes + bytes;
    }

    /**
     * 开始合并分片
     */
    public void combined() {
        this.totalBytes = this.totalBytes + 1;
    }

    @Override
    public void progressChanged(ProgressEvent progressEvent) {
        long bytes = progressEvent.getBytes();
        ProgressEventType eventType = progressEvent.getEventType();
        switch (eventType) {
            case REQUEST_BYTE_TRANSFER_EVENT:
                // Only request-byte events add to the counter; completion and failure only set
                // flags, and every other event type is ignored.
                this.uploadedBytes += bytes;
                break;
            case TRANSFER_COMPLETED_EVENT:
                this.succeed = true;
                break;
            case TRANSFER_FAILED_EVENT:
                this.failed = true;
                break;
            default:
                break;
        }
    }

    public void close() {
        // Without this call the entry stays in the static map for as long as the class is loaded.
        map.remove(key);
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public void setTotalBytes(final long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public boolean isSucceed() {
        return this.succeed;
    }

    public boolean isFailed() {
        return this.failed;
    }

    public boolean isFixed() {
        return this.fixed;
    }

    public void setFixed(final boolean fixed) {
        this.fixed = fixed;
    }

    public int getPartCount() {
        return this.partCount;
    }
}
