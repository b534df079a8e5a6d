/*
 * Runs job publishing and subscribing against a live RabbitMQ broker inside a full Spring Boot
 * context. Each test builds its publisher and subscriber from the autowired beans and calls
 * initialize before it subscribes or publishes. Subscriber callbacks push what they receive into
 * blocking queues, and take reads those queues with a timeout, so a lost message fails the test
 * instead of hanging it. The tests cover queue and exchange routing, the dropping of messages
 * signed with a foreign key, the topology declared at startup, shared pool leasing, and sequential
 * and batched reactive handling.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.bralera.jwt.JwtPacker;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.authentication.ServiceAuthentication;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.messaging.AuthenticationAware;
import com.bralera.messaging.CustomQueueException;
import com.bralera.messaging.ServiceInfoAware;
import com.bralera.tools.autoconfigure.TestApplication;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.network.trace.RequestIdGenerator;
import com.bralera.tools.autoconfigure.bean.pipeline.EventSetting;
import com.bralera.tools.autoconfigure.bean.pipeline.ReactiveMode;
import com.bralera.tools.autoconfigure.bean.pipeline.processor.JobProcessor;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.JobPublisher1;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.NoopJobPublisher;
import com.bralera.tools.autoconfigure.config.ReactorRabbitConfig;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.rabbitmq.ConsumeOptions;
import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.QueueSpecification;

/**
 * The legacy job messaging against the local broker. The refresh secret contains "/" (as base64
 * secrets do) and a random part, two profiles are active, and the shared pools hold 3 connections
 * of one client each.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.profiles.active=jobs,eu",
        "application.jwt.refresh-token-secret=base64/Secret+${random.uuid}==",
        "application.rabbitmq.publish-shared-enabled=true",
        "application.rabbitmq.shared-consume-enabled=true",
        "application.rabbitmq.shared-resource-enabled=true",
        "application.rabbitmq.connection-pool-size=3",
        "application.rabbitmq.channels-per-connection=1"})
class JobMessagingTest {

    // Upper bound for every blocking wait here: each poll in take, each Mono block and each
    // awaitility wait. A take of n messages can therefore wait up to n times this long.
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    @Autowired private ConnectionFactory rabbitMQConnectionFactory;
    @Autowired private CustomRabbitMQProperties rabbitProperties;
    @Autowired private JwtSecurityProperties jwtProperties;
    @Autowired private Environment environment;
    @Autowired private ObjectMapper objectMapper;
    @Autowired private RequestIdGenerator requestIdGenerator;
    @Autowired private StatusService statusService;
    @Autowired private JobProcessor jobProcessor;

    // Only text is written to the JSON body, because both other components are JsonIgnore. Through
    // AuthenticationAware and ServiceInfoAware a single message can still carry its own token or
    // target service, and the tests use this to send forged tokens and to route to another
    // service.
    record Job(String text, @JsonIgnore String authentication, @JsonIgnore ServiceInfo serviceInfo)
            implements AuthenticationAware, ServiceInfoAware {
        /**
         * The interface needs a getAuthentication getter in addition to the record accessor.
         * Jackson would serialize that getter as a property, so it needs its own JsonIgnore to
         * keep the token out of the body.
         */
        @JsonIgnore
        @Override
        public String getAuthentication() {
            return authentication;
        }
    }

    // Pairs each payload with the token the subscriber resolved for it, so tests can check who the
    // sender was.
    record Received(Job job, BaseAuthenticationToken authentication) {
    }

    static class Publisher extends JobPublisher1<Job> {
        Publisher(JobMessagingTest t, boolean shared) {
            super(t.rabbitMQConnectionFactory, t.rabbitProperties, t.jwtProperties, t.environment, t.objectMapper,
                    t.requestIdGenerator, t.statusService);
            // Set after super and before initialize. In the shared-pool test, a true value makes
            // initialize lease from the shared pools and makes cleanup give the lease back.
            sharedConnection = shared;
        }
    }

    static class Subscriber extends JobSubscriber1<Job> {
        final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

        Subscriber(JobMessagingTest t, boolean shared) {
            super(t.rabbitProperties, t.rabbitMQConnectionFactory, t.environment, t.jwtProperties, t.objectMapper,
                    t.statusService);
            sharedConnection = shared;
        }

        @Override
        protected void execute(Delivery delivery, Object payload, BaseAuthenticationToken authenticationToken) {
            // The message is recorded before it is acked, so the ack is sent only for a delivery
            // the test can already see.
            received.add(new Received((Job) payload, authenticationToken));
            ackDelivery(delivery);
        }
    }

    // Collects, for each handler call, the texts of the jobs in that call, in delivery order. This
    // lets tests check both the grouping and the order of messages.
    static class ReactiveSubscriber extends JobSubscriberReactive<Job, String> {
        final BlockingQueue<List<String>> handled = new LinkedBlockingQueue<>();
        /**
         * The service this subscription belongs to. Tests pass a random otherService so that only
         * their own publish reaches it.
         */
        final ServiceInfo serviceInfo;
        /**
         * Prefetch count for the consumer: 1 in the sequential test and 3 in the batch test.
         */
        final int qos;

        ReactiveSubscriber(JobMessagingTest t, ServiceInfo serviceInfo, int qos) {
            super(t.rabbitProperties, t.rabbitMQConnectionFactory, t.environment, t.jwtProperties, t.objectMapper,
                    t.statusService);
            this.serviceInfo = serviceInfo;
            this.qos = qos;
        }

        @Override
        protected ServiceInfo serviceInfo() {
            return serviceInfo;
        }

        // With so small a prefetch a delivery left unacked stops everything after it.
        @Override
        protected ConsumeOptions createConsumeOptions() {
            // The batch test passes 3, its batch size, so a whole batch can be in flight before
            // any of it is acked.
            return super.createConsumeOptions().qos(qos);
        }

        @Override
        protected Mono<Void> executeReactive(DeliveryContext deliveryContext) {
            // A single delivery goes through the batch handler as a one-element list. Both modes
            // therefore record in the same shape, which is why the sequential test expects lists
            // such as ["a"].
            return executeReactiveBatch(List.of(deliveryContext));
        }

        @Override
        protected Mono<Void> executeReactiveBatch(List<DeliveryContext> deliveryContexts) {
            // fromRunnable defers the recording until the subscriber subscribes, then completes
            // empty.
            return Mono.fromRunnable(() -> handled.add(deliveryContexts.stream()
                    .map(context -> ((Job) context.payload()).text()).toList()));
        }
    }

    private static Job job(String text) {
        // Carries no token and no target. The first test shows that such a message arrives with
        // the sending service's ServiceAuthentication.
        return new Job(text, null, null);
    }

    private String foreignToken() {
        // A ServiceAuthentication for this same service, but compacted with a secret other than
        // the configured one. The tests expect any message carrying it to be dropped and never
        // handed to execute.
        ServiceAuthentication intruder = new ServiceAuthentication(List.of(), statusService.getServiceInfo(), "intruder", null);
        return JwtPacker.compactCompressed(intruder, new Date(), "another-access-secret");
    }

    private static ServiceInfo otherService() {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setType("gateway");
        // The random code gives each test its own target, so leftover queues or bindings from
        // another test cannot receive its messages.
        serviceInfo.setCode("other-" + UUID.randomUUID());
        return serviceInfo;
    }

    private static <T> List<T> take(BlockingQueue<T> queue, int count) throws InterruptedException {
        List<T> taken = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            T next = queue.poll(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
            // A null after the timeout fails with "message i of n", which tells how far delivery
            // got before it stopped.
            assertThat(next).as("message %d of %d", i + 1, count).isNotNull();
            taken.add(next);
        }
        return taken;
    }

    @Test
    void queueModeDeliversPayloadAndSenderAuthenticationButNotForgedTokens() throws Exception {
        Publisher publisher = new Publisher(this, false);
        Subscriber subscriber = new Subscriber(this, false);
        try {
            publisher.initialize();
            subscriber.initialize();
            // Subscribes to the queue named "data" before publishing, so the messages have a
            // consumer waiting.
            assertThat(subscriber.subscribe1(true, "data", Job.class)).isTrue();

            // The forged message comes first on the queue, so it would be executed first.
            Job forged = new Job("forged", foreignToken(), null);
            // block returns the publisher's boolean result, and TIMEOUT bounds the wait for it.
            assertThat(publisher.data1(Flux.just(forged, job("real")), statusService.getServiceInfo()).block(TIMEOUT)).isTrue();

            Received received = take(subscriber.received, 1).get(0);
            assertThat(received.job().text()).isEqualTo("real");
            assertThat(received.authentication()).isInstanceOf(ServiceAuthentication.class);
            assertThat(((ServiceAuthentication) received.authentication()).getPayload().getUuid())
                    .isEqualTo(statusService.getServiceInfo().getUuid());
            // A one-second window with nothing more in the queue shows the forged message was
            // dropped, not just delivered late.
            assertThat(subscriber.received.poll(1, TimeUnit.SECONDS)).isNull();
        } finally {
            // Cleanup runs in finally, so a failed assertion still releases the connections and
            // consumers.
            publisher.cleanup();
            subscriber.cleanup();
        }
    }

    @Test
    void exchangeModeRoutesByBindingKeyAndByThePayloadsServiceInfo() throws Exception {
        Publisher publisher = new Publisher(this, false);
        Subscriber subscriber = new Subscriber(this, false);
        ServiceInfo other = otherService();
        try {
            publisher.initialize();
            subscriber.initialize();
            // Both subscriptions use the same exchange and binding key but belong to different
            // services. Any split of the two messages must therefore come from each payload's
            // ServiceInfo.
            assertThat(subscriber.subscribe1(true, statusService.getServiceInfo(), "notify", "custom", "jobs/key", Job.class)).isTrue();
            assertThat(subscriber.subscribe1(true, other, "notify", "custom", "jobs/key", Job.class)).isTrue();
            // Each subscription tracks its declaration and, once bound, its consumer.
            await().atMost(TIMEOUT).until(() -> subscriber.disposables().size() == 4);

            // "own" has no ServiceInfo and should reach this service's subscription. "other" names
            // the other service.
            Flux<Job> jobs = Flux.just(job("own"), new Job("other", null, other));
            assertThat(publisher.notify1(jobs, "custom", "jobs/key", "").block(TIMEOUT)).isTrue();

            // The two messages come through different consumers, so their order is not fixed.
            assertThat(take(subscriber.received, 2)).extracting(received -> received.job().text())
                    .containsExactlyInAnyOrder("own", "other");
            // A third message would mean one job reached both subscriptions.
            assertThat(subscriber.received.poll(1, TimeUnit.SECONDS)).isNull();
        } finally {
            publisher.cleanup();
            subscriber.cleanup();
        }
    }

    @Test
    void jobProcessorDeclaresItsStartupTopology() throws Exception {
        assertThat(jobProcessor.getJobPublisher()).isInstanceOf(NoopJobPublisher.class);
        assertThat(jobProcessor.getJobSubscriber()).isInstanceOf(NoopJobSubscriber.class);
        // The expected names join the refresh secret (with its slash and random part), "v9", the
        // name and the target with dots. Each name is then passed through the processor's own
        // stringify, so the check is that the objects exist, not how the names are encoded.
        String secret = jwtProperties.getRefreshTokenSecret();
        String code = statusService.getServiceInfo().getCode();
        List<String> exchanges = new ArrayList<>();
        for (String name : List.of(jobProcessor.getDataName(), jobProcessor.getNotifyName())) {
            // Four targets per name, and an empty target leaves a trailing dot. That makes 2 × 4 =
            // 8 exchanges to check.
            for (String target : List.of("gateway", "manager", "gateway." + code, "")) {
                exchanges.add(jobProcessor.stringify(ExchangeSpecification.exchange(String.join(".", secret, "v9", name, target))).getName());
            }
        }
        // One queue per name, specific to this service code: two in all.
        List<String> queues = List.of(jobProcessor.getDataQueueName(), jobProcessor.getNotifyQueueName()).stream()
                .map(name -> jobProcessor.stringify(QueueSpecification.queue(String.join(".", secret, "v9", name, code))).getName())
                .toList();
        // This connection is separate from the shared pools, so the check leases nothing.
        // try-with-resources closes it.
        try (Connection connection = rabbitMQConnectionFactory.newConnection("topology-check-")) {
            // A passive declare of a missing object closes the channel, so each try opens its own.
            await().atMost(TIMEOUT).ignoreExceptions().untilAsserted(() -> {
                try (Channel channel = connection.createChannel()) {
                    // A passive declare throws if the object is missing. Awaitility retries until
                    // all 8 exchanges and 2 queues exist, or until TIMEOUT runs out.
                    for (String exchange : exchanges) channel.exchangeDeclarePassive(exchange);
                    for (String queue : queues) channel.queueDeclarePassive(queue);
                }
            });
        }
    }

    @Test
    void sharedPoolsLeaseReleaseAndWrapAndCarryJobs() throws Exception {
        List<String> leased = new ArrayList<>();
        // With a pool size of 3, the leases are handed out in index order, 0 to 2.
        for (int i = 0; i < 3; i++) leased.add(ReactorRabbitConfig.getSharedPublishConnection().getT1());
        assertThat(leased).containsExactly("shared-publish-0", "shared-publish-1", "shared-publish-2");
        // A fourth lease while all three are held throws instead of blocking.
        assertThatThrownBy(ReactorRabbitConfig::getSharedPublishConnection)
                .isInstanceOf(CustomQueueException.class).hasMessageContaining("No free connections");
        // Connections are released by name. A freed slot is the next one leased.
        ReactorRabbitConfig.closeConnection("shared-publish-1");
        assertThat(ReactorRabbitConfig.getSharedPublishConnection().getT1()).isEqualTo("shared-publish-1");
        // Entry 0 lies behind the cursor: the scan wraps to reach it.
        ReactorRabbitConfig.closeConnection("shared-publish-0");
        assertThat(ReactorRabbitConfig.getSharedPublishConnection().getT1()).isEqualTo("shared-publish-0");
        // After the re-leases above, all three are held again, and these names release them.
        leased.forEach(ReactorRabbitConfig::closeConnection);

        // A publisher and a subscriber on shared connections lease on initialize and give back on cleanup.
        Publisher publisher = new Publisher(this, true);
        Subscriber subscriber = new Subscriber(this, true);
        publisher.initialize();
        subscriber.initialize();
        assertThat(subscriber.subscribe1(true, "notify", Job.class)).isTrue();
        assertThat(publisher.notify1(Flux.just(job("shared")), statusService.getServiceInfo()).block(TIMEOUT)).isTrue();
        assertThat(take(subscriber.received, 1).get(0).job().text()).isEqualTo("shared");
        publisher.cleanup();
        subscriber.cleanup();
        // If the publisher or subscriber had kept a lease after cleanup, the third lease from that
        // pool would throw here. The result of each call is ignored because succeeding without an
        // exception is the check.
        for (int i = 0; i < 3; i++) {
            leased.set(i, ReactorRabbitConfig.getSharedPublishConnection().getT1());
            ReactorRabbitConfig.getSharedConsumeConnection();
            ReactorRabbitConfig.getSharedResourceManagementConnection();
        }
        // Releases every slot of all three pools, so the pools start full for other tests.
        for (int i = 0; i < 3; i++) {
            for (String prefix : List.of("shared-publish-", "shared-consume-", "shared-resource-")) {
                ReactorRabbitConfig.closeConnection(prefix + i);
            }
        }
    }

    @Test
    void reactiveSubscriberAcksAfterEachHandlerInSequenceAndDropsForgedTokens() throws Exception {
        ServiceInfo target = otherService();
        Publisher publisher = new Publisher(this, false);
        // With a prefetch of 1, each delivery must be acked before the next one arrives.
        ReactiveSubscriber subscriber = new ReactiveSubscriber(this, target, 1);
        try {
            publisher.initialize();
            subscriber.initialize();
            EventSetting setting = EventSetting.createSetting(1, true);
            setting.setReactiveMode(ReactiveMode.SEQUENTIAL);
            subscriber.subscribeReactive(setting, Job.class, String.class);

            // The forged job is first in line. With a prefetch of 1, if it were left unacked, a, b
            // and c would never arrive.
            Flux<Job> jobs = Flux.just(new Job("forged", foreignToken(), null), job("a"), job("b"), job("c"));
            assertThat(publisher.notify1(jobs, target).block(TIMEOUT)).isTrue();

            // Exactly three one-element lists in publish order: the forged job never reached the
            // handler, and each delivery was handled on its own, in sequence.
            assertThat(take(subscriber.handled, 3)).containsExactly(List.of("a"), List.of("b"), List.of("c"));
        } finally {
            publisher.cleanup();
            subscriber.cleanup();
        }
    }

    @Test
    void reactiveSubscriberHandlesAndAcksWholeBatches() throws Exception {
        ServiceInfo target = otherService();
        Publisher publisher = new Publisher(this, false);
        ReactiveSubscriber subscriber = new ReactiveSubscriber(this, target, 3);
        try {
            publisher.initialize();
            subscriber.initialize();
            EventSetting setting = EventSetting.createBatchSetting(1, 3, 10, true);
            setting.setReactiveMode(ReactiveMode.BATCH_SEQUENTIAL);
            subscriber.subscribeReactive(setting, Job.class, String.class);

            Flux<Job> jobs = Flux.just(job("a"), job("b"), job("c"), job("d"), job("e"), job("f"));
            assertThat(publisher.notify1(jobs, target).block(TIMEOUT)).isTrue();

            // Six jobs in batches of three give exactly two handler calls, each holding a full
            // batch in publish order.
            assertThat(take(subscriber.handled, 2)).containsExactly(List.of("a", "b", "c"), List.of("d", "e", "f"));
        } finally {
            publisher.cleanup();
            subscriber.cleanup();
        }
    }
}
