/*
 * One test of file, network and property helpers. A JDK HttpServer on loopback serves a 2048-byte
 * file and a 404 route for FileUtil downloads. Then temp-file paths, the local IP and typed
 * property reads are checked.
 */
package com.valsalin.base.util;

import com.sun.net.httpserver.HttpServer;
import com.valsalin.BaseTest;
import com.valsalin.framework.util.FileUtil;
import com.valsalin.framework.util.LocalNetworkUtil;
import com.valsalin.framework.util.PropertiesHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest extends BaseTest {

    @Autowired
    PropertiesHelper propertiesHelper;

    /** 024-a: download a URL to a local file, temp paths, sizes, local IP, typed properties. */
    @Test
    void job024aFilesAndProperties(@TempDir Path dir) throws Exception {
        byte[] body = new byte[2048];
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            // The content length is the exact body size, so the downloaded file must be 2048
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The sub/dir parents do not exist yet, so the download has to create them.
            String target = dir.resolve("sub/dir/file.bin").toString();
            assertTrue(FileUtil.downLoadFile(base + "/file.bin", target));
            assertEquals(2048, Files.size(Path.of(target)));
            // Worked: 2048 / 1024 = 2.0 KB.
            assertEquals(2.0, FileUtil.getFileSize(target, FileUtil.SIZE_TYPE_KB), 0.001);
            // A missing file reports size 0.0 rather than throwing.
            assertEquals(0.0, FileUtil.getFileSize(dir.resolve("none").toString(), FileUtil.SIZE_TYPE_B));
            // A 404 must surface as an exception carrying exactly this message.
            Exception failed = assertThrows(Exception.class, () -> FileUtil.downLoadFile(base + "/missing", target + ".2"));
            assertEquals("文件读取失败", failed.getMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }

        // Called on an instance; the path must end in the given name plus suffix, and its parent
        // directory must exist after the call.
        String temp = new FileUtil().buildTempLocalFilePath("report", ".xlsx");
        assertTrue(temp.endsWith(File.separator + "report.xlsx"));
        assertTrue(new File(temp).getParentFile().isDirectory());

        assertNotEquals("UNKNOWN-IP", LocalNetworkUtil.getLocalIp());
        // Values expected from the test configuration; a missing key returns the given default 7.
        assertEquals(25200L, propertiesHelper.getPropertyLong("valsalin.redis.data.expire-time"));
        assertEquals(7, propertiesHelper.getPropertyInt("no.such.key", 7));
        assertTrue(propertiesHelper.getPropertyBoolean("valsalin.redis.data.enabled"));
    }
}
