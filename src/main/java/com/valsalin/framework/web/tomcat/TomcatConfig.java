/*
 * Registers a Tomcat connector customizer that turns off discarding of request and response facade
 * objects, so Tomcat recycles them between requests.
 */
package com.valsalin.framework.web.tomcat;

import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class TomcatConfig {

    //  Disable the Facade Discard Upon Finish Option
    @Bean
    public TomcatConnectorCustomizer disableFacadeDiscard() {
        return connector -> connector.setDiscardFacades(false);
    }
}
