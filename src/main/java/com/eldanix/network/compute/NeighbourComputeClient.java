/*
 * Submits media to a neighbouring installation's compute jobs endpoint as a multipart form and
 * fetches job status, both through exchange. exchange checks that an endpoint and token are set,
 * sends the X-Node-Token header, parses the JSON answer, and turns HTTP and transport failures
 * into two exceptions: Refused when asking again will not help, Unreachable when it may. The
 * endpoint and token are property-injected fields, so they are only read per call, never in the
 * constructor. One RestTemplate with fixed timeouts serves every call.
 */
package com.eldanix.network.compute;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The borrowing side of {@code /v1/network/compute/jobs} on a neighbouring installation: submits
 * media under the permission token its owner granted us ({@code X-Node-Token}) and polls the job.
 * The neighbour is {@code network.compute.client.endpoint}, the token
 * {@code network.compute.client.token}.
 */
@Component
public class NeighbourComputeClient {

    /**
     * Parses both successful answers and error bodies.
     */
    private final ObjectMapper json;
    private final RestTemplate http;

    /**
     * Defaults to empty, so a missing property leaves the client unconfigured rather than failing
     * startup.
     */
    @Value("${network.compute.client.endpoint:}")
    private String endpoint;

    /**
     * Trimmed when sent; a whitespace-only value counts as unset in isConfigured.
     */
    @Value("${network.compute.client.token:}")
    private String token;

    public NeighbourComputeClient(ObjectMapper json) {
        this.json = json;
        // The client is built here rather than injected, so these timeouts apply only to this
        // component.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(Duration.ofSeconds(15));
        // A submit carries the whole media upload, so reads may wait up to ten minutes; a timeout
        // surfaces as a RestClientException and becomes Unreachable.
        factory.setReadTimeout(Duration.ofMinutes(10));
        this.http = new RestTemplate(factory);
    }

    /** The neighbour refused for good; {@code code} is its reason code. */
    public static class Refused extends RuntimeException {
        /**
         * Either the neighbour's own error code, HTTP_<status> when its body names none, or
         * NEIGHBOUR_NOT_CONFIGURED.
         */
        private final String code;

        public Refused(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The neighbour could not be reached or asked us to come back later. */
    public static class Unreachable extends RuntimeException {
        /**
         * No code is kept: the message is "code: message" for a retryable HTTP answer, or the
         * exception's class name and message for a transport failure.
         */
        public Unreachable(String message) {
            super(message);
        }
    }

    /**
     * Both values must be non-blank; exchange refuses every call otherwise.
     */
    public boolean isConfigured() {
        return endpoint != null && !endpoint.isBlank() && token != null && !token.isBlank();
    }

    /** Hands the media over; returns the neighbour's job id. */
    public String submit(String kind, String language, String requestKey, InputStream media, long length,
                         String fileName, String contentType) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        HttpHeaders partHeaders = new HttpHeaders();
        // A null or blank content type falls back to application/octet-stream.
        partHeaders.setContentType(contentType == null || contentType.isBlank()
                ? MediaType.APPLICATION_OCTET_STREAM : MediaType.parseMediaType(contentType));
        String name = fileName == null || fileName.isBlank() ? "media.bin" : fileName;
        partHeaders.setContentDispositionFormData("media", name);
        // Reporting the known length and name means the one-shot stream does not have to be read
        // just to measure it; it is read once, while the part is written. The caller's length must
        // match the stream.
        InputStreamResource resource = new InputStreamResource(media) {
            @Override public long contentLength() { return length; }
            @Override public String getFilename() { return name; }
        };
        form.add("media", new HttpEntity<>(resource, partHeaders));
        form.add("kind", kind);
        if (language != null && !language.isBlank()) form.add("language", language);
        if (requestKey != null && !requestKey.isBlank()) form.add("requestKey", requestKey);
        HttpHeaders headers = headers();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The answer is parsed JSON; a missing or null jobId reads as null through asText(null).
        JsonNode answer = exchange(base() + "/v1/network/compute/jobs", HttpMethod.POST, new HttpEntity<>(form, headers));
        String jobId = answer.path("jobId").asText(null);
        if (jobId == null || jobId.isBlank()) {
            // Treated as retryable, since nothing was refused.
            throw new Unreachable("The neighbour accepted the work without naming a job");
        }
        return jobId;
    }

    /** The neighbour's current view of the job: {@code state}, {@code result}, {@code error}. */
    public JsonNode poll(String remoteJobId) {
        // The id is appended as given, with no encoding.
        return exchange(base() + "/v1/network/compute/jobs/" + remoteJobId, HttpMethod.GET, new HttpEntity<>(headers()));
    }

    /**
     * Every call passes through here, so the configuration check and error mapping apply to both
     * submit and poll.
     */
    private JsonNode exchange(String url, HttpMethod method, HttpEntity<?> entity) {
        if (!isConfigured()) {
            throw new Refused("NEIGHBOUR_NOT_CONFIGURED", "No neighbouring installation is configured to ask");
        }
        try {
            ResponseEntity<String> response = http.exchange(url, method, entity, String.class);
            // An empty body becomes an empty object, which submit then rejects for lacking a
            // jobId.
            return json.readTree(response.getBody() == null ? "{}" : response.getBody());
        } catch (HttpStatusCodeException e) {
            // Yields the body's error object, or an empty or missing node whose lookups fall back
            // to the defaults below.
            JsonNode error = readError(e.getResponseBodyAsString());
            // For example, a 403 with error.code REVOKED gives REVOKED; a bare 403 gives HTTP_403.
            String code = error.path("code").asText("HTTP_" + e.getStatusCode().value());
            String message = error.path("message").asText("The neighbour answered " + e.getStatusCode().value());
            // The neighbour says whether asking again may help; without a body, server trouble
            // and throttling are worth another try.
            boolean retryable = error.has("retryable") ? error.path("retryable").asBoolean(false)
                    : e.getStatusCode().is5xxServerError() || e.getStatusCode().value() == 429;
            // A bare 503 becomes Unreachable "HTTP_503: The neighbour answered 503"; a 404 marked
            // retryable false becomes Refused.
            if (retryable) throw new Unreachable(code + ": " + message);
            throw new Refused(code, message);
        } catch (RestClientException e) {
            // Connection failures and timeouts land here and are always retryable.
            throw new Unreachable(e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (java.io.IOException e) {
            // Only JSON parse failures reach here, and they are treated as retryable.
            throw new Unreachable("The neighbour's answer is not JSON");
        }
    }

    private JsonNode readError(String body) {
        try {
            // Anything unparseable yields an empty object, so the status-based defaults take over.
            return json.readTree(body == null || body.isBlank() ? "{}" : body).path("error");
        } catch (Exception e) {
            return json.createObjectNode();
        }
    }

    private HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        // Built before exchange checks the configuration; a blank token only makes a header that
        // is never sent.
        headers.set("X-Node-Token", token.trim());
        headers.setAccept(java.util.List.of(MediaType.APPLICATION_JSON));
        return headers;
    }

    private String base() {
        // Trailing slashes are stripped so paths join with a single slash, e.g. " host/api// "
        // becomes "host/api".
        String b = endpoint.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }
}
