/*
 * Entry point that boots the example, letting Spring Boot assemble the context from what it finds
 * on the classpath.
 */
package com.bralera.tools.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A WebFlux application with the library on its classpath: Spring Boot loads the library's
 * auto-configurations, and StartupService logs the application's identity once it is up.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // run creates and refreshes the context and starts the web server before it returns.
        SpringApplication.run(ExampleApplication.class, args);
    }
}
