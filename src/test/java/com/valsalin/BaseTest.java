package com.valsalin;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Every test extends this class, so that the whole run shares one application context
 * on the real start class, listening on the configured port.
 */
@SpringBootTest(classes = ValsalinApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class BaseTest {
}
