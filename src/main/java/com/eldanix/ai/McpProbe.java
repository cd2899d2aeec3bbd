package com.eldanix.ai;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Проба адреса MCP-сервера перед сохранением.
 *
 * Шлёт запрос {@code initialize} и по ответу (статус, заголовки, тело)
 * решает, отвечает ли по адресу MCP.
 *
 * Ошибки сети и формата возвращаются как {@link Result}, а не исключения.
 */
@Component
public class McpProbe {

    /**
     * Logs only the debug line for a request that could not be sent. All other outcomes are
     * returned as a Result.
     */
    private static final Logger log = LoggerFactory.getLogger(McpProbe.class);

    /** Таймаут соединения и запроса. */
    private static final Duration TIMEOUT = Duration.ofSeconds(3);

    /* Тело запроса {@code initialize} протокола MCP. */
    private static final String INITIALIZE = """
        {"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18","capabilities":{},"clientInfo":{"name":"layers-admin-probe","version":"1"}}}""";

    private final HttpClient http;

    /** Итог проверки: состояние и причина для показа. */
    public record Result(String state, String reason) {
        public static final String MALFORMED = "MALFORMED";
        public static final String UNREACHABLE = "UNREACHABLE";
        public static final String NOT_MCP = "NOT_MCP";
        public static final String OK = "OK";

        public boolean reachable() { return OK.equals(state); }
    }

    /* Последняя проверка: адрес и её результат. */
    private record Checked(String url, Result result) {}

    /**
     * One immutable pair is swapped in whole, so a reader always sees a url with its own result.
     * Only the latest check from any thread is kept.
     */
    private volatile Checked last;

    @Autowired
    public McpProbe() {
        // The connect timeout is set here and the request timeout per request in probe(), so one
        // probe waits about 3 s for each phase.
        this(HttpClient.newBuilder().connectTimeout(TIMEOUT).build());
    }

    /**
     * Takes the client from outside, so another HttpClient can be supplied.
     */
    McpProbe(HttpClient http) {
        this.http = http;
    }

    /**
     * Проверка формата адреса без обращения к сети: схема http/https и непустой хост.
     *
     * @return пусто — адрес выглядит как адрес (или не задан); иначе готовый результат «не вышло».
     */
    public Optional<Result> validate(String url) {
        // A blank address is not a format error here. check() reports it as UNREACHABLE instead.
        if (url == null || url.isBlank()) return Optional.empty();
        final URI uri;
        try {
            // The URI constructor accepts relative strings, so scheme and host are checked next.
            // "example.com/mcp" has no scheme and fails as MALFORMED.
            uri = new URI(url.trim());
        } catch (URISyntaxException notAnUri) {
            return Optional.of(new Result(Result.MALFORMED, "Это не похоже на адрес: " + url.trim()));
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return Optional.of(new Result(Result.MALFORMED, "Адрес должен начинаться с http:// или https://"));
        }
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            return Optional.of(new Result(Result.MALFORMED, "В адресе не указан хост"));
        }
        return Optional.empty();
    }

    /**
     * Сначала формат, потом само подсоединение. Пустой адрес считается недоступным.
     */
    public Result check(String url) {
        Result malformed = validate(url).orElse(null);
        if (malformed != null) return remember(url, malformed);
        if (url == null || url.isBlank()) {
            return remember(url, new Result(Result.UNREACHABLE, "Адрес не задан"));
        }
        // Every outcome, including malformed and blank input, goes through remember(), so
        // lastKnownFor() can see it.
        return remember(url, probe(url.trim()));
    }

    /**
     * Результат последней проверки, если она была для этого же адреса, иначе пусто.
     * Новой пробы не делает.
     */
    public Optional<Result> lastKnownFor(String url) {
        Checked seen = last;
        if (seen == null || url == null) return Optional.empty();
        // The stored url is already trimmed, so only the argument needs trimming. A null argument
        // never matches, even a stored null.
        return (seen.url() != null && seen.url().equals(url.trim()))
            ? Optional.of(seen.result()) : Optional.empty();
    }

    private Result probe(String url) {
        // probe() is reached only after validate() parsed this same trimmed string, so URI.create
        // does not throw here.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(TIMEOUT)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .POST(HttpRequest.BodyPublishers.ofString(INITIALIZE))
            .build();
        try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            return readResponse(response);
        } catch (IOException noConnection) {
            return new Result(Result.UNREACHABLE, "По адресу никто не ответил: " + noConnection.getMessage());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return new Result(Result.UNREACHABLE, "Проверка прервана");
        } catch (RuntimeException badUrl) {
            log.debug("проба MCP по адресу {} не состоялась: {}", url, badUrl.getMessage());
            return new Result(Result.MALFORMED, "Это не похоже на адрес: " + url);
        }
    }

    /**
     * <ul>
     *   <li>{@code 2xx} с заголовками MCP или телом JSON-RPC → OK, иначе NOT_MCP;</li>
     *   <li>{@code 401/403} с заголовками MCP → OK, иначе NOT_MCP;</li>
     *   <li>прочие статусы → NOT_MCP.</li>
     * </ul>
     */
    private static Result readResponse(HttpResponse<String> response) {
        int status = response.statusCode();
        // Computed once and used by both the 2xx and the 401/403 branches.
        boolean speaksMcp = looksLikeMcp(response);
        if (status >= 200 && status < 300) {
            // The body check is a plain substring search, so an event-stream reply carrying the
            // JSON-RPC message in a data line also passes.
            if (speaksMcp || hasJsonRpcBody(response.body())) return new Result(Result.OK, "");
            return new Result(Result.NOT_MCP,
                "По адресу отвечает не MCP: ответ без признаков протокола");
        }
        /* отказ в доступе засчитывается, только если ответ несёт признаки MCP */
        if (status == 401 || status == 403) {
            // A server that refuses the probe but sends MCP headers is still counted as a
            // reachable MCP server.
            if (speaksMcp) return new Result(Result.OK, "");
            return new Result(Result.NOT_MCP,
                "По адресу отвечает не MCP, а что-то другое: " + status + " без заголовков протокола");
        }
        return new Result(Result.NOT_MCP, "По адресу отвечает не MCP: " + status);
    }

    private static boolean looksLikeMcp(HttpResponse<String> response) {
        // HttpHeaders looks up names case-insensitively, so "mcp-session-id" matches too.
        if (response.headers().firstValue("Mcp-Session-Id").isPresent()) return true;
        /* WWW-Authenticate со ссылкой на resource_metadata тоже признак MCP-сервера */
        return response.headers().allValues("WWW-Authenticate").stream()
            .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains("resource_metadata"));
    }

    private static boolean hasJsonRpcBody(String body) {
        return body != null && body.contains("\"jsonrpc\"");
    }

    private Result remember(String url, Result result) {
        // The url is stored trimmed, the same form lastKnownFor() compares against.
        last = new Checked(url == null ? null : url.trim(), result);
        return result;
    }
}
