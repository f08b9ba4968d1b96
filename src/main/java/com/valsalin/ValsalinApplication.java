package com.valsalin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Start of the program: scans com.valsalin.framework and the stand-ins under com.valsalin.
 */
@EnableAsync
@SpringBootApplication
public class ValsalinApplication {

    public static void main(String[] args) {
        SpringApplication.run(ValsalinApplication.class, args);
    }
}
