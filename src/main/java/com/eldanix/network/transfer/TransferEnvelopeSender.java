/*
 * Sends transfer traffic to peer nodes and reports each attempt as a Delivery value instead of an
 * exception. The envelope, receipt, relay and mailbox methods build a URL from a trimmed base
 * endpoint and a fixed path, then share one JSON POST path over the JDK HttpClient. Large payloads
 * go separately through a RestTemplate as a streamed multipart upload. A static helper computes
 * the next retry time from the attempt count.
 */
package com.eldanix.network.transfer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class TransferEnvelopeSender {

    private static final Logger log = LoggerFactory.getLogger(TransferEnvelopeSender.class);

    /**
     * The backoff doubles from this base, so the smallest delay returned is 10 minutes, because
     * one attempt is already 5 × 2.
     */
    private static final long BASE_BACKOFF_MINUTES = 5;
    /**
     * Six hours, which is 360 minutes, caps every backoff.
     */
    private static final long MAX_BACKOFF_MINUTES = 6 * 60;

    private final ObjectMapper json;
    private final HttpClient http;
    /**
     * Applied per JSON request as the response deadline, separate from the 10-second connect
     * timeout set on the client.
     */
    private final Duration timeout;

    /** Multipart client for uploading large payloads. */
    private final RestTemplate blobClient;

    @Autowired
    public TransferEnvelopeSender(ObjectMapper json) {
        // NORMAL redirects are followed except from HTTPS down to HTTP.
        this(json, HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build(), Duration.ofSeconds(20), defaultBlobClient());
    }

    /** Package-private constructor for injecting the clients and the request timeout. */
    TransferEnvelopeSender(ObjectMapper json, HttpClient http, Duration timeout, RestTemplate blobClient) {
        this.json = json;
        this.http = http;
        this.timeout = timeout;
        this.blobClient = blobClient;
    }

    /** Client for the multipart blob upload, with a long read timeout. */
    private static RestTemplate defaultBlobClient() {
        org.springframework.http.client.SimpleClientHttpRequestFactory factory =
                new org.springframework.http.client.SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(Duration.ofSeconds(15));
        // The long read timeout leaves time for a peer to take a large blob before it answers.
        factory.setReadTimeout(Duration.ofMinutes(10));
        return new RestTemplate(factory);
    }

    /** The result of one delivery attempt. {@code ok} only when the peer answered with a 2xx status. */
    public record Delivery(boolean ok, String error) {
        public static Delivery delivered() {
            return new Delivery(true, null);
        }
        public static Delivery failed(String error) {
            // A null error still yields a readable reason, so callers never see a failed Delivery
            // without text.
            return new Delivery(false, error == null ? "unreachable" : error);
        }
    }

    /** Send a signed envelope to `{endpoint}/v1/network/transfer/inbound`. */
    public Delivery deliverEnvelope(String endpoint, Map<String, Object> wireBody) {
        return post(base(endpoint) + "/v1/network/transfer/inbound", wireBody);
    }

    /** Send a signed recipient decision receipt to `{endpoint}/v1/network/transfer/receipts`. */
    public Delivery deliverReceipt(String endpoint, Map<String, Object> wireBody) {
        return post(base(endpoint) + "/v1/network/transfer/receipts", wireBody);
    }

    /**
     * Store-and-forward: ask the recipient's relay to forward this envelope, posting to
     * `{relayEndpoint}/v1/network/relay/forward`.
     */
    public Delivery deliverToRelay(String relayEndpoint, Map<String, Object> wireBody) {
        return post(base(relayEndpoint) + "/v1/network/relay/forward", wireBody);
    }

    /** Deposits the {@code sealedEnvelope} at the {@code mailboxEndpoint} to hold for the recipient node,
     *  keyed by its {@code recipientNodeId}. */
    public Delivery deliverToMailbox(String mailboxEndpoint, String recipientNodeId, String envelopeId,
                                     String sealedEnvelope, String contentType, String senderNodeId) {
        // Jackson writes a LinkedHashMap's fields in insertion order, so the JSON keeps the order
        // listed below.
        Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("recipientNodeId", recipientNodeId);
        body.put("envelopeId", envelopeId);
        body.put("sealedEnvelope", sealedEnvelope);
        body.put("contentType", contentType);
        body.put("senderNodeId", senderNodeId);
        return post(base(mailboxEndpoint) + "/v1/network/mailbox/deposit", body);
    }

    /**
     * Upload a large blob to the peer as a multipart "file" part, keyed by {@code envelopeId}.
     */
    public Delivery deliverBlob(String endpoint, String envelopeId, java.io.InputStream bytes, long length,
                                String fileName, String contentType) {
        String url = base(endpoint) + "/v1/network/transfer/blob/" + envelopeId;
        try {
            // Stream the body through Spring with a known content length.
            org.springframework.util.MultiValueMap<String, Object> form =
                    new org.springframework.util.LinkedMultiValueMap<>();
            org.springframework.http.HttpHeaders partHeaders = new org.springframework.http.HttpHeaders();
            partHeaders.setContentType(org.springframework.http.MediaType.APPLICATION_OCTET_STREAM);
            // A null fileName falls back to "file.bin", both here and in the resource below.
            partHeaders.setContentDispositionFormData("file", fileName == null ? "file.bin" : fileName);
            org.springframework.core.io.InputStreamResource resource =
                    new org.springframework.core.io.InputStreamResource(bytes) {
                        // These overrides give the length and name without reading the stream,
                        // which an InputStreamResource can supply only once.
                        @Override public long contentLength() { return length; }
                        @Override public String getFilename() { return fileName == null ? "file.bin" : fileName; }
                    };
            form.add("file", new HttpEntity<>(resource, partHeaders));

            org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
            headers.setContentType(org.springframework.http.MediaType.MULTIPART_FORM_DATA);
            // RestTemplate's default error handler throws on 4xx and 5xx, so the status check
            // below only sees codes outside that range.
            org.springframework.http.ResponseEntity<String> response = blobClient.exchange(
                    url, org.springframework.http.HttpMethod.POST,
                    new org.springframework.http.HttpEntity<>(form, headers), String.class);
            int code = response.getStatusCode().value();
            return (code >= 200 && code < 300) ? Delivery.delivered() : Delivery.failed("HTTP " + code);
        } catch (org.springframework.web.client.HttpStatusCodeException e) {
            // 4xx and 5xx answers arrive here and are reported as "HTTP 404" and the like, without
            // a debug log.
            return Delivery.failed("HTTP " + e.getStatusCode().value());
        } catch (Exception e) {
            // Any other failure, such as a timeout or an unreadable stream, is logged at debug and
            // returned with its exception class and message.
            log.debug("network: {} did not take the transfer blob: {}", url, e.toString());
            return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private Delivery post(String url, Map<String, Object> body) {
        java.net.URI target;
        try {
            // A malformed address stops here. An empty endpoint instead gives the relative
            // "/v1/...", which passes this check but fails in the request builder below as an
            // IllegalArgumentException.
            target = java.net.URI.create(url);
        } catch (RuntimeException e) {
            return Delivery.failed("address is not a URL");
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(target)
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
                    .build();
            // Blocks until the response arrives or the timeout expires. Any status outside 200–299
            // becomes "HTTP nnn".
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            return (response.statusCode() >= 200 && response.statusCode() < 300)
                    ? Delivery.delivered() : Delivery.failed("HTTP " + response.statusCode());
        } catch (Exception e) {
            log.debug("network: {} did not take the transfer delivery: {}", target, e.toString());
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // can still see the thread was interrupted.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Exponential backoff from {@code now} by {@code attempts} (clamped to 1..10), capped at six hours. */
    public static java.util.Date backoff(java.util.Date now, Integer attempts) {
        // Null counts as one attempt, and values outside 1..10 are clamped, which also keeps the
        // shift below small.
        int n = attempts == null ? 1 : Math.max(1, Math.min(attempts, 10));
        // For example, 3 attempts give 5 × 8 = 40 minutes, while 7 attempts give 640, which is
        // capped to 360.
        long minutes = Math.min(MAX_BACKOFF_MINUTES, BASE_BACKOFF_MINUTES * (1L << n));
        return java.util.Date.from(now.toInstant().plus(Duration.ofMinutes(minutes)));
    }

    private static String base(String endpoint) {
        String b = endpoint == null ? "" : endpoint.trim();
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        return b;
    }

}
