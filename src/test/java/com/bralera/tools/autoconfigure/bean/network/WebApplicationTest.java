package com.bralera.tools.autoconfigure.bean.network;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.bralera.api.actuator.v1.dto.BuildDto;
import com.bralera.api.actuator.v1.dto.HealthDto;
import com.bralera.api.actuator.v1.dto.ServiceHealthStatus;
import com.bralera.api.actuator.v1.enums.HealthStatus;
import com.bralera.jwt.authentication.ServiceAuthentication;
import com.bralera.tools.autoconfigure.TestApplication;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.common.spa.SinglePageResourceResourceResolver;
import com.bralera.tools.autoconfigure.bean.network.api.AbstractRequestHandler;
import com.bralera.tools.autoconfigure.bean.network.api.IncomingApiRequest;
import com.bralera.tools.autoconfigure.bean.network.api.IncomingRequestAdapter;
import com.bralera.tools.autoconfigure.bean.network.request.ApiGetRequestBuilder;
import com.bralera.tools.autoconfigure.bean.network.request.ApiRequest;
import com.bralera.tools.autoconfigure.bean.network.request.ApiRequestBuilder;
import com.bralera.tools.autoconfigure.bean.network.trace.RequestIdGenerator;
import com.bralera.tools.autoconfigure.bean.network.trace.TracingLogger;
import com.bralera.tools.autoconfigure.bean.security.CustomGatewayJwtSecurityContextRepository;
import com.bralera.tools.autoconfigure.bean.security.ManagerJwtSecurityContextRepository;
import com.bralera.tools.autoconfigure.bean.system.health.HealthService;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.NetworkConfigurationProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authorization.AuthenticatedReactiveAuthorizationManager;
import org.springframework.security.web.server.MatcherSecurityWebFilterChain;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.WebFilterChainProxy;
import org.springframework.security.web.server.authorization.AuthorizationWebFilter;
import org.springframework.security.web.server.authorization.ExceptionTranslationWebFilter;
import org.springframework.security.web.server.context.ReactorContextWebFilter;
import org.springframework.security.web.server.context.SecurityContextServerWebExchangeWebFilter;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.config.ResourceHandlerRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * Issue 5 (and HealthService of issue 4): a WebFlux application with the library, a security
 * chain per repository as a caller builds it, the proxy filter, a peer for the remote service,
 * CORS and a single-page app. The client is 127.0.0.1 (a trusted proxy) or ::1 (untrusted).
 */
@SpringBootTest(classes = {TestApplication.class, WebApplicationTest.Web.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "application.network.trusted-proxies=127.0.0.1",
        "application.network.access-networks.enabled=true",
        "application.network.access-networks.restriction-type=allowed",
        "application.network.access-networks.networks=10.0.0.0/8",
        "management.endpoints.web.exposure.include=health,info"})
@ExtendWith(OutputCaptureExtension.class)
class WebApplicationTest {

    // The random port the server bound to, used by client and by the remote-service calls.
    @LocalServerPort
    private int port;
    @Autowired
    private StatusService statusService;
    @Autowired
    private CustomGatewayJwtSecurityContextRepository gatewayRepository;
    @Autowired
    private HealthService healthService;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private TracingLogger tracingLogger;

    // Dialling a given loopback host fixes the address the server sees; an IPv6 literal must be
    // passed in brackets, as [::1].
    private WebTestClient client(String host) {
        return WebTestClient.bindToServer().baseUrl("http://" + host + ":" + port).build();
    }

    // A null token skips the Authorization header entirely, so a request can lack credentials
    // while still claiming a client address.
    private Consumer<HttpHeaders> caller(String token, String realIp) {
        return headers -> {
            if (token != null) headers.setBearerAuth(token);
            headers.set("X-Real-IP", realIp);
        };
    }

    @Test
    void serviceTokenGetsThroughAndTheHandlerSeesTheDetails(CapturedOutput output) {
        // Matches the Host header the client sends, which the authentication details report back
        // as host.
        String host = "127.0.0.1:" + port;
        client("127.0.0.1").get().uri("/gateway/items/7")
                .headers(caller(statusService.getServiceJwToken(), "10.1.2.3"))
                .headers(headers -> {
                    headers.set("X-Request-ID", "req-7");
                    headers.set("X-Realm", "GATEWAY_CAS");
                    headers.set("X-Forwarded-Proto", "http");
                    headers.set("profile-uid", "profile-1");
                })
                .exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.id").isEqualTo(7)
                .jsonPath("$.service.name").isEqualTo("tvip-test")
                .jsonPath("$.requestId").isEqualTo("req-7")
                .jsonPath("$.details.requestId").isEqualTo("req-7")
                .jsonPath("$.details.remoteAddress").isEqualTo("10.1.2.3")
                .jsonPath("$.details.realm").isEqualTo("GATEWAY_CAS")
                .jsonPath("$.details.schema").isEqualTo("http")
                .jsonPath("$.details.profileUid").isEqualTo("profile-1")
                .jsonPath("$.details.host").isEqualTo(host);
        // The tracing line names the request id, the resolved client address, the host and the
        // path.
        assertThat(output.getOut()).contains("Income request req-7 from 10.1.2.3 to " + host + " /gateway/items/7");

        // Each id fails the handler's validation, being non-numeric, fractional or too large to
        // parse, so the token is accepted and the 400 comes from the handler itself.
        for (String id : List.of("abc", "1.5", "99999999999999999999")) {
            client("127.0.0.1").get().uri("/gateway/items/" + id).headers(caller(statusService.getServiceJwToken(), "10.1.2.3"))
                    .exchange().expectStatus().isBadRequest();
        }
    }

    @Test
    void gatewayRefusesBadTokensAndClientsOutsideTheAccessNetworks() {
        String token = statusService.getServiceJwToken();
        for (Consumer<HttpHeaders> refused : List.of(caller(null, "10.1.2.3"), caller("not-a-jwt", "10.1.2.3"),
                caller(token, "192.168.1.1"))) {
            client("127.0.0.1").get().uri("/gateway/items/1").headers(refused).exchange().expectStatus().isUnauthorized();
        }

        // Calling the repository directly shows it yields no security context for an actuator path
        // even with a valid token.
        MockServerHttpRequest actuator = MockServerHttpRequest.get("/actuator/health").header("Authorization", "Bearer " + token).build();
        assertThat(gatewayRepository.load(MockServerWebExchange.from(actuator)).block()).isNull();

        // A standalone properties object with the restriction flipped to blocked, so the same
        // range is now refused and every other address passes.
        NetworkConfigurationProperties blocked = new NetworkConfigurationProperties();
        blocked.getAccessNetworks().setEnabled(true);
        blocked.getAccessNetworks().setRestrictionType("blocked");
        blocked.getAccessNetworks().setNetworks(List.of("10.0.0.0/8"));
        IpAddressAccessResolver blockedResolver = new IpAddressAccessResolver(blocked);
        assertThat(blockedResolver.isAccessGranted("10.1.2.3")).isFalse();
        assertThat(blockedResolver.isAccessGranted("192.168.1.1")).isTrue();
    }

    @Test
    void managerReadsTokensOnlyFromTrustedProxies() {
        String token = statusService.getServiceJwToken();
        // From the trusted proxy the manager repository accepts the token and takes the client
        // address from X-Real-IP.
        client("127.0.0.1").get().uri("/manager/items/1").headers(caller(token, "10.9.9.9"))
                .exchange().expectStatus().isOk().expectBody().jsonPath("$.details.remoteAddress").isEqualTo("10.9.9.9");
        // From ::1, which is not a trusted proxy, the same request is unauthorized.
        client("[::1]").get().uri("/manager/items/1").headers(caller(token, "10.9.9.9"))
                .exchange().expectStatus().isUnauthorized();
    }

    @Test
    void gatewayProxyFilterAddsTheClientAddressAndScheme() {
        // No X-Real-IP is sent, so what the echo shows was added by the gateway proxy filter from
        // the connection itself.
        client("127.0.0.1").get().uri("/peer/echo").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$['x-real-ip']").isEqualTo("127.0.0.1")
                .jsonPath("$['x-forwarded-proto']").isEqualTo("http");
        // The IPv6 loopback comes back in Java's full textual form, 0:0:0:0:0:0:0:1, not ::1.
        client("[::1]").get().uri("/peer/echo").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$['x-real-ip']").isEqualTo("0:0:0:0:0:0:0:1")
                .jsonPath("$['x-forwarded-proto']").isEqualTo("http");
    }

    @Test
    void remoteServiceSendsTheHeadersReadsJsonAndRaisesErrorStatuses(CapturedOutput output) {
        // A new instance with no Spring wiring; the mapper and tracing logger are passed on each
        // call instead.
        PeerService peer = new PeerService();
        String base = "http://127.0.0.1:" + port;
        // Every builder field set here is sent to the peer as a header, checked against the echo
        // below.
        JsonNode echo = peer.get(new ApiGetRequestBuilder<JsonNode>().withUri(URI.create(base + "/peer/echo"))
                .withAuthToken("token-1").withExtraAuthToken("extra-1").withRemoteAddress("10.0.0.5")
                .withSchema("https").withProfileUid("profile-1").withLanguage("ru").withRequestId("out-1")
                .withUserAgent("agent/1").withDeviceOperationSystem("android").withClazz(JsonNode.class).build(),
                objectMapper, tracingLogger).block();
        // Maps each builder value to its header name: the auth token gains a Bearer prefix, the
        // extra token goes in x-auth, and an unset realm is sent as UNDEFINED.
        assertThat(Map.of("authorization", "Bearer token-1", "x-auth", "extra-1", "x-real-ip", "10.0.0.5",
                "x-forwarded-proto", "https", "profile-uid", "profile-1", "accept-language", "ru",
                "x-request-id", "out-1", "user-agent", "agent/1", "device-os", "android", "x-realm", "UNDEFINED"))
                .allSatisfy((name, value) -> assertThat(echo.path(name).asText()).as(name).isEqualTo(value));
        // Outgoing calls are logged with their request id and path.
        assertThat(output.getOut()).contains("Outcome request out-1 to /peer/echo");

        ApiRequest<Map<String, String>, JsonNode> post = new ApiRequestBuilder<Map<String, String>, JsonNode>()
                .withUri(URI.create(base + "/peer/echo")).withBody(Map.of("name", "box")).withRequestId("out-2")
                .withClazz(JsonNode.class).build();
        // The body map is sent as JSON and the echo returns it verbatim as a string under body.
        assertThat(peer.post(post, objectMapper, tracingLogger).block().path("body").asText()).isEqualTo("{\"name\":\"box\"}");

        ApiRequest<Map<String, String>, JsonNode> failing = new ApiRequestBuilder<Map<String, String>, JsonNode>()
                .withUri(URI.create(base + "/peer/fail")).withBody(Map.of()).withRequestId("out-3")
                .withClazz(JsonNode.class).build();
        // A 400 reply becomes a WebClientResponseException whose status text is the message field
        // of the error body, here bad input.
        assertThatThrownBy(() -> peer.post(failing, objectMapper, tracingLogger).block())
                .isInstanceOfSatisfying(WebClientResponseException.class, e -> {
                    assertThat(e.getStatusCode().value()).isEqualTo(400);
                    assertThat(e.getStatusText()).isEqualTo("bad input");
                });
    }

    @Test
    void peerHealthAndVersionComeFromItsActuator() {
        PeerService peer = new PeerService();
        String base = "http://127.0.0.1:" + port;
        // withBaseUrl instead of withUri leaves the actuator path to the service, which works
        // because health and info are exposed for this test.
        HealthDto health = peer.health(new ApiGetRequestBuilder<HealthDto>().withBaseUrl(base).withRequestId("h-1")
                .withClazz(HealthDto.class).build(), objectMapper, tracingLogger).block();
        BuildDto build = peer.info(new ApiGetRequestBuilder<BuildDto>().withBaseUrl(base).withRequestId("i-1")
                .withClazz(BuildDto.class).build(), objectMapper, tracingLogger).block();

        // The entry is stored under the name peer and read back by that name.
        healthService.updateServiceHealthStatus(healthService.createServiceHealthStatus("peer", health, build));
        ServiceHealthStatus status = healthService.fetchServiceHealthStatus("peer");
        assertThat(status.isHealth()).isTrue();
        // The version comes from the peer's build info, the same build that runs this test.
        assertThat(status.getVersion()).isEqualTo("1.0.0-test");

        // Flipping the fetched status to DOWN is enough to make a newly created entry unhealthy.
        health.setStatus(HealthStatus.DOWN);
        assertThat(healthService.createServiceHealthStatus("peer", health, build).isHealth()).isFalse();
    }

    @Test
    void corsPreflightIsAnsweredAndSinglePagePathsFallBackToIndex() {
        WebTestClient client = client("127.0.0.1");
        // Answered even though /peer/echo lies outside both security chains, because the CORS
        // mapping covers every path.
        client.options().uri("/peer/echo").header("Origin", "http://example.com")
                .header("Access-Control-Request-Method", "POST")
                .exchange().expectStatus().isOk().expectHeader().valueEquals("Access-Control-Allow-Origin", "*");

        // A real file under classpath:/web/ is served as is.
        client.get().uri("/app/app.js").exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("var app;\n");
        // An unknown path under /app falls back to the index page instead of a 404.
        client.get().uri("/app/some/route").exchange().expectStatus().isOk()
                .expectBody(String.class).isEqualTo("<p>spa index</p>\n");
    }

    // Adds nothing, so the tests call AbstractRemoteService's own methods on a plain new instance.
    static class PeerService extends AbstractRemoteService {
    }

    static class ItemHandler extends AbstractRequestHandler {

        /**
         * Used to show which request id the library derives for an incoming request.
         */
        private final RequestIdGenerator requestIdGenerator;

        ItemHandler(RequestIdGenerator requestIdGenerator) {
            this.requestIdGenerator = requestIdGenerator;
        }

        @Override
        public IncomingApiRequest incomingApiRequest() {
            return null;
        }

        /**
         * Serves both secured prefixes, so any difference in outcome comes from the security chain
         * in front of it.
         */
        Mono<ServerResponse> item(ServerRequest request) {
            IncomingRequestAdapter incoming = new IncomingRequestAdapter(request);
            // Validation runs only after the security chain has admitted the request, which is why
            // a bad id with a good token gives 400 and not 401.
            if (!incoming.validate()) {
                return ServerResponse.badRequest().build();
            }
            // authentication takes the principal as ServiceAuthentication; Map.of refuses null
            // values, so payload, details and request id must all be present.
            return authentication(request, ServiceAuthentication.class).flatMap(authentication -> ServerResponse.ok()
                    .bodyValue(Map.of("id", incoming.id(), "service", authentication.getPayload(),
                            "details", authentication.getDetails(),
                            "requestId", requestIdGenerator.generateRequestId(request))));
        }
    }

    // With proxyBeanMethods false, bean methods are plain calls, so shared beans must arrive as
    // parameters, as the gateway repository does in securityChains.
    @TestConfiguration(proxyBeanMethods = false)
    static class Web implements WebFluxConfigurer {

        /**
         * Declared as its own bean so the test can autowire it and call load directly.
         */
        @Bean
        CustomGatewayJwtSecurityContextRepository gatewayRepository(JwtSecurityProperties jwtSecurityProperties,
                RemoteAddressResolver remoteAddressResolver, TracingLogger tracingLogger,
                IpAddressAccessResolver ipAddressResolver) {
            return new CustomGatewayJwtSecurityContextRepository(jwtSecurityProperties, remoteAddressResolver,
                    tracingLogger, ipAddressResolver);
        }

        @Bean
        WebFilterChainProxy securityChains(CustomGatewayJwtSecurityContextRepository gatewayRepository,
                JwtSecurityProperties jwtSecurityProperties, RemoteAddressResolver remoteAddressResolver,
                TracingLogger tracingLogger) {
            // The proxy tries each chain's matcher in order and runs the first that matches;
            // requests matching neither, such as /peer and /app, pass through unsecured.
            return new WebFilterChainProxy(chain("/gateway/**", gatewayRepository), chain("/manager/**",
                    new ManagerJwtSecurityContextRepository(jwtSecurityProperties, remoteAddressResolver, tracingLogger)));
        }

        /**
         * What ServerHttpSecurity builds for securityContextRepository(repository) and
         * anyExchange().authenticated().
         */
        private static SecurityWebFilterChain chain(String paths, ServerSecurityContextRepository repository) {
            // Filter order matters: the context is loaded from the repository first, then exposed
            // on the exchange, and exception translation sits before authorization so an
            // unauthenticated request's denial is turned into a 401.
            return new MatcherSecurityWebFilterChain(ServerWebExchangeMatchers.pathMatchers(paths), List.of(
                    new ReactorContextWebFilter(repository), new SecurityContextServerWebExchangeWebFilter(),
                    new ExceptionTranslationWebFilter(),
                    new AuthorizationWebFilter(AuthenticatedReactiveAuthorizationManager.authenticated())));
        }

        @Bean
        GatewayProxyFilter gatewayProxyFilter(RemoteAddressResolver remoteAddressResolver) {
            // Registered so every request, including the unsecured /peer routes, passes through
            // the filter that adds the client address and scheme headers.
            return new GatewayProxyFilter(remoteAddressResolver);
        }

        @Bean
        RouterFunction<ServerResponse> testRoutes(RequestIdGenerator requestIdGenerator) {
            ItemHandler handler = new ItemHandler(requestIdGenerator);
            // /peer/echo is matched by path alone, so it answers GET, POST and any other method.
            return RouterFunctions.route()
                    .GET("/gateway/items/{id}", handler::item)
                    .GET("/manager/items/{id}", handler::item)
                    .POST("/peer/fail", request -> ServerResponse.badRequest().bodyValue(Map.of("message", "bad input")))
                    .route(RequestPredicates.path("/peer/echo"), Web::echo)
                    .build();
        }

        /**
         * Replies with the request's headers (names in lower case) and its body.
         */
        private static Mono<ServerResponse> echo(ServerRequest request) {
            // A TreeMap keeps the reply's keys sorted.
            Map<String, String> reply = new TreeMap<>();
            // Names are lower-cased so lookups like x-real-ip work however the header was written,
            // and only the first value of each header is kept.
            request.headers().asHttpHeaders().forEach((name, values) -> reply.put(name.toLowerCase(), values.get(0)));
            // defaultIfEmpty turns a missing body into an empty string; without it a GET would
            // complete empty and flatMap would never build a reply.
            return request.bodyToMono(String.class).defaultIfEmpty("").flatMap(body -> {
                reply.put("body", body);
                return ServerResponse.ok().bodyValue(reply);
            });
        }

        @Override
        public void addResourceHandlers(ResourceHandlerRegistry registry) {
            // resourceChain(false) builds the resolver chain without caching resources; the
            // single-page resolver in it is what answers unknown /app paths with the index.
            registry.addResourceHandler("/app/**").addResourceLocations("classpath:/web/").resourceChain(false)
                    .addResolver(new SinglePageResourceResourceResolver("spa"));
        }
    }
}
