/*
 * Fetches a provider price list with one GET that sends no key, and turns every failure into an
 * empty result. A non-2xx status, an I/O error, a malformed URL and an interrupt each yield empty,
 * so callers only need to check whether a body came back.
 */
package com.eldanix.ai.registry;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Read-only {@link AiPriceHttp}: один GET без ключа. */
@Component
public class AiPriceHttpClient implements AiPriceHttp {

    private static final Logger log = LoggerFactory.getLogger(AiPriceHttpClient.class);
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(20);

    /**
     * The client is built once per component and reused for every call; only the connect timeout
     * lives here, while the 20-second response timeout is set on each request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    @Override
    public Optional<String> get(String url) {
        try {
            HttpResponse<String> resp = http.send(
                    HttpRequest.newBuilder(URI.create(url)).GET().timeout(READ_TIMEOUT).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Integer division groups codes by hundreds: 204 / 100 is 2 and passes, while 301 /
            // 100 is 3 and is rejected.
            if (resp.statusCode() / 100 != 2) {
                log.warn("ai-registry: прайс {} ответил {}", url, resp.statusCode());
                return Optional.empty();
            }
            return Optional.ofNullable(resp.body());
        } catch (InterruptedException e) {
            // Catching the exception clears the thread's interrupt flag, so it is set again for
            // code further up the stack.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            log.warn("ai-registry: прайс {} не прочитан: {}", url, e.toString());
            return Optional.empty();
        }
    }
}
