// Stands in for the cloud services' public certificates: makes the program's JVM trust the HTTPS stand-in's
// self-signed certificate (committed as stubs/https-stub.p12) through javax.net.ssl.trustStore, set before any client is made.
package com.valsalin.stubs.https;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Registered in META-INF/spring.factories, so it runs before any bean (and so before any SDK client) exists.
 */
@Slf4j
public class StubTrustStore implements EnvironmentPostProcessor {

    /** The committed key store of the HTTPS stand-in (key and self-signed certificate). */
    public static final String KEY_STORE = "stubs/https-stub.p12";
    public static final String ALIAS = "stub";
    public static final char[] PASSWORD = "changeit".toCharArray();

    private static volatile String trustStorePath;

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        install();
    }

    /** Writes a trust store holding the stand-in's certificate to a temp file and points the JVM at it (once). */
    public static synchronized String install() {
        if (trustStorePath == null) {
            try {
                Certificate certificate = loadKeyStore().getCertificate(ALIAS);
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry(ALIAS, certificate);
                File file = File.createTempFile("stub-truststore", ".p12");
                file.deleteOnExit();
                try (OutputStream out = new FileOutputStream(file)) {
                    trust.store(out, PASSWORD);
                }
                trustStorePath = file.getAbsolutePath();
            } catch (Exception e) {
                throw new IllegalStateException("HTTPS stand-in trust store could not be written", e);
            }
            System.setProperty("javax.net.ssl.trustStore", trustStorePath);
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            log.info("HTTPS stand-in certificate trusted through javax.net.ssl.trustStore={}", trustStorePath);
        }
        return trustStorePath;
    }

    /** The committed key store (private key and certificate). */
    public static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubTrustStore.class.getClassLoader().getResourceAsStream(KEY_STORE)) {
            if (in == null) {
                throw new IllegalStateException(KEY_STORE + " not on the class path");
            }
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }
}
