/*
 * Boots the test application on a random port and checks, by bean name, that the library's
 * configurations registered their beans.
 */
package com.bralera.tools.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * The classes, web environment and properties match ServiceIdentityTest, so Spring's test context
 * cache can serve both classes from one context.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "application.rabbitmq.engine-enabled=true")
class AutoConfigurationRegistrationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void everyConfigurationContributesItsBeans() {
        // contains checks presence only, in any order, so extra beans never fail it; any one
        // missing name fails the test and is reported.
        assertThat(context.getBeanNamesForType(Object.class)).contains(
                "statusService", "startupService", "dateProvider", "remoteAddressResolver", "ipAddressResolver",
                "asyncTaskExecutor", "taskScheduler", "flussonicTokenGenerator", "wowzaTokenGenerator",
                "rabbitMQConnectionFactory", "jobProcessor", "r2dbcConfigPostProcessor",
                "rabbitPublisher", "bufferedPublisher", "rabbitSubscribeEngine", "pipelineHealthIndicator");
    }
}
