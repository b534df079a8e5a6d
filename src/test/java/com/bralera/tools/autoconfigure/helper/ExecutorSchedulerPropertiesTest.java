/*
 * Starts the test application with explicit values for the async executor, the task scheduler and
 * several bound property classes, then reads them back from the beans. The first test fetches the
 * executor and the scheduler by bean name and checks that each setting reached its pool. The
 * second checks the CAS, provisioning, TMS, WebSocket and MongoDB property beans.
 */
package com.bralera.tools.autoconfigure.helper;

import static org.assertj.core.api.Assertions.assertThat;

import com.bralera.tools.autoconfigure.TestApplication;
import com.bralera.tools.autoconfigure.property.MongodbProperties;
import com.bralera.tools.autoconfigure.property.WebSocketProperties;
import com.bralera.tools.autoconfigure.property.cas.CasGatewayProperties;
import com.bralera.tools.autoconfigure.property.provisioning.ProvisioningManagerProperties;
import com.bralera.tools.autoconfigure.property.tms.TmsManagerProperties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Each numeric setting has its own value (3, 7, 11, 9, 4, 12, 30), so a setting bound to the wrong
 * pool field shows up as a mismatch instead of passing by chance.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "application.async.core-size=3", "application.async.max-size=7", "application.async.queue=11",
        "application.async.keep-alive=9", "application.async.prefix=w9-async-", "application.async.daemon=true",
        "application.schedule.pool-size=4", "application.schedule.prefix=w9-schedule-",
        "application.schedule.cancel=true", "application.schedule.daemon=true",
        "tvip.cas.gateway.cas-endpoint=http://cas:1", "tvip.provisioning.manager.provisioning-endpoint=http://prov:2",
        "tvip.tms.manager.rhc-bus-endpoint=http://rhc:3", "application.websocket.pool-size=12",
        "application.mongodb.life-time-days=30"})
class ExecutorSchedulerPropertiesTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void executorAndSchedulerTakeTheirSettings() {
        // Looked up by name as well as type, so no other executor bean in the context can be
        // picked instead.
        ThreadPoolTaskExecutor executor = context.getBean("asyncTaskExecutor", ThreadPoolTaskExecutor.class);
        assertThat(executor.getCorePoolSize()).isEqualTo(3);
        assertThat(executor.getMaxPoolSize()).isEqualTo(7);
        assertThat(executor.getQueueCapacity()).isEqualTo(11);
        // keep-alive is read back in seconds: 9 in, 9 out.
        assertThat(executor.getKeepAliveSeconds()).isEqualTo(9);
        assertThat(executor.getThreadNamePrefix()).isEqualTo("w9-async-");
        assertThat(executor.isDaemon()).isTrue();

        ThreadPoolTaskScheduler scheduler = context.getBean("taskScheduler", ThreadPoolTaskScheduler.class);
        // The scheduled executor exists only once the scheduler is initialized, which the started
        // context has done.
        assertThat(scheduler.getScheduledThreadPoolExecutor().getCorePoolSize()).isEqualTo(4);
        // application.schedule.cancel is expected to turn on removal of cancelled tasks from the
        // queue.
        assertThat(scheduler.getScheduledThreadPoolExecutor().getRemoveOnCancelPolicy()).isTrue();
        assertThat(scheduler.getThreadNamePrefix()).isEqualTo("w9-schedule-");
        assertThat(scheduler.isDaemon()).isTrue();
    }

    @Test
    void casProvisioningAndTmsPropertiesAreBound() {
        assertThat(context.getBean(CasGatewayProperties.class).getCasEndpoint()).isEqualTo("http://cas:1");
        ProvisioningManagerProperties provisioning = context.getBean(ProvisioningManagerProperties.class);
        assertThat(provisioning.getProvisioningEndpoint()).isEqualTo("http://prov:2");
        // Checks the custom toString layout, which starts with the class name and a brace.
        assertThat(provisioning.toString()).startsWith("ProvisioningManagerProperties{");
        assertThat(context.getBean(TmsManagerProperties.class).getRhcBusEndpoint()).isEqualTo("http://rhc:3");
        assertThat(context.getBean(WebSocketProperties.class).getPoolSize()).isEqualTo(12);
        assertThat(context.getBean(MongodbProperties.class).getLifeTimeDays()).isEqualTo(30);
    }
}
