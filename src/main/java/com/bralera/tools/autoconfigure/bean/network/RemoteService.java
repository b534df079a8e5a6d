/*
 * Gives Spring WebClient and Reactor Netty classes a shared reactive HTTP client in the form of
 * default interface methods: an implementer supplies codec limits and a scheduler, and gains GET,
 * POST, PUT and DELETE helpers plus actuator health and info calls. Each helper logs the outgoing
 * request through the TracingLogger, moves onto scheduler(), builds the call with a client from
 * webClient(), copies the request object's auth, forwarding, language and device fields into
 * headers, and retrieves the response. Error statuses become a WebClientResponseException whose
 * message comes from the JSON error body. Most helpers then read the body as bytes and decode it
 * into the request's target class with parseResponse.
 */
package com.bralera.tools.autoconfigure.bean.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bralera.api.actuator.v1.dto.BuildDto;
import com.bralera.api.actuator.v1.dto.HealthDto;
import com.bralera.tools.autoconfigure.bean.common.device.DeviceInfoHeader;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.network.request.ApiGetRequest;
import com.bralera.tools.autoconfigure.bean.network.request.ApiRequest;
import com.bralera.tools.autoconfigure.bean.network.trace.TracingLogger;

import io.netty.channel.ChannelOption;
import io.netty.channel.epoll.EpollChannelOption;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.codec.CodecProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.lang.Nullable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.unit.DataSize;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClient.RequestBodySpec;
import org.springframework.web.reactive.function.client.WebClient.RequestHeadersSpec;
import org.springframework.web.reactive.function.client.WebClient.ResponseSpec;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.HttpProtocol;
import reactor.netty.http.client.HttpClient;

/**
 * Only exchangeStrategies() and scheduler() must be implemented; every other method has a default,
 * and the private helpers are shared by all request methods.
 */
public interface RemoteService {
  Logger logger = LogManager.getLogger(RemoteService.class);
  String X_REAL_IP_HEADER_NAME = "X-Real-IP";
  String X_FORWARDED_PROTO_HEADER_NAME = "X-Forwarded-Proto";
  String X_REQUEST_ID_HEADER_NAME = "X-Request-ID";
  String X_EXTRA_AUTH_HEADER_NAME = "X-Auth";
  String X_REALM_HEADER_NAME = "X-Realm";
  String DEVICE_OS = "device-os";
  /**
   * 20 * 1024 * 1024 = 20,971,520 bytes, the in-memory limit for a decoded body when no other size
   * is given.
   */
  Integer DEFAULT_BUFFER_SIZE = 20 * 1024 * 1024;
  /**
   * Used both to encode the error body bytes and as the charset of the exception built in
   * handleErrorResponse.
   */
  Charset defaultCharset = StandardCharsets.UTF_8;

  /**
   * Read by createWebClient on each client build, so its codec limits cap how many bytes
   * bodyToMono and toEntity may buffer.
   */
  ExchangeStrategies exchangeStrategies();

  /**
   * Every request pipeline calls publishOn with this scheduler, so request building and header
   * decoration run on its workers and not on the subscriber's thread.
   */
  Scheduler scheduler();

  /**
   * Plain clients have wiretap off, so Reactor Netty does not log raw traffic.
   */
  default WebClient webClient() {
    return webClient(false);
  }

  default WebClient webClient(boolean wiretap) {
    return createWebClient(wiretap);
  }

  /**
   * Sent as the X-Realm header on every request; by default it is the name of the UNDEFINED
   * constant.
   */
  default String realm() {
    return Realm.UNDEFINED.name();
  }

  default ExchangeStrategies defaultExchangeStrategies() {
    return defaultExchangeStrategies(DataSize.ofBytes(defaultBufferSize()));
  }

  /**
   * A null max-in-memory size from the properties still works, because the DataSize overload falls
   * back to DEFAULT_BUFFER_SIZE.
   */
  default ExchangeStrategies defaultExchangeStrategies(CodecProperties codecProperties) {
    return defaultExchangeStrategies(codecProperties.getMaxInMemorySize());
  }

  /**
   * The size is cast to int, so it must stay below 2^31 bytes; a narrowing cast keeps only the low
   * 32 bits. A null size gives 20,971,520 bytes.
   */
  default ExchangeStrategies defaultExchangeStrategies(DataSize byteBufferDataSize) {
    return ExchangeStrategies.builder()
        .codecs(
            clientDefaultCodecsConfigurer -> {
              clientDefaultCodecsConfigurer
                  .defaultCodecs()
                  .maxInMemorySize(
                      byteBufferDataSize != null
                          ? (int) byteBufferDataSize.toBytes()
                          : DEFAULT_BUFFER_SIZE);
            })
        .build();
  }

  /**
   * Uses Reactor's default thread and queue caps, evicts workers after 60 idle seconds, and makes
   * them daemon threads so they do not keep the JVM alive.
   */
  default Scheduler defaultScheduler(String schedulerName) {
    return Schedulers.newBoundedElastic(
        Schedulers.DEFAULT_BOUNDED_ELASTIC_SIZE,
        Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE,
        schedulerName,
        60,
        true);
  }

  /**
   * As written, each call builds a new HttpClient and WebClient; request helpers call webClient()
   * once per request unless an implementer overrides it.
   */
  default WebClient createWebClient(boolean wiretap) {
    // Keepalive probing starts after 60 idle seconds and repeats every 30 seconds up to 3 times,
    // so a dead peer is noticed after about 60 + 3 * 30 = 150 seconds. The Epoll options take
    // effect only on the native epoll transport. H2C with HTTP11 allows cleartext HTTP/2 alongside
    // HTTP/1.1, and the http2Settings lambda changes no setting.
    HttpClient httpClient =
        HttpClient.create()
            .compress(true)
            .http2Settings((http2SettingsSpecBuilder) -> http2SettingsSpecBuilder.build())
            .option(ChannelOption.SO_KEEPALIVE, true)
            .option(EpollChannelOption.TCP_KEEPIDLE, 60)
            .option(EpollChannelOption.TCP_KEEPINTVL, 30)
            .option(EpollChannelOption.TCP_KEEPCNT, 3)
            .protocol(HttpProtocol.H2C, HttpProtocol.HTTP11)
            .wiretap(wiretap);

    return WebClient.builder()
        .clientConnector(new ReactorClientHttpConnector(httpClient))
        .exchangeStrategies(exchangeStrategies())
        .build();
  }

  /**
   * Each key becomes a value under the same name, so name "id" with keys {a, b} gives id=a and
   * id=b in the set's iteration order. A null set gives an empty map.
   */
  default MultiValueMap<String, String> createQueryMap(
      String queryParamName, Set<String> keys) {
    MultiValueMap<String, String> queryParamMap = new LinkedMultiValueMap<>();
    if (keys != null) {
      keys.forEach(key -> queryParamMap.add(queryParamName, key));
    }
    return queryParamMap;
  }

  default Mono<HealthDto> health(
      ApiGetRequest<HealthDto> apiRequest, ObjectMapper objectMapper, TracingLogger tracingLogger) {
    return get(
        URI.create(apiRequest.getBaseUrl() + "/actuator/health"),
        apiRequest,
        objectMapper,
        tracingLogger);
  }

  default Mono<BuildDto> info(
      ApiGetRequest<BuildDto> apiRequest, ObjectMapper objectMapper, TracingLogger tracingLogger) {
    return get(
        URI.create(apiRequest.getBaseUrl() + "/actuator/info"),
        apiRequest,
        objectMapper,
        tracingLogger);
  }

  /**
   * A null custom URI makes the full overload use the request's own URI.
   */
  default <T> Mono<T> get(
      ApiGetRequest<T> apiRequest, ObjectMapper objectMapper, TracingLogger tracingLogger) {
    return get(null, apiRequest, objectMapper, tracingLogger);
  }

  default <T> Mono<T> get(
      URI customUri,
      ApiGetRequest<T> apiGetRequest,
      ObjectMapper objectMapper,
      TracingLogger tracingLogger) {
    // The tracing log line is written when this method is called, before anyone subscribes, so an
    // unsubscribed Mono is still logged.
    String requestId = apiGetRequest.getRequestId();
    URI uri = customUri == null ? apiGetRequest.getUri() : customUri;
    tracingLogger.logOutcomeRequest(requestId, uri);
    // Steps: switch to the scheduler, build and retrieve, check the status and read bytes, then
    // parse. An empty body leaves the Mono empty and skips parsing. doOnError only logs, and the
    // error still reaches the subscriber.
    return Mono.fromSupplier(() -> apiGetRequest)
        .publishOn(scheduler())
        .map(request -> fetchGetResponseSpec(request, requestId, uri))
        .flatMap(responseSpec -> fetchBody(objectMapper, requestId, uri, responseSpec))
        .map(response -> parseResponse(response, apiGetRequest.getClazz(), objectMapper))
        .doOnError(logger::error);
  }

  /**
   * Same pipeline as get, but with no parse step, so the raw bytes come back; objectMapper is used
   * only to read an error body.
   */
  default Mono<byte[]> getMultipartData(
      ApiGetRequest<byte[]> apiGetRequest, ObjectMapper objectMapper, TracingLogger tracingLogger) {
    String requestId = apiGetRequest.getRequestId();
    URI uri = apiGetRequest.getUri();
    tracingLogger.logOutcomeRequest(requestId, uri);
    return Mono.fromSupplier(() -> apiGetRequest)
        .publishOn(scheduler())
        .map(request -> fetchGetResponseSpec(request, requestId, uri))
        .flatMap(responseSpec -> fetchBody(objectMapper, requestId, uri, responseSpec))
        .doOnError(logger::error);
  }

  /**
   * The body is read once here so its runtime type can choose how it is sent.
   */
  default <T, B> Mono<T> post(
      ApiRequest<B, T> apiRequest, ObjectMapper objectMapper, TracingLogger tracingLogger) {
    String requestId = apiRequest.getRequestId();
    URI uri = apiRequest.getUri();
    tracingLogger.logOutcomeRequest(requestId, uri);
    B payload = apiRequest.getBody();
    Mono<ApiRequest<B, T>> apiRequestMono =
        Mono.fromSupplier(() -> apiRequest).publishOn(scheduler());
    // A MultiValueMap payload is sent through the multipart inserter as form parts; any other
    // payload falls through and is encoded by bodyValue with the codecs from exchangeStrategies().
    if (payload instanceof MultiValueMap multipartBody) {
      return apiRequestMono
          .map(request -> fetchPostResponseSpec(request, requestId, uri, multipartBody))
          .flatMap(responseSpec -> fetchBody(objectMapper, requestId, uri, responseSpec))
          .map(response -> parseResponse(response, apiRequest.getClazz(), objectMapper))
          .doOnError(logger::error);

    }
    return apiRequestMono
        .map(request -> fetchPostResponseSpec(apiRequest, requestId, uri, payload))
        .flatMap(responseSpec -> fetchBody(objectMapper, requestId, uri, responseSpec))
        .map(response -> parseResponse(response, apiRequest.getClazz(), objectMapper))
        .doOnError(logger::error);
  }

  /**
   * Returns status and headers together with the byte body; the body to send comes from apiRequest
   * inside the three-argument fetchPostResponseSpec.
   */
  default <B> Mono<ResponseEntity<byte[]>> postWithResponse(
      ApiRequest<B, byte[]> apiRequest,
      ObjectMapper objectMapper,
      TracingLogger tracingLogger) {
    String requestId = apiRequest.getRequestId();
    URI uri = apiRequest.getUri();
    tracingLogger.logOutcomeRequest(requestId, uri);

    // Error statuses still go through handleErrorResponse, so only non-error responses become a
    // ResponseEntity.
    return Mono.fromSupplier(() -> apiRequest)
        .publishOn(scheduler())
        .map(request -> fetchPostResponseSpec(apiRequest, requestId, uri))
        .flatMap(
            responseSpec ->
                responseSpec
                    .onStatus(
                        HttpStatusCode::isError,
                        clientResponse -> handleErrorResponse(uri, clientResponse, requestId, objectMapper))
                    .toEntity(byte[].class))
        .doOnError(logger::error);
  }

  /**
   * Same build, retrieve and parse order as post, using the PUT verb and bodyValue for the
   * payload.
   */
  default <T, B> Mono<T> put(
      ApiRequest<B, T> apiRequest, ObjectMapper objectMapper, TracingLogger tracingLogger) {
    String requestId = apiRequest.getRequestId();
    URI uri = apiRequest.getUri();
    tracingLogger.logOutcomeRequest(requestId, uri);
    B payload = apiRequest.getBody();
    return Mono.fromSupplier(() -> apiRequest)
        .publishOn(scheduler())
        .map(request -> fetchPutResponseSpec(apiRequest, requestId, uri, payload))
        .flatMap(responseSpec -> fetchBody(objectMapper, requestId, uri, responseSpec))
        .map(response -> parseResponse(response, apiRequest.getClazz(), objectMapper));
  }

  /**
   * A DELETE response body is parsed like a GET; an empty body completes the Mono empty.
   */
  default <T> Mono<T> delete(
      ApiGetRequest<T> apiGetRequest, ObjectMapper objectMapper, TracingLogger tracingLogger) {
    String requestId = apiGetRequest.getRequestId();
    URI uri = apiGetRequest.getUri();
    tracingLogger.logOutcomeRequest(requestId, uri);

    return Mono.fromSupplier(() -> apiGetRequest)
        .publishOn(scheduler())
        .map(request -> fetchDeleteResponseSpec(request, requestId, uri))
        .flatMap(responseSpec -> fetchBody(objectMapper, requestId, uri, responseSpec))
        .map(response -> parseResponse(response, apiGetRequest.getClazz(), objectMapper))
        .doOnError(logger::error);
  }

  /**
   * Overriding this changes the limit used by the no-argument defaultExchangeStrategies.
   */
  default Integer defaultBufferSize() {
    return DEFAULT_BUFFER_SIZE;
  }

  /**
   * setBearerAuth writes "Authorization: Bearer <token>" and replaces any Authorization value
   * already set. A null or empty token adds nothing.
   */
  private void addBearerAuth(@Nullable String headerValue, HttpHeaders httpHeaders) {
    if (StringUtils.isNotEmpty(headerValue) && httpHeaders != null) {
      httpHeaders.setBearerAuth(headerValue);
    }
  }

  /**
   * Null or empty names and values are skipped; add appends, so an existing header gets a second
   * value rather than being replaced.
   */
  private void addHeader(String headerName, @Nullable String headerValue, HttpHeaders httpHeaders) {
    if (StringUtils.isNotEmpty(headerName)
        && StringUtils.isNotEmpty(headerValue)
        && httpHeaders != null) {
      httpHeaders.add(headerName, headerValue);
    }
  }

  /**
   * onStatus turns any 4xx or 5xx status into the error from handleErrorResponse. Other statuses
   * have their body buffered in full as bytes, up to the codec's max in-memory size.
   */
  private Mono<byte[]> fetchBody(
      ObjectMapper objectMapper,
      String requestId,
      URI uri,
      ResponseSpec responseSpec) {
    return responseSpec
        .onStatus(
            HttpStatusCode::isError,
            clientResponse -> handleErrorResponse(uri, clientResponse, requestId, objectMapper))
        .bodyToMono(byte[].class);
  }

  /**
   * A null body gives null and byte[] passes through unparsed. Any other type is read as JSON, and
   * a parse failure is logged and rethrown, so the callers' Mono fails with it as the cause.
   */
  private <T> T parseResponse(byte[] responseBody, Class<T> clazz, ObjectMapper objectMapper) {
    if (responseBody == null) {
      return null;
    } else if (byte[].class.equals(clazz)) {
      // The cast holds because clazz equals byte[].class, so T is byte[].
      return (T) responseBody;
    }
    try {
      return objectMapper.readValue(responseBody, clazz);
    } catch (Exception e) {
      logger.error(
          "Error in parsing {} to {}. {}", responseBody, clazz, ExceptionTokenizer.stringifyStackTrace(e));
      // Exceptions.propagate wraps checked exceptions in a RuntimeException so they can be thrown
      // from inside the map lambda.
      throw Exceptions.propagate(e);
    }
  }

  // Uses "errorMessage" or else "message" from a JSON error body as the exception message.
  private Mono<WebClientResponseException> handleErrorResponse(
      URI uri,
      ClientResponse clientResponse,
      String requestId,
      ObjectMapper objectMapper) {
    // The status is logged before the body is read, so the status is recorded even if reading the
    // body fails.
    HttpStatusCode httpStatus = clientResponse.statusCode();
    logger.error("Request {} to {} has errors: {}.", requestId, uri, httpStatus);
    // An error response with no body gives an entity with a null body, which keeps the default
    // message.
    return clientResponse
        .toEntity(String.class)
        .map(
            stringResponseEntity -> {
              HttpStatusCode httpStatusCode = stringResponseEntity.getStatusCode();
              HttpHeaders httpHeaders = stringResponseEntity.getHeaders();
              String bodyString = stringResponseEntity.getBody();
              logger.error(
                  "Request {} to {} has {} error: {}.",
                  requestId,
                  uri,
                  httpStatusCode.value(),
                  bodyString);
              // Example: {"errorMessage":"","message":"x"} keeps this default, because
              // "errorMessage" exists and is empty, so "message" is never checked.
              String errorMessage = "Internal server error";
              if (bodyString != null) {
                try {
                  JsonNode jsonNode = objectMapper.readValue(bodyString, JsonNode.class);
                  JsonNode errorMessageJsonNode = jsonNode.get("errorMessage");
                  if (errorMessageJsonNode != null) {
                    String customErrorMessage = errorMessageJsonNode.asText();
                    if (StringUtils.isNotEmpty(customErrorMessage)) {
                      errorMessage = customErrorMessage;
                    }
                  } else {
                    errorMessageJsonNode = jsonNode.get("message");
                    if (errorMessageJsonNode != null) {
                      String customErrorMessage = errorMessageJsonNode.asText();
                      if (StringUtils.isNotEmpty(customErrorMessage)) {
                        errorMessage = customErrorMessage;
                      }
                    }
                  }
                } catch (Exception e) {
                  logger.error(
                      "Error while handling error response. {}", ExceptionTokenizer.stringifyStackTrace(e));
                }
              }
              // The exception body prefers the raw response text and falls back to the chosen
              // message only when no body was read.
              byte[] errorMessageBody =
                  (bodyString == null ? errorMessage : bodyString).getBytes(defaultCharset);
              return WebClientResponseException.create(
                  httpStatusCode.value(),
                  errorMessage,
                  httpHeaders,
                  errorMessageBody,
                  defaultCharset);
            });
  }

  /**
   * retrieve() only declares how the response will be handled; no request is sent until the Mono
   * built on this spec is subscribed.
   */
  private <T> ResponseSpec fetchGetResponseSpec(
      ApiGetRequest<T> apiGetRequest, String requestId, URI uri) {
    RequestHeadersSpec<?> requestHeadersSpec = webClient().get().uri(uri);
    return headers(requestHeadersSpec, apiGetRequest, requestId).retrieve();
  }

  private <T, B> ResponseSpec fetchPostResponseSpec(
      ApiRequest<B, T> apiRequest, String requestId, URI uri, B payload) {
    // The payload is encoded by bodyValue with the codecs from exchangeStrategies().
    RequestBodySpec requestHeadersSpec = webClient().post().uri(uri);
    return headers(requestHeadersSpec, apiRequest, requestId).bodyValue(payload).retrieve();
  }

  private <T, B> ResponseSpec fetchPostResponseSpec(
      ApiRequest<B, T> apiRequest, String requestId, URI uri, MultiValueMap multipartBody) {
    RequestBodySpec requestHeadersSpec = webClient().post().uri(uri);
    return headers(requestHeadersSpec, apiRequest, requestId)
        .body(BodyInserters.fromMultipartData(multipartBody))
        .retrieve();
  }

  /**
   * Used by postWithResponse; it takes the body from apiRequest, not from a separate argument.
   */
  private <B> ResponseSpec fetchPostResponseSpec(
      ApiRequest<B, byte[]> apiRequest, String requestId, URI uri) {
    RequestBodySpec requestHeadersSpec = webClient().post().uri(uri);
    return headers(requestHeadersSpec, apiRequest, requestId)
        .bodyValue(apiRequest.getBody())
        .retrieve();
  }

  private <T> ResponseSpec fetchDeleteResponseSpec(
      ApiGetRequest<T> apiGetRequest, String requestId, URI uri) {
    // Sent with headers only and no body.
    RequestHeadersSpec<?> requestHeadersSpec = webClient().delete().uri(uri);
    return headers(requestHeadersSpec, apiGetRequest, requestId).retrieve();
  }

  private <T, B> ResponseSpec fetchPutResponseSpec(
      ApiRequest<B, T> apiRequest, String requestId, URI uri, B payload) {
    RequestBodySpec requestHeadersSpec = webClient().put().uri(uri);
    return headers(requestHeadersSpec, apiRequest, requestId).bodyValue(payload).retrieve();
  }

  private <T> RequestHeadersSpec<?> headers(
      RequestHeadersSpec<?> requestHeadersSpec, ApiGetRequest<T> apiGetRequest, String requestId) {
    // Optional fields pass through addHeader or addBearerAuth and are left out when empty.
    // X-Realm, Content-Type and Accept are always set, so getContentType and getAcceptType are
    // sent even when the request has no body.
    return requestHeadersSpec
        .headers(httpHeaders -> addBearerAuth(apiGetRequest.getAuthToken(), httpHeaders))
        .headers(
            httpHeaders -> addHeader(X_EXTRA_AUTH_HEADER_NAME, apiGetRequest.getExtraAuthToken(), httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(X_REAL_IP_HEADER_NAME, apiGetRequest.getRemoteAddress(), httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(X_FORWARDED_PROTO_HEADER_NAME, apiGetRequest.getSchema(), httpHeaders))
        .headers(httpHeaders -> addHeader(HttpHeaders.HOST, apiGetRequest.getHost(), httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(
                    DeviceInfoHeader.PROFILE_UID_HEADER_NAME.getValue(), apiGetRequest.getProfileUid(), httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(HttpHeaders.ACCEPT_LANGUAGE, apiGetRequest.getLanguage(), httpHeaders))
        .headers(httpHeaders -> addHeader(X_REQUEST_ID_HEADER_NAME, requestId, httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(HttpHeaders.USER_AGENT, apiGetRequest.getUserAgent(), httpHeaders))
        .headers(
            httpHeaders -> addHeader(DEVICE_OS, apiGetRequest.getDeviceOperationSystem(), httpHeaders))
        .header(X_REALM_HEADER_NAME, realm())
        .header(HttpHeaders.CONTENT_TYPE, apiGetRequest.getContentType())
        .accept(apiGetRequest.getAcceptType());
  }

  /**
   * Same header set as the other overload, but for body-carrying requests, so the RequestBodySpec
   * type is kept and callers can still attach a body.
   */
  private <T, B> RequestBodySpec headers(
      RequestBodySpec requestHeadersSpec, ApiRequest<B, T> apiRequest, String requestId) {
    return requestHeadersSpec
        .headers(httpHeaders -> addBearerAuth(apiRequest.getAuthToken(), httpHeaders))
        .headers(
            httpHeaders -> addHeader(X_EXTRA_AUTH_HEADER_NAME, apiRequest.getExtraAuthToken(), httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(X_REAL_IP_HEADER_NAME, apiRequest.getRemoteAddress(), httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(X_FORWARDED_PROTO_HEADER_NAME, apiRequest.getSchema(), httpHeaders))
        .headers(httpHeaders -> addHeader(HttpHeaders.HOST, apiRequest.getHost(), httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(
                    DeviceInfoHeader.PROFILE_UID_HEADER_NAME.getValue(), apiRequest.getProfileUid(), httpHeaders))
        .headers(httpHeaders -> addHeader(HttpHeaders.ACCEPT_LANGUAGE, apiRequest.getLanguage(), httpHeaders))
        .headers(httpHeaders -> addHeader(X_REQUEST_ID_HEADER_NAME, requestId, httpHeaders))
        .headers(
            httpHeaders -> addHeader(HttpHeaders.USER_AGENT, apiRequest.getUserAgent(), httpHeaders))
        .headers(
            httpHeaders ->
                addHeader(DEVICE_OS, apiRequest.getDeviceOperationSystem(), httpHeaders))
        .header(X_REALM_HEADER_NAME, realm())
        .header(HttpHeaders.CONTENT_TYPE, apiRequest.getContentType())
        .accept(apiRequest.getAcceptType());
  }
}
