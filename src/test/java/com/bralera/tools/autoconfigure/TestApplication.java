package com.bralera.tools.autoconfigure;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host application of the tests: Spring Boot loads the library through its registration file.
 */
@SpringBootApplication
public class TestApplication {
}
