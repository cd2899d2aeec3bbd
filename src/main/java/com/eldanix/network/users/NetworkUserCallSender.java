/*
 * Sends JSON bodies to a peer node with an HTTP POST and reports the outcome as a Delivery value
 * instead of throwing. All three public methods follow the same path: strip trailing slashes from
 * the endpoint with base, append a fixed path, parse it as a URI, post the serialized map, and
 * treat only a 2xx status as delivered. The shared HttpClient and per-request timeout are set once
 * at construction and used by every call.
 */
package com.eldanix.network.users;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Posts call knocks, call-control frames and DM control frames as JSON to a peer node's public
 * {@code endpoint}: {@code /v1/network/users/call}, {@code /v1/network/users/call/control} and
 * {@code /v1/network/users/dm/control}.
 *
 * <p>Explicit timeouts, no redirects, fail-silent: a failure comes back as a {@link Delivery},
 * never as an exception.
 */
@Component
public class NetworkUserCallSender {

  private static final Logger log = LoggerFactory.getLogger(NetworkUserCallSender.class);

  private final ObjectMapper json;
  private final HttpClient http;
  private final Duration timeout;

  /**
   * Connects within 10 seconds, never follows redirects and allows 20 seconds per request, so a
   * 3xx reply is reported as a failed delivery.
   */
  @Autowired
  public NetworkUserCallSender(ObjectMapper json) {
    this(json,
        HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER).build(),
        java.time.Duration.ofSeconds(20));
  }

  /**
   * Takes the client and per-request timeout directly instead of building them.
   */
  NetworkUserCallSender(ObjectMapper json, HttpClient http, java.time.Duration timeout) {
    this.json = json;
    this.http = http;
    this.timeout = timeout;
  }

  /** Outcome of one hand-off to a peer node. */
  public record Delivery(boolean ok, String error) {
    public static Delivery delivered() { return new Delivery(true, null); }
    /**
     * A null error is stored as "unreachable", so a failed Delivery always carries a message.
     */
    public static Delivery failed(String error) { return new Delivery(false, error == null ? "unreachable" : error); }
  }

  /** {@code endpoint} is the recipient's public base URL (no trailing slash required). Best-effort. */
  public Delivery deliverCall(String endpoint, Map<String, Object> wireBody) {
    String url = base(endpoint) + "/v1/network/users/call";
    URI target;
    try {
      // URI.create throws IllegalArgumentException on bad syntax, which becomes a failure with a
      // fixed message instead of an exception.
      target = URI.create(url);
    } catch (RuntimeException e) {
      return Delivery.failed("address is not a URL");
    }
    try {
      // A URI that parses but has no http or https scheme, such as the bare path built from a null
      // or blank endpoint, is rejected here by newBuilder and caught below like any send error.
      HttpRequest request = HttpRequest.newBuilder(target)
          .timeout(timeout)
          .header("Content-Type", "application/json")
          .header("Accept", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(wireBody)))
          .build();
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
      // The response body is read but not used; only the status code decides the outcome.
      if (response.statusCode() < 200 || response.statusCode() >= 300) {
        return Delivery.failed("HTTP " + response.statusCode());
      }
      return Delivery.delivered();
    } catch (Exception e) {
      // Restores the thread's interrupt flag, which is cleared when InterruptedException is
      // thrown, so callers can still see the interruption.
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      log.debug("network: {} did not take the call knock: {}", target, e.toString());
      // The error text is the exception's simple class name and message, such as
      // HttpTimeoutException when no reply arrives within the timeout; the message part reads
      // "null" when the exception has none.
      return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

  /** Pushes a call-control frame to the other party's endpoint. Best-effort. */
  public Delivery deliverControl(String endpoint, Map<String, Object> wireBody) {
    // Same steps as deliverCall; only the path and the debug log text differ.
    String url = base(endpoint) + "/v1/network/users/call/control";
    URI target;
    try {
      target = URI.create(url);
    } catch (RuntimeException e) {
      return Delivery.failed("address is not a URL");
    }
    try {
      HttpRequest request = HttpRequest.newBuilder(target)
          .timeout(timeout)
          .header("Content-Type", "application/json")
          .header("Accept", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(wireBody)))
          .build();
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() < 200 || response.statusCode() >= 300) {
        return Delivery.failed("HTTP " + response.statusCode());
      }
      return Delivery.delivered();
    } catch (Exception e) {
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      log.debug("network: {} did not take the call control: {}", target, e.toString());
      return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

  /**
   * Pushes a DM control frame to the recipient's endpoint — best-effort, a single attempt.
   * Posts to {@code POST /v1/network/users/dm/control}.
   */
  public Delivery deliverDmControl(String endpoint, Map<String, Object> wireBody) {
    // Same steps as deliverCall with the DM control path; there is no retry, so a failed Delivery
    // is final for this call.
    String url = base(endpoint) + "/v1/network/users/dm/control";
    URI target;
    try {
      target = URI.create(url);
    } catch (RuntimeException e) {
      return Delivery.failed("address is not a URL");
    }
    try {
      HttpRequest request = HttpRequest.newBuilder(target)
          .timeout(timeout)
          .header("Content-Type", "application/json")
          .header("Accept", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(wireBody)))
          .build();
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() < 200 || response.statusCode() >= 300) {
        return Delivery.failed("HTTP " + response.statusCode());
      }
      return Delivery.delivered();
    } catch (Exception e) {
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      log.debug("network: {} did not take the dm control: {}", target, e.toString());
      return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

  /**
   * Trims whitespace, then drops every trailing slash, so " a/b// " becomes "a/b"; null becomes an
   * empty string.
   */
  private static String base(String endpoint) {
    String trimmed = endpoint == null ? "" : endpoint.trim();
    while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
    return trimmed;
  }
}
