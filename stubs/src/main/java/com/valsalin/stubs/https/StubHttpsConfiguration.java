// Starts the HTTPS stand-in (stands in for the cloud APIs reached over HTTPS) with the program.
package com.valsalin.stubs.https;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Starts {@link StubHttpsServer} before ordinary singletons are made, so clients built at start reach it.
 */
@Configuration
public class StubHttpsConfiguration {

    @Bean
    public static BeanFactoryPostProcessor stubHttpsServerStarter() {
        return StubHttpsServer::shared;
    }
}
