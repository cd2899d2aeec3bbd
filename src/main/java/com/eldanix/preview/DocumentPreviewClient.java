package com.eldanix.preview;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Клиент микросервиса рендера файлов: отдаёт PNG-превью первой страницы
 * документа Office/OpenDocument и PDF-версию текстовых документов.
 *
 * <p>Размер файла, таймауты и кеш ограничивают нагрузку, а клиент вернёт
 * пустой результат на сбой запроса вместо исключения.
 */
@Component
public class DocumentPreviewClient {

    /** Расширения, которые умеет рендерить preview. */
    public static final Set<String> SUPPORTED_EXTENSIONS =
            Set.of("docx", "doc", "odt", "xlsx", "xlsm", "xlsb", "xls");

    /** Верхняя граница входного файла. */
    public static final long MAX_BYTES = 50L * 1024 * 1024;

    private final RestTemplate restTemplate;
    private final String baseUrl;

    /** Ключ кеша → PNG, ограничен суммарным размером и сроком жизни. */
    private final Cache<String, byte[]> cache = Caffeine.newBuilder()
            .maximumWeight(64L * 1024 * 1024)
            .weigher((String k, byte[] v) -> v.length)
            .expireAfterWrite(Duration.ofDays(1))
            .build();

    @Autowired
    public DocumentPreviewClient(@Value("${layers.preview.url:}") String previewUrl) {
        this(withTimeouts(), previewUrl);
    }

    /**
     * A 5 s connect timeout and a 60 s read timeout stop a hung renderer from holding the caller.
     * A timeout surfaces as a RestClientException, which render turns into an empty result.
     */
    private static RestTemplate withTimeouts() {
        SimpleClientHttpRequestFactory f = new SimpleClientHttpRequestFactory();
        f.setConnectTimeout(Duration.ofSeconds(5));
        f.setReadTimeout(Duration.ofSeconds(60));
        return new RestTemplate(f);
    }

    /** Package-private: позволяет подменить RestTemplate и базу. */
    DocumentPreviewClient(RestTemplate restTemplate, String previewUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl = previewUrl == null ? "" : previewUrl.trim().replaceAll("/+$", "");
    }

    public boolean enabled() {
        return !baseUrl.isBlank();
    }

    /** Базовый URL без завершающих слешей; пустая строка — сервис выключен. */
    public String baseUrl() { return baseUrl; }

    /**
     * Takes the text after the last dot, lowercased with Locale.ROOT. For example, "a.final.DOCX"
     * gives "docx". "file" and "file." both give "", which is never supported.
     */
    public static String extensionOf(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean supports(String fileName) {
        return SUPPORTED_EXTENSIONS.contains(extensionOf(fileName));
    }

    /**
     * This interface shadows java.util.function.Supplier inside this class. thumbnail calls it
     * only on a cache miss and only when bytes is null.
     */
    @FunctionalInterface
    public interface Supplier { byte[] get(); }

    /**
     * PNG-превью первой страницы. {@code cacheKey} — ключ в кеше превью.
     * Байты берутся лениво: из памяти (если уже переданы) или из {@code fetch}.
     *
     * @return пусто, если сервис выключен, формат не поддержан, файл пустой или слишком большой
     *         или рендер упал.
     */
    public Optional<byte[]> thumbnail(String cacheKey, String fileName, byte[] bytes, int width, Supplier fetch) {
        return thumbnail(cacheKey, fileName, bytes, width, null, fetch);
    }

    /**
     * The cache is keyed by cacheKey alone. Callers must therefore fold width and sheet into the
     * key, or a PNG rendered for one size is served for another. The cheap checks and the cache
     * lookup come before fetch, so a hit never loads the file.
     */
    public Optional<byte[]> thumbnail(
            String cacheKey, String fileName, byte[] bytes, int width, String sheet, Supplier fetch) {
        if (!enabled() || !supports(fileName)) return Optional.empty();
        byte[] hit = cache.getIfPresent(cacheKey);
        if (hit != null) return Optional.of(hit);

        byte[] input = bytes != null ? bytes : (fetch == null ? null : fetch.get());
        // MAX_BYTES is 50 MiB, which is 52,428,800 bytes. A file of exactly that size is still
        // accepted.
        if (input == null || input.length == 0 || input.length > MAX_BYTES) return Optional.empty();

        Optional<byte[]> png = render(fileName, input, width, sheet);
        // Only successful renders are cached, so a failed render is retried on the next call.
        // Later hits return this same array, so callers must not modify it.
        png.ifPresent(p -> cache.put(cacheKey, p));
        return png;
    }

    /** Полная PDF-версия документа (DOCX/DOC/ODT). */
    public Optional<byte[]> pdf(String fileName, byte[] bytes) {
        // Only the narrower PDF_EXTENSIONS set is accepted here. Spreadsheets are rejected, and
        // nothing is cached.
        if (!enabled() || !PDF_EXTENSIONS.contains(extensionOf(fileName))) return Optional.empty();
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) return Optional.empty();
        try {
            // URLEncoder uses form encoding, so "my doc.docx" is sent as "my+doc.docx", both in
            // the query and in the header.
            String encodedName = URLEncoder.encode(fileName, StandardCharsets.UTF_8);
            URI uri = URI.create(baseUrl + "/pdf?name=" + encodedName);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // Имя файла дублируется в заголовке, тело — сырые байты.
            headers.set("X-File-Name", encodedName);
            ResponseEntity<byte[]> res = restTemplate.exchange(
                    uri, HttpMethod.POST, new HttpEntity<>(bytes, headers), byte[].class);
            byte[] pdf = res.getBody();
            // A missing or empty body counts as a failure, the same as a non-2xx status.
            if (!res.getStatusCode().is2xxSuccessful() || pdf == null || pdf.length == 0) return Optional.empty();
            return Optional.of(pdf);
        } catch (RestClientException e) {
            return Optional.empty();
        }
    }

    /** POST к микросервису. Возвращает PNG или пусто при сбое запроса. */
    Optional<byte[]> render(String fileName, byte[] bytes, int width) {
        return render(fileName, bytes, width, null);
    }

    Optional<byte[]> render(String fileName, byte[] bytes, int width, String sheet) {
        try {
            String encodedName = URLEncoder.encode(fileName, StandardCharsets.UTF_8);
            String safeSheet = sheet == null ? "" : sheet.trim();
            // The sheet is trimmed and cut to its first 160 characters before encoding. A null or
            // blank sheet omits the parameter.
            String encodedSheet = safeSheet.isEmpty() ? "" :
                    "&sheet=" + URLEncoder.encode(safeSheet.substring(0, Math.min(160, safeSheet.length())), StandardCharsets.UTF_8);
            URI uri = URI.create(baseUrl + "/thumb?w=" + width + "&name=" + encodedName + encodedSheet);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            headers.set("X-File-Name", encodedName);
            ResponseEntity<byte[]> res = restTemplate.exchange(
                    uri, HttpMethod.POST, new HttpEntity<>(bytes, headers), byte[].class);
            byte[] png = res.getBody();
            if (!res.getStatusCode().is2xxSuccessful() || png == null || png.length == 0) {
                return Optional.empty();
            }
            return Optional.of(png);
        } catch (RestClientException e) {
            // RestTemplate reports connection errors, timeouts and, with its default error
            // handler, 4xx/5xx replies as RestClientException. All of these become an empty
            // result.
            return Optional.empty();
        }
    }

    /** Форматы, которые рендерятся в полную PDF версию по требованию. */
    public static final Set<String> PDF_EXTENSIONS = Set.of("docx", "doc", "odt");
}
