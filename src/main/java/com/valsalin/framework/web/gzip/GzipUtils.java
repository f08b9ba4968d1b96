/*
 * Gzips the UTF-8 bytes of a string entirely in memory and returns the compressed bytes.
 */
package com.valsalin.framework.web.gzip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * gzip压缩工具
 */
public class GzipUtils {

    /**
     * 按UTF-8编码gzip压缩文本
     */
    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so toByteArray runs only after the output is
        // complete. A null string throws NullPointerException.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
