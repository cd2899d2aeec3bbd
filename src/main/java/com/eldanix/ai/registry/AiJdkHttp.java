/*
 * Implements the outgoing HTTP boundary on the JDK HttpClient. GET uses a 15-second request
 * timeout. POST sends a JSON body with a 120-second timeout. Both share one client that has a
 * 15-second connect timeout and follows redirects. A non-blank API key becomes a Bearer header.
 * Once a request is built, every outcome, including timeouts, interruption and other errors, comes
 * back as an AiHttpAnswer with status 0 and a message instead of an exception.
 */
package com.eldanix.ai.registry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

import org.springframework.stereotype.Service;

/**
 * Исходящий HTTP поверх {@link HttpClient}.
 */
@Service
public class AiJdkHttp implements AiHttp {

    /** Таймаут запросов GET и соединения. */
    private static final Duration LIST_TIMEOUT = Duration.ofSeconds(15);

    /** Таймаут запросов POST. */
    private static final Duration SAMPLE_TIMEOUT = Duration.ofSeconds(120);

    /**
     * One client is created per bean and reused by every request. NORMAL follows redirects except
     * from HTTPS to HTTP.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(LIST_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @Override
    public AiHttpAnswer get(String url, String apiKey) {
        return send(request(url, apiKey, LIST_TIMEOUT).GET().build());
    }

    @Override
    public AiHttpAnswer post(String url, String apiKey, String json) {
        HttpRequest request = request(url, apiKey, SAMPLE_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        return send(request);
    }

    private static HttpRequest.Builder request(String url, String apiKey, Duration timeout) {
        // URI.create runs here, outside send's try block, so a malformed url throws
        // IllegalArgumentException to the caller instead of becoming an answer.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(timeout);
        // Без ключа запрос уходит без заголовка авторизации.
        if (apiKey != null && !apiKey.isBlank()) {
            builder.header("Authorization", "Bearer " + apiKey);
        }
        return builder;
    }

    private AiHttpAnswer send(HttpRequest request) {
        try {
            // Non-2xx statuses count as answers, not errors; callers check them with ok() or
            // rejected().
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return new AiHttpAnswer(response.statusCode(), response.body(), null);
        } catch (HttpTimeoutException slow) {
            // The message reports the request's own timeout, for example 120 s for a POST and 15 s
            // for a GET.
            long seconds = request.timeout().map(Duration::toSeconds).orElse(0L);
            return new AiHttpAnswer(0, null, "нет ответа за " + seconds + " с");
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return new AiHttpAnswer(0, null, "Проверка прервана");
        } catch (Exception failure) {
            // Любая иная ошибка возвращается как ответ, а не исключение.
            return new AiHttpAnswer(0, null, String.valueOf(failure.getMessage()));
        }
    }
}
