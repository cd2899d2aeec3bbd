/*
 * Finds people on Wikidata by name and turns each matching entity's P18 image into a Commons file
 * link, returning up to four candidates. search calls wbsearchentities, filters results by
 * description and label with PersonPhotoSearchService checks, then calls wbgetclaims for each
 * entity that passes. Every request goes through get, which maps a non-200 status to "{}" so
 * parsing finds nothing instead of failing. An exception stops the loop but keeps the candidates
 * already collected.
 */
package com.eldanix.directory.photo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Викиданные: поиск людей по имени и их портретов (P18). Сетевые сбои
 * не пробрасываются — возвращается то, что успели найти.
 */
@Service
@Profile("server")
public class PersonWikidataSource {

    private static final Logger log = LoggerFactory.getLogger(PersonWikidataSource.class);

    /** Сколько кандидатов из этого источника максимум. */
    private static final int LOOK_AT = 4;

    private final HttpClient client =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private final ObjectMapper mapper = new ObjectMapper();

    /** Адреса Викиданных и Викисклада (стенд-ин в тестах). */
    @Value("${directory.photo.wikidata.url:https://www.wikidata.org}")
    private String wikidataUrl;

    @Value("${directory.photo.commons.url:https://commons.wikimedia.org}")
    private String commonsUrl;

    // ---- Викиданные --------------------------------------------------------

    /**
     * Ищет сущности по имени, оставляет похожие на людей с совпадающим именем
     * и берёт у них портрет из свойства P18.
     */
    public List<PersonPhotoCandidate> search(String name, String language) {
        if (name == null || name.isBlank()) return List.of();
        List<PersonPhotoCandidate> out = new ArrayList<>();
        try {
            for (JsonNode entity : searchEntities(name, language)) {
                String id = entity.path("id").asText("");
                // Falls back to the queried name when the entity has no label.
                String label = entity.path("label").asText(name);
                String description = text(entity.path("description"));
                if (id.isBlank()) continue;
                // Викиданные ищут все сущности подряд — отсеиваем те, что по описанию не люди.
                if (description != null && !PersonPhotoSearchService.looksLikePerson(description)) continue;
                if (!PersonPhotoSearchService.nameMatches(name, label)) continue;
                // Costs one extra HTTP request per entity that survives the filters, which is at
                // most six because the search asks for limit=6.
                String imageUrl = imageOf(id);
                if (imageUrl == null) continue;
                out.add(new PersonPhotoCandidate(imageUrl,
                        wikidataUrl + "/wiki/" + id, label, description, "WIKIDATA", null));
                if (out.size() >= LOOK_AT) break;
            }
        } catch (Exception unreachable) {
            // Restores the interrupt flag before logging so the interruption is not lost.
            if (unreachable instanceof InterruptedException) Thread.currentThread().interrupt();
            log.debug("Викиданные не ответили: {}", unreachable.getClass().getSimpleName());
        }
        return out;
    }

    private List<JsonNode> searchEntities(String name, String lang) throws Exception {
        String url = wikidataUrl + "/w/api.php?action=wbsearchentities"
                + "&format=json&type=item&language=" + lang + "&uselang=" + lang
                + "&limit=6&search=" + URLEncoder.encode(name.trim(), StandardCharsets.UTF_8);
        JsonNode root = mapper.readTree(get(url));
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode item : root.path("search")) out.add(item);
        return out;
    }

    /** P18 — «изображение». Берём первое непустое значение. */
    private String imageOf(String entityId) throws Exception {
        String url = wikidataUrl + "/w/api.php?action=wbgetclaims&format=json"
                + "&property=P18&entity=" + URLEncoder.encode(entityId, StandardCharsets.UTF_8);
        JsonNode claims = mapper.readTree(get(url)).path("claims").path("P18");
        for (JsonNode claim : claims) {
            String file = text(claim.path("mainsnak").path("datavalue").path("value"));
            if (file == null || file.isBlank()) continue;
            // URLEncoder turns spaces into '+', which a path would not read as a space, so they
            // become %20, e.g. "A b.jpg" gives "A%20b.jpg"; width=600 asks for a scaled copy.
            return commonsUrl + "/wiki/Special:FilePath/"
                    + URLEncoder.encode(file, StandardCharsets.UTF_8).replace("+", "%20")
                    + "?width=600";
        }
        // Also covers a failed request, because "{}" has no claims to iterate.
        return null;
    }

    // ---- HTTP --------------------------------------------------------------

    private String get(String url) throws Exception {
        HttpResponse<String> r = client.send(
                HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "PhotoDirectory/1.0 (https://photo-directory.example)")
                        .timeout(Duration.ofSeconds(12)).GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Returning "{}" on any other status lets readTree succeed and every path lookup yield a
        // missing node, so callers' loops run zero times.
        return r.statusCode() == 200 ? r.body() : "{}";
    }

    /** Текст узла: строка — как есть, иначе его JSON; пустое или отсутствующее — null. */
    private static String text(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) return null;
        // A non-text node, such as an object value, is returned as its JSON text; blank text
        // counts as absent.
        String s = node.isTextual() ? node.asText() : node.toString();
        return s == null || s.isBlank() ? null : s;
    }
}
