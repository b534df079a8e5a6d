package com.bralera.tools.autoconfigure.pipeline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.bralera.tools.autoconfigure.TestApplication;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.pipeline.AddressResolver;
import com.bralera.tools.autoconfigure.bean.pipeline.Channel;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitEmitException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitPublishException;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineEndpoint;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineRuntimeMonitor;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineState;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.RabbitPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationCore;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublisherSettings;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper.BufferedPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper.BufferedPublisherTemplate;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.RabbitSubscribeLifecycleContainer;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.DeliveryContext;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionCore;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionSpec;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.wrapper.BatchRabbitSubscribe;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.wrapper.ImmediateRabbitSubscribe;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * The RabbitMQ engine on the local broker, in a context built by the auto-configuration. The build artifact (the
 * application name in every exchange, queue and engine connection name) is unique per run.
 */
@SpringBootTest(classes = {TestApplication.class, RabbitEngineTest.Beans.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "application.rabbitmq.engine-enabled=true")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RabbitEngineTest {

    // Only the first eight characters of the UUID are kept, which are the hex digits before its
    // first dash; the value also prefixes the connection names that closeConnections looks for.
    static final String APP = "engine-test-" + UUID.randomUUID().toString().substring(0, 8);
    // One upper bound for every block and await, including the reconnection awaited in test 5.
    static final Duration WAIT = Duration.ofSeconds(60);

    // The payload type; on the wire it is JSON such as {"text":"hello"}, as the raw publishes in
    // test 1 show.
    record Greeting(String text) {
    }

    @TestConfiguration
    static class Beans {
        @Bean
        BuildProperties testBuildProperties() {
            Properties properties = new Properties();
            properties.setProperty("artifact", APP);
            properties.setProperty("version", "1.0.0-test");
            return new BuildProperties(properties);
        }

        @Bean
        Immediate immediate() {
            return new Immediate();
        }

        @Bean
        Batch batch() {
            return new Batch();
        }
    }

    // Source service APP means the subscription listens to this application's own publications;
    // the binding key picks which routing key it takes.
    static SubscriptionSpec subscription(String bindingKey) {
        return SubscriptionSpec.builder().subscriptionCore(SubscriptionCore.builder().channel(Channel.DATA)
                .sourceService(APP).bindingKey(bindingKey).payloadTypes(Greeting.class).build()).build();
    }

    static PublicationSpec publication(String routingKey, PublisherSettings settings) {
        return PublicationSpec.builder().publisherSettings(settings)
                .publicationCore(PublicationCore.builder().channel(Channel.DATA).routingKey(routingKey).build()).build();
    }

    // Receives one delivery at a time on engine threads, hence the concurrent queue that the test
    // thread reads.
    static class Immediate extends ImmediateRabbitSubscribe {
        final Queue<String> received = new ConcurrentLinkedQueue<>();

        @Override
        protected SubscriptionSpec subscriptionSpec() {
            return subscription("greet");
        }

        @Override
        protected Mono<Void> handle(DeliveryContext deliveryContext) {
            String text = deliveryContext.payload(Greeting.class).text();
            // A text of fail turns into a handler error, which test 1 expects to end as a nack in
            // the dead-letter queue.
            if (text.equals("fail")) {
                return Mono.error(new IllegalStateException("handler failed"));
            }
            received.add(text);
            return Mono.empty();
        }
    }

    // Collects deliveries into lists of up to three and hands each list over once it is full or 5
    // seconds have passed.
    static class Batch extends BatchRabbitSubscribe {
        final Queue<List<String>> batches = new ConcurrentLinkedQueue<>();

        @Override
        protected SubscriptionSpec subscriptionSpec() {
            return subscription("batch");
        }

        @Override
        protected int batchSize() {
            return 3;
        }

        @Override
        protected Duration batchFlushTimeout() {
            return Duration.ofSeconds(5);
        }

        @Override
        protected Mono<Void> handleBatch(List<DeliveryContext> deliveryContexts) {
            batches.add(deliveryContexts.stream().map(context -> context.payload(Greeting.class).text()).toList());
            return Mono.empty();
        }
    }

    // Both specs use routing key greet and so reach Immediate; they differ only in publisher
    // settings, confirmed for RabbitPublisher and at-least-once for BufferedPublisher.
    static final PublicationSpec GREET = publication("greet", PublisherSettings.confirmed());
    static final PublicationSpec GREET_BUFFERED = publication("greet", PublisherSettings.atLeastOnce());

    @Autowired
    RabbitPublisher publisher;
    @Autowired
    BufferedPublisher bufferedPublisher;
    @Autowired
    AddressResolver addressResolver;
    @Autowired
    PipelineRuntimeMonitor monitor;
    @Autowired
    HealthEndpoint healthEndpoint;
    @Autowired
    MeterRegistry meterRegistry;
    @Autowired
    StatusService statusService;
    @Autowired
    Immediate immediate;
    @Autowired
    Batch batch;

    @Test
    @Order(1)
    void confirmedPublishReachesSubscriberAndRejectedDeliveriesAreDeadLettered() throws Exception {
        publisher.sendOneConfirmed(GREET, new Greeting("hello")).block(WAIT);
        // Delivery to the handler is not assumed to have happened when the send completes, hence
        // the await.
        await().atMost(WAIT).until(() -> immediate.received.contains("hello"));

        // The resolved address gives the exchange, routing key and queue names the engine actually
        // uses.
        SubscriptionAddress address = addressResolver.resolve(immediate.getSubscriptionSpec());
        publisher.sendOneConfirmed(GREET, new Greeting("fail")).block(WAIT);
        // A separate raw client connection publishes straight to the subscription's exchange,
        // bypassing RabbitPublisher, so it can send messages the publisher would never produce.
        try (Connection connection = connectionFactory().newConnection(APP + "-test")) {
            com.rabbitmq.client.Channel channel = connection.createChannel();
            byte[] body = "{\"text\":\"intruder\"}".getBytes();
            // An Authorization header that is not a valid token.
            channel.basicPublish(address.exchangeAddress(), address.routingKey(), new AMQP.BasicProperties.Builder()
                    .type("Greeting").headers(Map.of("Authorization", "not-a-token")).build(), body);
            // No Authorization header at all.
            channel.basicPublish(address.exchangeAddress(), address.routingKey(),
                    new AMQP.BasicProperties.Builder().type("Greeting").build(), body);
            // A valid service token, but no type and a body that is not JSON.
            channel.basicPublish(address.exchangeAddress(), address.routingKey(), new AMQP.BasicProperties.Builder()
                    .headers(Map.of("Authorization", statusService.getServiceJwToken())).build(), "{no json".getBytes());
            // Four rejects in total, the handler failure plus the three raw messages; messageCount
            // counts the messages ready in the dead-letter queue.
            await().atMost(WAIT).until(() -> channel.messageCount(address.queueNameDlq()) == 4);
        }
        assertThat(immediate.received).containsExactly("hello");
        // The settlement counters agree: one ack for hello and four nacks.
        assertThat(settlements("ack", address)).isEqualTo(1);
        assertThat(settlements("nack", address)).isEqualTo(4);
    }

    @Test
    @Order(2)
    void batchSubscriberGetsOneBatch() {
        // Three messages match the batch size of 3, so they are expected as a single batch in
        // publish order.
        publisher.sendConfirmed(publication("batch", PublisherSettings.confirmed()),
                Flux.just(new Greeting("a"), new Greeting("b"), new Greeting("c"))).blockLast(WAIT);
        await().atMost(WAIT).until(() -> !batch.batches.isEmpty());
        assertThat(batch.batches).containsExactly(List.of("a", "b", "c"));
    }

    @Test
    @Order(3)
    void unroutablePublishFails() {
        // No subscription binds routing key nowhere, so the publish cannot be routed.
        PublicationSpec nowhere = publication("nowhere", PublisherSettings.confirmed());
        assertThatThrownBy(() -> publisher.sendOneConfirmed(nowhere, new Greeting("lost")).block(WAIT))
                .isInstanceOf(RabbitPublishException.class).hasMessageContaining("unroutable");
        // The counter is tagged with the resolved routing key, so the test resolves it rather than
        // using the spec's key.
        PublicationAddress address = addressResolver.resolve(nowhere);
        assertThat(meterRegistry.get("tvip.rabbit.publisher.confirm.failures.total").tag("result", "returned")
                .tag("routing_key", address.routingKey()).counter().count()).isEqualTo(1);
    }

    @Test
    @Order(4)
    void bufferedEmitIsDeliveredAndTheHealthIsUp() {
        bufferedPublisher.emit(GREET_BUFFERED, new Greeting("buffered")).block(WAIT);
        await().atMost(WAIT).until(() -> immediate.received.contains("buffered"));

        PublicationAddress address = addressResolver.resolve(GREET_BUFFERED);
        // Identifies the buffered publisher's endpoint by exchange and routing key, so its
        // snapshot can be found among everything the monitor reports.
        PipelineEndpoint endpoint = PipelineEndpoint.publisher(address.exchange(), address.routingKey());
        assertThat(monitor.snapshots()).anySatisfy(snapshot -> {
            assertThat(snapshot.key()).isEqualTo(endpoint.key());
            assertThat(snapshot.state()).isEqualTo(PipelineState.RUNNING);
        });
        // healthForPath returns a HealthComponent; the pipeline contributor is a single Health,
        // hence the cast.
        Health health = (Health) healthEndpoint.healthForPath("pipeline");
        assertThat(health.getStatus()).isEqualTo(Status.UP);
        assertThat(health.getDetails()).containsEntry("deadCount", 0);
    }

    @Test
    @Order(5)
    void subscribingAndBufferedPublishingGoOnAfterTheBrokerClosesTheConnections() throws Exception {
        // Exactly two matches are expected: the engine's receiver and sender connections for this
        // run.
        assertThat(closeConnections(APP + "-receiver", APP + "-sender")).isEqualTo(2);
        // Buffered emits are expected to survive the closed sender connection and still be
        // delivered once subscribing resumes.
        bufferedPublisher.emit(GREET_BUFFERED, new Greeting("buffered-after")).block(WAIT);
        await().atMost(WAIT).until(() -> immediate.received.contains("buffered-after"));
        // Confirmed sends are retried every two seconds with errors swallowed, so a send that
        // fails mid-reconnect does not fail the test, until one lands after the engine has
        // reconnected.
        await().atMost(WAIT).pollInterval(Duration.ofSeconds(2)).until(() -> {
            publisher.sendOneConfirmed(GREET, new Greeting("after")).onErrorComplete().block(WAIT);
            return immediate.received.contains("after");
        });
    }

    @Test
    @Order(6)
    void stopFlushesTheBufferAndRejectsLaterEmits() {
        List<String> tail = IntStream.range(0, 200).mapToObj(i -> "tail-" + i).toList();
        // concatMap emits the 200 messages one after another, each emit completing before the next
        // starts.
        Flux.fromIterable(tail).concatMap(text -> bufferedPublisher.emit(GREET_BUFFERED, new Greeting(text))).blockLast(WAIT);
        ((BufferedPublisherTemplate) bufferedPublisher).stop();
        // stop is expected to flush every buffered message, so all 200 still arrive after it.
        await().atMost(WAIT).until(() -> immediate.received.containsAll(tail));
        // Once stopped, the publisher refuses new emits, which is why this test runs last.
        assertThatThrownBy(() -> bufferedPublisher.emit(GREET_BUFFERED, new Greeting("late")).block(WAIT))
                .isInstanceOf(RabbitEmitException.class);
    }

    @AfterAll
    static void removeTopology(@Autowired RabbitSubscribeLifecycleContainer container,
                               @Autowired AddressResolver addressResolver) throws Exception {
        // Consumers are stopped before the queues they read are deleted.
        container.stop();
        try (Connection connection = connectionFactory().newConnection(APP + "-cleanup")) {
            com.rabbitmq.client.Channel channel = connection.createChannel();
            // Each subscription resolves to its own queue, dead-letter queue, exchange and
            // dead-letter exchange, and all four are removed.
            for (SubscriptionSpec spec : List.of(subscription("greet"), subscription("batch"))) {
                SubscriptionAddress address = addressResolver.resolve(spec);
                channel.queueDelete(address.queueName());
                channel.queueDelete(address.queueNameDlq());
                channel.exchangeDelete(address.exchangeAddress());
                channel.exchangeDelete(address.exchangeAddressDlq());
            }
        }
    }

    private double settlements(String result, SubscriptionAddress address) {
        // Reads the subscriber settlement counter for one result and one queue; Micrometer's get
        // throws if no such counter was registered.
        return meterRegistry.get("tvip.rabbit.subscriber.settlement.total").tag("result", result)
                .tag("queue", address.queueName()).counter().count();
    }

    private static ConnectionFactory connectionFactory() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        return factory;
    }

    /** Has the broker close this run's engine connections, found by their client-provided names. */
    private static int closeConnections(String... names) throws Exception {
        // Lists each connection's process id and client properties, one connection per line; -q
        // keeps headers out of the output.
        Process list = new ProcessBuilder("rabbitmqctl", "-q", "list_connections", "pid", "client_properties").start();
        // Keeps the lines whose client properties contain one of the names in quotes, so only
        // exact connection names match. From each it takes the process id, everything up to and
        // including the first '>', which is the form close_connection accepts.
        List<String> pids = new String(list.getInputStream().readAllBytes()).lines()
                .filter(line -> List.of(names).stream().anyMatch(name -> line.contains("\"" + name + "\"")))
                .map(line -> line.substring(0, line.indexOf('>') + 1)).toList();
        for (String pid : pids) {
            // waitFor makes each close finish before the count is returned and the test goes on.
            new ProcessBuilder("rabbitmqctl", "-q", "close_connection", pid, "test closes it").inheritIO().start().waitFor();
        }
        return pids.size();
    }
}
