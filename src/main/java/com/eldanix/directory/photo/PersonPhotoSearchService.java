package com.eldanix.directory.photo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.service.unfurl.LinkPreviewService;
import com.eldanix.service.unfurl.LinkPreviewService.LinkPreview;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Поиск кандидатов на фото персоны.
 *
 * <p><b>Веб.</b> Берём страницы поиска ({@link PersonWebSearchService}) и
 * картинки с них. Если сервер умеет узнавать лица, берём только фотографии
 * с одним крупным лицом; иначе — картинку-обложку страницы.
 *
 * <p><b>Энциклопедии</b> (Wikidata, Википедия) добирают недостающее, причём
 * статьи Википедии подходят только когда их описание похоже на описание
 * человека, а заголовок совпадает с именем.
 */
@Service
@Profile("server")
public class PersonPhotoSearchService {

    private static final Logger log = LoggerFactory.getLogger(PersonPhotoSearchService.class);

    /** Потолок кандидатов, который видит пользователь. */
    private static final int LIMIT = 9;

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final ObjectMapper mapper = new ObjectMapper();

    /** Адрес Википедии; {language} заменяется языком ("ru", "en"). */
    @Value("${directory.photo.wikipedia.url:https://{language}.wikipedia.org}")
    private String wikipediaBase;

    private final PersonWebSearchService webSearch;
    private final LinkPreviewService linkPreview;

    /**
     * {@code required=false}: без распознавания лиц страница всё равно даёт
     * свою картинку-обложку.
     */
    @Autowired(required = false)
    private PersonPortraitPicker portraits;

    /** Без Wikidata эта ветка молчит. */
    @Autowired(required = false)
    private PersonWikidataSource wikidata;

    public PersonPhotoSearchService(PersonWebSearchService webSearch, LinkPreviewService linkPreview) {
        this.webSearch = webSearch;
        this.linkPreview = linkPreview;
    }

    /**
     * Кандидаты по имени: сначала веб, затем Wikidata и Википедия по-русски
     * и по-английски, пока не наберётся потолок.
     * {@code hint} — необязательная подсказка про человека, добавляется к запросу.
     */
    public List<PersonPhotoCandidate> search(UUID askingUserId, UUID workspaceId, String name, String hint) {
        // A null or blank name returns an empty list without calling any source.
        if (name == null || name.isBlank()) return List.of();
        // Only Wikipedia receives the combined query. Web search gets the name and the hint
        // separately, and Wikidata gets only the name.
        String query = hint == null || hint.isBlank() ? name.trim() : name.trim() + " " + hint.trim();
        List<PersonPhotoCandidate> found = new ArrayList<>(fromWeb(askingUserId, workspaceId, name, hint));
        // A further source is asked only while the total is below LIMIT, so the list can run past
        // LIMIT here and dedupe trims it back. Dedupe can also drop items, so the result may hold
        // fewer than LIMIT even when later sources were skipped.
        if (found.size() < LIMIT) found.addAll(wikidata(name, "ru"));
        if (found.size() < LIMIT) found.addAll(wikidata(name, "en"));
        if (found.size() < LIMIT) found.addAll(wikipedia(query, "ru"));
        if (found.size() < LIMIT) found.addAll(wikipedia(query, "en"));
        // Source order is kept, so a web hit wins over an encyclopedia hit for the same file.
        return dedupe(found);
    }

    private List<PersonPhotoCandidate> fromWeb(UUID askingUserId, UUID workspaceId, String name, String hint) {
        List<PersonPhotoCandidate> result = new ArrayList<>();
        // This is decided once per call. When it is true, portraits is non-null, and imagesOn
        // relies on that.
        boolean byFace = portraits != null && portraits.canTellFaces();
        for (PersonWebSearchService.Page page : webSearch.findPages(askingUserId, workspaceId, name, hint)) {
            // The preview is fetched even in face mode, because the title, description and site
            // name still come from it.
            Optional<LinkPreview> preview = linkPreview.preview(page.url(), false, LinkPreviewService.Options.RAW);
            // If the preview title is blank, the search result's own title is used.
            String title = preview.map(LinkPreview::title).filter(t -> !t.isBlank()).orElse(page.title());
            for (String image : imagesOn(page, preview.orElse(null), byFace)) {
                result.add(new PersonPhotoCandidate(
                        image, page.url(), title,
                        preview.map(LinkPreview::description).orElse(null),
                        preview.map(LinkPreview::siteName).filter(s -> !s.isBlank()).orElse("WEB"), null));
                // Returns as soon as LIMIT is reached, so the remaining pages are never previewed.
                if (result.size() >= LIMIT) return result;
            }
        }
        return result;
    }

    private List<PersonPhotoCandidate> wikidata(String name, String language) {
        return wikidata == null ? List.of() : wikidata.search(name, language);
    }

    /**
     * Убираем одну и ту же фотографию из разных источников. Сравниваем по
     * имени файла без параметров запроса, а не по адресу целиком.
     */
    private static List<PersonPhotoCandidate> dedupe(List<PersonPhotoCandidate> found) {
        Set<String> seen = new LinkedHashSet<>();
        List<PersonPhotoCandidate> result = new ArrayList<>();
        for (PersonPhotoCandidate candidate : found) {
            if (candidate == null || candidate.imageUrl() == null) continue;
            String key = candidate.imageUrl();
            int slash = key.lastIndexOf('/');
            if (slash >= 0 && slash + 1 < key.length()) key = key.substring(slash + 1);
            int question = key.indexOf('?');
            // Because the test is question > 0, a key that starts with '?' stays unchanged.
            if (question > 0) key = key.substring(0, question);
            if (!seen.add(key)) continue;
            result.add(candidate);
            // Caps the combined list at LIMIT, and the first occurrence of a key wins.
            if (result.size() >= LIMIT) break;
        }
        return result;
    }

    /**
     * С такой страницы берём портреты, если умеем видеть лица.
     *
     * <p>Не умеем — берём обложку как есть.
     */
    private List<String> imagesOn(PersonWebSearchService.Page page, LinkPreview preview, boolean byFace) {
        // In face mode the cover image is never used, even when no portrait passes.
        if (byFace) return portraits.portraitsOn(page.url());
        return preview != null && preview.image() != null && !preview.image().isBlank()
                ? List.of(preview.image()) : List.of();
    }

    /**
     * Совпадает ли заголовок с запросом: хотя бы одно слово длиннее трёх букв
     * (у слов длиннее пяти — без последней буквы) встречается в заголовке
     * как есть или в транслите.
     */
    static boolean nameMatches(String query, String title) {
        if (query == null || title == null) return false;
        String haystack = title.toLowerCase(Locale.ROOT);
        String latin = latin(haystack);
        // Splits on any run of characters that are neither letters nor digits. Words from the hint
        // count as well.
        for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() <= 3) continue;
            // Dropping one letter lets case endings match: "иванов" (6 letters) gives the root
            // "ивано", which is found in "иванова". Words of 4–5 letters are compared whole.
            String root = word.length() > 5 ? word.substring(0, word.length() - 1) : word;
            if (haystack.contains(root)) return true;
            String rootLatin = latin(root);
            // Transliteration only matters when the root had Cyrillic letters: "ивано" becomes
            // "ivano", which matches the title "Ivanov".
            if (!rootLatin.equals(root) && latin.contains(rootLatin)) return true;
        }
        return false;
    }

    /** Приблизительный транслит кириллицы, ровно чтобы имя встретилось в другом письме. */
    private static String latin(String value) {
        // Extra capacity, since some letters expand to two to four Latin characters.
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (char letter : value.toCharArray()) {
            // Only lowercase Cyrillic is mapped, and callers lowercase first. Latin letters,
            // digits and everything else pass through unchanged.
            out.append(switch (letter) {
                case 'а' -> "a";
                case 'б' -> "b";
                case 'в' -> "v";
                case 'г' -> "g";
                case 'д' -> "d";
                case 'е', 'ё' -> "e";
                case 'ж' -> "zh";
                case 'з' -> "z";
                case 'и', 'й', 'ы' -> "i";
                case 'к' -> "k";
                case 'л' -> "l";
                case 'м' -> "m";
                case 'н' -> "n";
                case 'о' -> "o";
                case 'п' -> "p";
                case 'р' -> "r";
                case 'с' -> "s";
                case 'т' -> "t";
                case 'у' -> "u";
                case 'ф' -> "f";
                case 'х' -> "kh";
                case 'ц' -> "ts";
                case 'ч' -> "ch";
                case 'ш' -> "sh";
                case 'щ' -> "shch";
                case 'ъ', 'ь' -> "";
                case 'э' -> "e";
                case 'ю' -> "yu";
                case 'я' -> "ya";
                default -> String.valueOf(letter);
            });
        }
        return out.toString();
    }

    /**
     * Эмпирика: описание похоже на человека, если оно есть и не содержит
     * слов, обозначающих место, организацию, произведение и т. п.
     */
    static boolean looksLikePerson(String description) {
        // Articles without a description never qualify.
        if (description == null || description.isBlank()) return false;
        String value = description.toLowerCase(Locale.ROOT);
        for (String place : new String[]{"город", "посёлок", "поселок", "село", "деревня",
                "река", "озеро", "улица", "станция", "район", "область", "край", "остров",
                "гора", "здание", "компания", "организация", "предприятие", "фильм", "альбом",
                "песня", "книга", "роман", "университет", "институт", "школа", "музей",
                "театр", "завод", "премия", "корабль", "самолёт",
                "city", "town", "village", "river", "lake", "street", "station", "district",
                "region", "island", "mountain", "building", "company", "organization",
                "film", "album", "song", "book", "novel", "university", "institute",
                "school", "museum", "theatre", "theater", "award", "ship", "aircraft"}) {
            // This is a plain substring test, not a whole-word one, so a longer word that contains
            // a listed word also rejects the description.
            if (value.contains(place)) return false;
        }
        return true;
    }

    /** Адрес поиска по Википедии — вынесено, чтобы проверять без сети. */
    static String wikipediaUrl(String base, String query, String language) {
        // The search and the image lists are both capped at LIMIT. %7C is the encoded '|' that
        // separates prop values. language is inserted unencoded; search passes only "ru" and "en".
        return base.replace("{language}", language) + "/w/api.php"
                + "?action=query&format=json&generator=search&gsrlimit=" + LIMIT
                + "&gsrsearch=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&prop=pageimages%7Cdescription&piprop=original%7Cthumbnail"
                + "&pithumbsize=320&pilimit=" + LIMIT;
    }

    /** Кандидаты из Википедии; при любой ошибке — пусто. */
    private List<PersonPhotoCandidate> wikipedia(String query, String language) {
        String url = wikipediaUrl(wikipediaBase, query, language);
        try {
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .header("User-Agent", "LayersDirectory/1.0 (https://directory.example)")
                            .timeout(Duration.ofSeconds(15)).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status other than 200 gives an empty list without logging.
            if (response.statusCode() != 200) return List.of();
            // Pages arrive as an object keyed by page id, and iteration walks its values. A
            // response without query.pages yields a missing node, which iterates as empty.
            JsonNode pages = mapper.readTree(response.body()).path("query").path("pages");
            List<PersonPhotoCandidate> result = new ArrayList<>();
            for (JsonNode page : pages) {
                JsonNode image = page.path("original");
                if (image.isMissingNode() || image.path("source").asText("").isBlank()) continue;
                String title = page.path("title").asText("");
                String description = page.path("description").asText("");
                // Картинку вики дают любой статье, поэтому берём только статьи,
                // чьё описание похоже на человека и чей заголовок совпадает с именем.
                if (!looksLikePerson(description)) continue;
                if (!nameMatches(query, title)) continue;
                result.add(new PersonPhotoCandidate(
                        image.path("source").asText(),
                        wikipediaBase.replace("{language}", language) + "/wiki/"
                                + URLEncoder.encode(title.replace(' ', '_'), StandardCharsets.UTF_8),
                        title, description.isBlank() ? null : description, "WIKIPEDIA", null));
            }
            return result;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception failure) {
            log.warn("[directory-photo] Википедия ({}) не ответила: {}", language, failure.getMessage());
            return List.of();
        }
    }
}
