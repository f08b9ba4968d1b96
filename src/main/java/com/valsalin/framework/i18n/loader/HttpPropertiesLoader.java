/*
 * Fetches a properties file over HTTP and parses it as UTF-8 text, not the ISO-8859-1 that
 * Properties.load(InputStream) assumes, returning a new Properties object on each call.
 */
package com.valsalin.framework.i18n.loader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 从网络地址加载本地化资源文件(UTF-8)
 */
public class HttpPropertiesLoader {

    public static Properties loadPropertiesFromUrl(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 6000 ms, so a server that cannot be reached or stops sending fails the
        // load with an exception after about six seconds instead of blocking.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        // An HTTP error status makes getInputStream throw, so the caller gets an exception, never
        // an empty Properties object.
        try (InputStream inputStream = connection.getInputStream();
             Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } finally {
            // Runs after the reader and stream have closed, on success or failure, and releases
            // the connection.
            connection.disconnect();
        }
    }
}
