// Starts the stand-ins for 012_file, 019_ocr and 023_sms (OSS, S3/MinIO, the cloud APIs on the HTTPS stand-in,
// WWTL SMS) before ordinary singletons, so that beans calling them at start (the STS token) reach them.
package com.valsalin.stubs.svc;

import com.valsalin.stubs.https.StubHttpsServer;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import java.net.URI;
import java.util.List;

/**
 * Each stand-in is a singleton bean (cloudApiStub, ossStub, s3Stub, wwtlSmsStub) that tests can inject.
 * Ports: stubs.oss.port, stubs.s3.port, stubs.wwtl.port, and the shared stubs.https.port.
 */
@Configuration
public class SvcStubsConfiguration {

    @Bean
    public static BeanFactoryPostProcessor svcStubsStarter() {
        return SvcStubsConfiguration::start;
    }

    private static void start(ConfigurableListableBeanFactory beanFactory) {
        Environment env = beanFactory.getBean(Environment.class);
        try {
            register(beanFactory, "cloudApiStub", new CloudApiStub(StubHttpsServer.shared(beanFactory)));
            register(beanFactory, "ossStub", new OssStub(port(env, "stubs.oss.port"),
                    List.of(env.getRequiredProperty("valsalin.file.ali.oss.bucket-name"),
                            env.getRequiredProperty("valsalin.file.ali.oss.public-read-bucket-name"))));
            register(beanFactory, "s3Stub", new S3Stub(port(env, "stubs.s3.port"),
                    List.of(env.getRequiredProperty("valsalin.file.minio.bucket-name"),
                            env.getRequiredProperty("valsalin.file.minio.public-read-bucket-name"))));
            register(beanFactory, "wwtlSmsStub", new WwtlSmsStub(port(env, "stubs.wwtl.port"),
                    URI.create(env.getRequiredProperty("valsalin.sms.wwtl.tep-sms-req-url")).getPath(),
                    env.getRequiredProperty("valsalin.sms.wwtl.account-id"), env.getRequiredProperty("valsalin.sms.wwtl.password")));
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins of 012/019/023 could not start", e);
        }
    }

    private static int port(Environment env, String setting) {
        return Integer.parseInt(env.getRequiredProperty(setting));
    }

    private static void register(ConfigurableListableBeanFactory beanFactory, String name, Object stub) {
        beanFactory.registerSingleton(name, stub);
        if (stub instanceof DisposableBean disposable && beanFactory instanceof DefaultListableBeanFactory registry) {
            registry.registerDisposableBean(name, disposable);
        }
    }
}
