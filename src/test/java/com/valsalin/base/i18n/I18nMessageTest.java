/*
 * Integration tests for I18nMessage. They cover choosing messages by the bound request's locale
 * header, the zh_CN fallback, merging one locale's files, and loading a properties file over HTTP.
 * locale() binds a mock request carrying that header, and the binding is reset after each test.
 */
package com.valsalin.base.i18n;

import com.sun.net.httpserver.HttpServer;
import com.valsalin.BaseTest;
import com.valsalin.framework.i18n.I18nMessage;
import com.valsalin.framework.i18n.I18nMessageInitial;
import com.valsalin.framework.i18n.config.I18nConfig;
import com.valsalin.framework.redis.RedisHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class I18nMessageTest extends BaseTest {

    @Autowired
    I18nConfig i18nConfig;

    @AfterEach
    void clearRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    private void locale(String locale) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("locale", locale);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    /** 013-a: messages by the locale header, default locale, fallback to zh_CN, arguments, unknown keys. */
    @Test
    void job013aMessagesByLocale() {
        // Formats the JVM start time in the same fixed-width digit form as the stored version.
        // Such strings compare in time order, so the stored version must not sort before this
        // start.
        String started = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(ManagementFactory.getRuntimeMXBean().getStartTime()));
        assertTrue(RedisHelper.getRedisTemplate().opsForValue().get("valsalin:i18n:version").compareTo(started) >= 0,
                "the version is written at this start");
        // No request is bound, so the default locale's text is used, with the argument filling the
        // placeholder.
        assertEquals("你好，张三", I18nMessage.getString("greeting", "张三"));
        locale("en_US");
        assertEquals("Hello, Tom", I18nMessage.getString("greeting", "Tom"));
        // An unknown key comes back as the key itself.
        assertEquals("no.such.key", I18nMessage.getString("no.such.key"));
        locale("fr_FR");
        // fr_FR has no such message, so the zh_CN text is returned.
        assertEquals("仅中文", I18nMessage.getString("only.zh"));
    }

    /** Two files of one locale are merged; the later file wins for a repeated key. */
    @Test
    void filesOfOneLocaleMerge() {
        assertEquals("仅中文", I18nMessage.getString("only.zh"));
        assertEquals("补充", I18nMessage.getString("extra"));
        // hello appears in two zh_CN files, and the later file's value is kept.
        assertEquals("你好（补充）", I18nMessage.getString("hello"));
    }

    /** A locale's file served over HTTP is loaded by the same initialisation the runner uses. */
    @Test
    void propertiesOverHttp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/msg.properties", exchange -> {
            byte[] body = "title=标题\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This is the config's own map, changed in place, so the finally block must undo the
        // change.
        Map<String, List<String>> files = i18nConfig.getMessagePropertiesList();
        try {
            files.put("de_DE", List.of("http://127.0.0.1:" + server.getAddress().getPort() + "/msg.properties"));
            // Reloads every locale from the config, now including the de_DE URL.
            I18nMessageInitial.initialLocalProperties();
            locale("de_DE");
            assertEquals("标题", I18nMessage.getString("title"));
        } finally {
            files.remove("de_DE");
            server.stop(0);
            // Reloads after removing the entry, so later tests no longer see de_DE.
            I18nMessageInitial.initialLocalProperties();
        }
    }
}
