/*
 * Derives RabbitMQ exchange, routing-key and queue names by joining a fixed namespace, an
 * environment token from the active Spring profiles, a channel token and service names with dots.
 * Consumer addresses are built anew on each call and, when dead-lettering is on, also carry a
 * dead-letter exchange, routing key and queue. Publisher addresses are built once per spec and
 * kept in a size-bounded Caffeine cache. Both paths require StatusService to report a non-blank
 * application name, otherwise a RabbitConfigException is thrown.
 */
package com.bralera.tools.autoconfigure.bean.pipeline;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationCore;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionCore;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionSpec;

import org.springframework.core.env.Environment;

/**
 * Builds RabbitMQ names deterministically from subscription/publication specs, environment and microservice name.
 *
 * <p>Naming:
 * <pre>
 * exchange    tvip.&lt;ENV&gt;.x.&lt;data|notify&gt;.&lt;SOURCE_SERVICE&gt;
 * routing-key tvip.&lt;ENV&gt;.&lt;bindingKey&gt;
 * queue       tvip.&lt;ENV&gt;.q.&lt;data|notify&gt;.&lt;THIS_SERVICE&gt;.&lt;bindingKey&gt;
 * DLX         tvip.&lt;ENV&gt;.dlx.&lt;data|notify&gt;.&lt;THIS_SERVICE&gt;
 * DLQ         tvip.&lt;ENV&gt;.dlq.&lt;data|notify&gt;.&lt;THIS_SERVICE&gt;.&lt;bindingKey&gt;
 * </pre>
 * ENV = "default" without active profiles, otherwise the Spring profiles joined by "-".
 */
public class AddressResolver {

    /**
     * Fixed name segments; changing any of them renames every exchange and queue, so producers and
     * consumers must agree on them.
     */
    private static final String NAMESPACE = "tvip";
    private static final String EXCHANGE = "x";
    private static final String QUEUE = "q";
    private static final String EXCHANGE_DLX = "dlx";
    private static final String QUEUE_DLQ = "dlq";

    /**
     * Upper bound on the publish-address cache.
     */
    private static final int MAX_CACHED_ADDRESSES = 10_000;

    private final Environment environment;
    private final StatusService statusService;

    /**
     * Memoized publish addresses, keyed by the publication spec, so the derived
     * names are not rebuilt on every send.
     */
    private final Cache<PublicationSpec, PublicationAddress> publicationAddresses
            = Caffeine.newBuilder()
                      .maximumSize(MAX_CACHED_ADDRESSES)
                      .build();

    public AddressResolver(Environment environment, StatusService statusService) {
        this.environment = environment;
        this.statusService = statusService;
    }

    /** Destination for a consumer, derived from its {@link SubscriptionSpec}. */
    public SubscriptionAddress resolve(SubscriptionSpec subscriptionSpec) {
        SubscriptionCore subscriptionCore = subscriptionSpec.subscriptionCore();
        String[] profiles = environment.getActiveProfiles();
        String applicationName = applicationName();
        String env = env(profiles);
        // The exchange is named after the source service, matching the exchange a producer with
        // that name builds in doResolve, while the queue below carries this service's name.
        // Example: profiles prod and eu, DATA, source billing, this service orders and binding key
        // invoice.created give exchange tvip.prod-eu.x.data.billing, routing key
        // tvip.prod-eu.invoice.created and queue tvip.prod-eu.q.data.orders.invoice.created.
        String exchange = buildExchangeName(env, EXCHANGE, subscriptionCore.channel(), subscriptionCore.sourceService());
        String routingKey = buildRoutingKey(env, subscriptionCore.bindingKey());
        String queue = buildQueueName(env, QUEUE, subscriptionCore.channel(), applicationName, subscriptionCore.bindingKey());

        if (subscriptionCore.deadLetterEnabled()) {
            // Dead-letter names use only this service's name; with the example above they are
            // tvip.prod-eu.dlx.data.orders and, for both the DLQ routing key and the DLQ queue,
            // tvip.prod-eu.dlq.data.orders.invoice.created.
            String dlqExchange = buildExchangeName(env, EXCHANGE_DLX, subscriptionCore.channel(), applicationName);
            String dlqRoutingKey = buildRoutingKeyDlq(env, subscriptionCore.channel(), applicationName, subscriptionCore.bindingKey());
            String dlqQueue = buildQueueName(env, QUEUE_DLQ, subscriptionCore.channel(), applicationName, subscriptionCore.bindingKey());
            return SubscriptionAddress.exchangeWithDlq(exchange, routingKey, queue, dlqExchange, dlqRoutingKey, dlqQueue);
        }

        return SubscriptionAddress.exchange(exchange, routingKey, queue);
    }

    /** Destination a producer publishes to, memoized per publication spec. */
    public PublicationAddress resolve(PublicationSpec publicationSpec) {
        // On a miss Caffeine runs doResolve and stores the result; on a hit the profile lookup and
        // application-name check are skipped, so cached addresses keep the environment seen on
        // first resolution.
        return publicationAddresses.get(publicationSpec, this::doResolve);
    }

    private PublicationAddress doResolve(PublicationSpec publicationSpec) {
        PublicationCore publicationCore = publicationSpec.publicationCore();
        String env = env(environment.getActiveProfiles());
        String exchange = buildExchangeName(env, EXCHANGE, publicationCore.channel(), applicationName());
        String routingKey = buildRoutingKey(env, publicationCore.routingKey());
        return new PublicationAddress(exchange, routingKey);
    }

    /**
     * The current microservice name as reported by the {@link StatusService}; it appears
     * in exchange/queue names. Fails fast when it is missing or blank.
     */
    private String applicationName() {
        String name = statusService.getApplicationName();
        // A name of only whitespace counts as missing.
        if (name == null || name.isBlank()) {
            throw new RabbitConfigException(
                    "application name is missing (build-info artifact not set?); it participates in RabbitMQ exchange/queue names");
        }
        return name;
    }

    private static String buildExchangeName(String env, String entityType, Channel channel, String serviceName) {
        return String.join(".", NAMESPACE, env, entityType, channel.value(), serviceName);
    }

    /**
     * Routing keys leave out the entity type and service, so a publisher and a consumer using the
     * same key produce the same string.
     */
    private static String buildRoutingKey(String env, String bindingKey) {
        return String.join(".", NAMESPACE, env, bindingKey);
    }

    private static String buildQueueName(String env, String entityType, Channel channel, String serviceName, String bindingKey) {
        return String.join(".", NAMESPACE, env, entityType, channel.value(), serviceName, bindingKey);
    }

    private static String buildRoutingKeyDlq(String env, Channel channel, String serviceName, String bindingKey) {
        return String.join(".", NAMESPACE, env, QUEUE_DLQ, channel.value(), serviceName, bindingKey);
    }

    /**
     * No profiles gives default; profiles dev and local, in the order the Environment reports
     * them, give dev-local.
     */
    private static String env(String[] profiles) {
        return profiles.length == 0 ? "default" : String.join("-", profiles);
    }
}
