/*
 * Asks a model that has the web_search tool for pages likely to show a named person's photo, and
 * turns its reply into at most six deduplicated pages. findPages builds the request once and wraps
 * the routed call in spend.charge, with an estimate based on payload length. search does the HTTP
 * POST to each stop's /responses endpoint. The raw response body feeds both parsePages, which cuts
 * a JSON array out of the reply's text, and responsesUsage, which reports token counts for the
 * final charge. A blank name, a route with no stops or any exception gives an empty list instead
 * of an error.
 */
package com.eldanix.directory.photo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Answer;
import com.eldanix.ai.registry.HttpResult;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiPayer;
import com.eldanix.aigate.AiSpend;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Поиск страниц человека по имени во всём вебе: модель с инструментом
 * {@code web_search} возвращает список страниц, где может быть его фотография.
 *
 * <p>Расход списывается через {@link AiSpend}: оценка по длине запроса, итог —
 * по {@code usage} ответа. Если ключа нет или поиск не удался, возвращается
 * пустой список.
 */
@Service
@Profile("server")
public class PersonWebSearchService {

    private static final Logger log = LoggerFactory.getLogger(PersonWebSearchService.class);

    /** Сколько страниц просить у модели и сколько оставлять из ответа. */
    private static final int PAGES = 6;

    private final AiRouter router;
    private final AiSpend spend;
    private final AiEstimate estimate;
    private final AiPayer payers;

    /** Модель для веб-поиска. */
    @Value("${directory.photo.search.model:gpt-4.1-mini}")
    private String model;

    /**
     * Builds the payload and reads the answer in findPages; parsePages creates its own mapper
     * because it is static.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient client;

    @Autowired
    public PersonWebSearchService(AiRouter router,
                                   AiSpend spend,
                                   AiEstimate estimate,
                                   AiPayer payers) {
        // Supplies a client with a 10-second connect timeout; the package-private constructor
        // accepts any HttpClient instead.
        this(router, spend, estimate, payers,
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build());
    }

    PersonWebSearchService(AiRouter router,
                            AiSpend spend,
                            AiEstimate estimate,
                            AiPayer payers,
                            HttpClient client) {
        this.router = router;
        this.spend = spend;
        this.estimate = estimate;
        this.payers = payers;
        this.client = client;
    }

    /** Найденная веб-страница: адрес и, если модель назвала, заголовок. */
    public record Page(String url, String title) {}

    /**
     * Ищет страницы, посвящённые этому человеку, спрашивая у web-search модели.
     * Пустой список — и поиска не было, и ничего не нашлось; причину пишет лог.
     *
     * @param hint уточнение к имени, дописывается к запросу через запятую
     */
    public List<Page> findPages(UUID askingUserId, UUID workspaceId,
                                 String name, String hint) {
        // Returning here comes before routing and charging, so a blank name costs nothing.
        if (name == null || name.isBlank()) return List.of();

        Route route = router.resolve(AiFeature.PERSON_SEARCH, model);
        // With no stops the route has nowhere to send the request, so the method returns before
        // any charge is opened.
        if (route.stops().isEmpty()) {
            log.info("[directory-photo] ключа для веб-поиска нет — ищем только по открытым источникам");
            return List.of();
        }

        String who = name.trim();
        // The hint is trimmed and appended, e.g. name " N " with hint " H " becomes "N, H"; a null
        // or blank hint leaves just the trimmed name.
        if (hint != null && !hint.isBlank()) who = who + ", " + hint.trim();
        try {
            // The body has two keys: tools, holding a single web_search tool, and input, the
            // prompt text naming the person.
            String payload = mapper.writeValueAsString(Map.of(
                    "tools", List.of(Map.<String, Object>of("type", "web_search")),
                    "input",
                    "Найди страницы про человека: " + who + ".\n"
                    + "Поищи НЕСКОЛЬКИМИ способами и объедини найденное:\n"
                    + "1) профиль в профессиональной сети;\n"
                    + "2) страница этого человека на сайте его компании, раздел «руководство» или «команда»;\n"
                    + "3) новость о назначении или пресс-релиз компании;\n"
                    + "4) интервью или комментарий в отраслевом издании;\n"
                    + "5) программа конференции, где он выступал, — там обычно портрет;\n"
                    + "6) то же имя латиницей, если оно записано кириллицей.\n"
                    + "Нужны страницы, где есть его фотография. Ответь ТОЛЬКО списком JSON вида "
                    + "[{\"url\":\"…\",\"title\":\"…\"}], не более " + PAGES + " записей, без пояснений. "
                    + "Если это точно другой человек — не включай его. Ничего не выдумывай: только те адреса, "
                    + "которые нашёл."));

            // The estimate counts roughly one token per four payload characters, e.g. a
            // 2,000-character payload is estimated at 500 tokens; the paying workspace is resolved
            // from the asking user and the given workspace.
            AiSpend.Context context = new AiSpend.Context(
                    payers.workspaceOf(askingUserId, workspaceId), askingUserId,
                    "PERSON_SEARCH", route.chargedModelId(),
                    estimate.editor(route.chargedModelId(), payload.length() / 4));
            // The lambda's Outcome carries the parsed pages, the answering model read from the
            // response and its usage, so the final charge reflects actual tokens rather than the
            // estimate.
            return spend.charge(context, () -> {
                Answer<String> answer = router.execute(route, AiFeature.PERSON_SEARCH,
                        () -> payload, this::search);
                // readTree throws on a body that is not JSON; an exception that reaches the outer
                // catch turns into an empty list.
                var root = mapper.readTree(answer.value());
                return new AiSpend.Outcome<>(parsePages(answer.value()),
                        AiSpend.answeredModelOf(root),
                        responsesUsage(root.path("usage")));
            });
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception failure) {
            // Only the message is logged, not the stack trace.
            log.warn("[directory-photo] веб-поиск не удался: {}", failure.getMessage());
            return List.of();
        }
    }

    /**
     * Passed to router.execute as the per-stop call with the payload string, it posts with the
     * stop's key as a bearer token and a 45-second request timeout. A non-200 status is logged but
     * still returned as an HttpResult with its body rather than thrown.
     */
    private HttpResult<String> search(Stop stop, String payload) throws Exception {
        HttpResponse<String> r = client.send(
                HttpRequest.newBuilder(URI.create(stop.endpoint("/responses")))
                        .header("Authorization", "Bearer " + stop.apiKey())
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(45))
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (r.statusCode() != 200) {
            log.warn("[directory-photo] веб-поиск ответил {}", r.statusCode());
        }
        return new HttpResult<>(r.statusCode(), r.body());
    }

    /** Токены из {@code usage} Responses-API; без него — нули. */
    static AiSpend.Usage responsesUsage(com.fasterxml.jackson.databind.JsonNode usage) {
        // A missing usage field reaches here as a missing node, which is not an object, so the
        // spend is settled with zero tokens.
        if (usage == null || !usage.isObject()) return AiSpend.Usage.tokens(0, 0);
        // Arguments go in this order: input, cached input, output, reasoning, then a fixed 0. Any
        // absent nested field defaults to 0 through asInt(0).
        return new AiSpend.Usage(
                usage.path("input_tokens").asInt(0),
                usage.path("input_tokens_details").path("cached_tokens").asInt(0),
                usage.path("output_tokens").asInt(0),
                usage.path("output_tokens_details").path("reasoning_tokens").asInt(0),
                0);
    }

    /** Достаёт из ответа Responses-API список из JSON-кандидатов. */
    static List<Page> parsePages(String responseBody) {
        try {
            ObjectMapper om = new ObjectMapper();
            var root = om.readTree(responseBody);
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            String raw = text.toString();
            // The span runs from the first '[' to the last ']' across all collected text. For
            // example, "see [{...}] done" yields the array. No bracket, or a ']' that comes before
            // the '[', gives an empty list; a span that is not valid JSON throws and also ends as
            // an empty list.
            int start = raw.indexOf('[');
            int end = raw.lastIndexOf(']');
            if (start < 0 || end <= start) return List.of();
            var arr = om.readTree(raw.substring(start, end + 1));
            List<Page> out = new ArrayList<>();
            Set<String> urls = new LinkedHashSet<>();
            for (var it : arr) {
                String url = it.path("url").asText("").trim();
                String title = it.path("title").asText("").trim();
                // Адрес обязателен и должен начинаться с http; повторы отбрасываются.
                if (url.isBlank() || !url.startsWith("http")) continue;
                // Duplicates are checked by exact string after trimming, so two addresses that
                // differ only by a trailing slash are both kept.
                if (!urls.add(url)) continue;
                out.add(new Page(url, title));
                if (out.size() >= PAGES) break;
            }
            return out;
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Walks the tree depth-first and appends every textual node, each followed by a newline, so
     * ids, roles and annotation strings land beside the model's answer; numbers, booleans and
     * nulls are skipped.
     */
    private static void collectText(com.fasterxml.jackson.databind.JsonNode node, StringBuilder out) {
        if (node.isTextual()) {
            out.append(node.asText()).append('\n');
            return;
        }
        for (var child : node) collectText(child, out);
    }
}
