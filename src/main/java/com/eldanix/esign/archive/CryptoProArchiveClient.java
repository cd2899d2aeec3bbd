/*
 * Builds and sends HTTP requests to an external document archive service and turns its replies and
 * failures into ArchiveException. Settings normalizes the configuration once, at construction.
 * Every public call first checks configured() and then uses the shared RestTemplate with fixed
 * timeouts. submit sends a multipart form with the document and its signatures and returns the
 * container id, document reads the container's JSON, and packageZip fetches the zip package as raw
 * bytes. JSON replies pass through call and then data, which reject HTTP errors, empty bodies and
 * bodies carrying a non-blank errorCode.
 */
package com.eldanix.esign.archive;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class CryptoProArchiveClient {

    /**
     * Type token that lets exchange deserialize the JSON reply into a generic Map rather than a
     * raw type.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP =
            new ParameterizedTypeReference<>() {};
    /**
     * The literal time part and the xxx offset pattern render midnight as, for example,
     * T00:00:00+03:00, with no fractional seconds.
     */
    private static final DateTimeFormatter ARCHIVE_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'00:00:00xxx");

    /**
     * Holds the archive's errorCode when one was returned and the raw error body when an HTTP
     * error reply was received. Both are null for local failures such as a missing configuration
     * or an unreachable host.
     */
    public static class ArchiveException extends RuntimeException {
        /** Код ошибки самого сервиса Архив (errorCode), если пришёл. */
        private final String archiveCode;
        /** Сырое тело ответа. */
        private final String detail;

        public ArchiveException(String message, String archiveCode, String detail) {
            super(message);
            this.archiveCode = archiveCode;
            this.detail = detail;
        }

        public String archiveCode() {
            return archiveCode;
        }

        public String detail() {
            return detail;
        }

        /**
         * Разобранные детали ошибки Архива (без сырого ответа Архива).
         */
        public Map<String, Object> details() {
            // The raw body in detail is never added here, so archiveCode is the only key that can
            // appear. The map is empty when no code was returned.
            Map<String, Object> out = new LinkedHashMap<>();
            if (archiveCode != null) out.put("archiveCode", archiveCode);
            return out;
        }
    }

    /**
     * Immutable connection and storage settings. The compact constructor replaces missing or
     * invalid values, so url, caPlugin, saveType, isThumbprint and zone are never null afterwards.
     */
    public record Settings(String url,
                           Integer storageId,
                           String caPlugin,
                           String saveType,
                           int temporaryDays,
                           String isThumbprint,
                           ZoneId zone,
                           long maxRequestBytes) {

        /** Лимит размера запроса по умолчанию. */
        public static final long DEFAULT_MAX_REQUEST_BYTES = 30_000_000L;

        /** Запас под multipart-обвязку, имена полей и заголовки. */
        static final long REQUEST_RESERVE_BYTES = 256L * 1024L;

        public Settings {
            url = url == null ? "" : url.trim().replaceAll("/+$", "");
            caPlugin = blankTo(caPlugin, "filesystem_01");
            // Only a case-insensitive "Permanent" keeps permanent storage. Null, blank or any
            // other value falls back to Temporary.
            saveType = "Permanent".equalsIgnoreCase(blankTo(saveType, ""))
                    ? "Permanent" : "Temporary";
            temporaryDays = temporaryDays <= 0 ? 30 : temporaryDays;
            // Removes all whitespace and upper-cases the rest, so "ab 12 cd" becomes "AB12CD".
            isThumbprint = isThumbprint == null ? "" : isThumbprint.replaceAll("\\s", "").toUpperCase();
            zone = zone == null ? ZoneId.of("Europe/Moscow") : zone;
            // A limit at or below the 262144-byte reserve would leave no room for a file, so it
            // falls back to 30000000. As a result, maxDocumentBytes is always positive.
            maxRequestBytes = maxRequestBytes <= REQUEST_RESERVE_BYTES
                    ? DEFAULT_MAX_REQUEST_BYTES : maxRequestBytes;
        }

        /** Значение по умолчанию для {@code maxRequestBytes}. */
        public Settings(String url, Integer storageId, String caPlugin, String saveType,
                        int temporaryDays, String isThumbprint, ZoneId zone) {
            // Passing 0 makes the compact constructor apply the default request limit.
            this(url, storageId, caPlugin, saveType, temporaryDays, isThumbprint, zone, 0);
        }

        public boolean configured() {
            // storage-id defaults to 0, so a node with no storage id counts as unconfigured even
            // when the URL is set.
            return !url.isBlank() && storageId != null && storageId > 0;
        }

        /** Сколько байт файла вообще можно передать в один запрос. */
        public long maxDocumentBytes() {
            // With the default limit this gives 30000000 − 262144 = 29737856 bytes.
            return maxRequestBytes - REQUEST_RESERVE_BYTES;
        }

        public long maxDocumentMb() {
            // Integer division rounds down, so 29737856 bytes gives 28.
            return maxDocumentBytes() / (1024 * 1024);
        }

        private static String blankTo(String value, String fallback) {
            // The fallback is returned as is; any other value is trimmed.
            return value == null || value.isBlank() ? fallback : value.trim();
        }
    }

    private final RestTemplate restTemplate;
    private final Settings settings;

    /**
     * Reads properties with defaults. A blank zone becomes null so that Settings applies its own
     * default, while an unknown zone id makes ZoneId.of throw and the bean fails to build.
     */
    @Autowired
    public CryptoProArchiveClient(
            @Value("${layers.cryptopro-archive.url:}") String url,
            @Value("${layers.cryptopro-archive.storage-id:0}") Integer storageId,
            @Value("${layers.cryptopro-archive.ca-plugin:filesystem_01}") String caPlugin,
            @Value("${layers.cryptopro-archive.save-type:Temporary}") String saveType,
            @Value("${layers.cryptopro-archive.temporary-days:30}") int temporaryDays,
            @Value("${layers.cryptopro-archive.is-thumbprint:}") String isThumbprint,
            @Value("${layers.cryptopro-archive.zone:Europe/Moscow}") String zone,
            @Value("${layers.cryptopro-archive.max-request-bytes:"
                    + Settings.DEFAULT_MAX_REQUEST_BYTES + "}") long maxRequestBytes
    ) {
        this(withTimeouts(), new Settings(url, storageId, caPlugin, saveType,
                temporaryDays, isThumbprint,
                zone == null || zone.isBlank() ? null : ZoneId.of(zone.trim()),
                maxRequestBytes));
    }

    /**
     * Takes a ready RestTemplate and Settings; the property-based constructor delegates here.
     */
    CryptoProArchiveClient(RestTemplate restTemplate, Settings settings) {
        this.restTemplate = restTemplate;
        this.settings = settings;
    }

    private static RestTemplate withTimeouts() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(Duration.ofSeconds(5));
        // The buffering wrapper keeps request and response bodies in memory. A reply that stalls
        // for 60 seconds without data fails as a RestClientException.
        factory.setReadTimeout(Duration.ofSeconds(60));
        return new RestTemplate(new BufferingClientHttpRequestFactory(factory));
    }

    public Settings settings() {
        return settings;
    }

    public boolean configured() {
        return settings.configured();
    }

    /**
     * Что сдаём в архив. Несколько подписей одного файла уходят полями {@code Signs}
     * одного запроса.
     */
    public record Submission(String containerName,
                             String fileName,
                             String contentType,
                             byte[] content,
                             List<byte[]> signatures,
                             LocalDate today) {}

    /** POST /api/document/content — возвращает id контейнера. */
    public String submit(Submission s) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("ContainerName", s.containerName());
        // The form is built before call checks configured(), so an unconfigured client still fails
        // before any request is sent.
        form.add("StorageId", String.valueOf(settings.storageId()));
        form.add("SaveType", settings.saveType());
        // ArchiveDate is sent only for temporary storage; permanent containers get no expiry date.
        if ("Temporary".equals(settings.saveType())) {
            form.add("ArchiveDate", archiveDate(s.today()));
        }
        form.add("UseArchiveCa", "true");
        form.add("ArchiveCaPluginName", settings.caPlugin());

        // The archive sees the name "document" plus a filtered extension instead of the user's
        // file name, so "Report v2.PDF" is sent as "document.pdf".
        form.add("Content", part(s.content(),
                "document" + asciiExtension(s.fileName()), s.contentType()));
        // A single signature is named signature.sig. Three signatures become signature-1.sig,
        // signature-2.sig and signature-3.sig, all under the same Signs field.
        int n = 0;
        for (byte[] sig : s.signatures()) {
            form.add("Signs", part(sig,
                    "signature" + (s.signatures().size() > 1 ? "-" + (++n) : "") + ".sig",
                    "application/sig"));
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        // call throws on HTTP errors, transport failures and empty bodies. data then throws if the
        // body carries a non-blank errorCode.
        Map<String, Object> body = call("/api/document/content", HttpMethod.POST,
                new HttpEntity<>(form, headers));
        Object id = data(body);
        // A missing or blank data value counts as a failure, so callers never receive an empty id.
        String result = id == null ? "" : id.toString();
        if (result.isBlank()) {
            throw new ArchiveException("Архив не вернул id контейнера", null, null);
        }
        return result;
    }

    /** GET /api/document/{id} — полный контейнер документа. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> document(String containerId) {
        Map<String, Object> body = call("/api/document/" + containerId, HttpMethod.GET,
                new HttpEntity<>(jsonHeaders()));
        Object data = data(body);
        // Anything other than a JSON object under data, including null, yields an empty immutable
        // map.
        return data instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    /**
     * GET /api/ca/{id} — скачать пакет CAdES-A (zip) по id контейнера.
     */
    public byte[] packageZip(String containerId) {
        // Repeats the check done in call, because this request reads bytes rather than JSON and
        // does not go through call.
        if (!settings.configured()) {
            throw new ArchiveException("Архив на узле не настроен", null, null);
        }
        HttpHeaders headers = new HttpHeaders();
        // Accepts any media type, since the reply is a zip archive, not JSON.
        headers.setAccept(List.of(MediaType.ALL));
        try {
            ResponseEntity<byte[]> response = restTemplate.exchange(
                    settings.url() + "/api/ca/" + containerId, HttpMethod.GET,
                    new HttpEntity<>(headers), byte[].class);
            byte[] body = response.getBody();
            // An empty body is an error, so callers always get at least one byte.
            if (body == null || body.length == 0) {
                throw new ArchiveException("Архив вернул пустой пакет", null, null);
            }
            return body;
        } catch (HttpStatusCodeException e) {
            // HTTP error statuses keep the status, the errorCode and the raw body through
            // fromStatus.
            throw fromStatus(e);
        } catch (RestClientException e) {
            // Connection, timeout and conversion failures land here. Only the exception's class
            // name reaches the message.
            throw new ArchiveException(
                    "Шлюз Архива недоступен: " + e.getClass().getSimpleName(), null, null);
        }
    }

    /**
     * {@code ArchiveDate} — полночь по зоне из настроек, со смещением вида {@code +03:00}
     * и без дробных секунд.
     */
    String archiveDate(LocalDate today) {
        // The expiry is counted from the given day. With temporaryDays 30, the result is midnight
        // of the 30th day after it in the configured zone, using that zone's offset at that
        // instant.
        return today.plusDays(settings.temporaryDays())
                .atStartOfDay(settings.zone())
                .format(ARCHIVE_DATE);
    }

    /**
     * Расширение имени для Архива — только ASCII-буквы и цифры, иначе пустая строка.
     */
    static String asciiExtension(String fileName) {
        // Examples: "Report.PDF" gives ".pdf" and "a.tar.gz" gives ".gz". "name.", "noext" and
        // null give "", as does any extension with non-ASCII characters or more than ten
        // characters.
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) return "";
        // Locale.ROOT keeps lower-casing independent of the JVM's default locale.
        String ext = fileName.substring(dot).toLowerCase(Locale.ROOT);
        return ext.matches("[.][a-z0-9]{1,10}") ? ext : "";
    }

    // ---- внутреннее --------------------------------------------------------

    private static HttpEntity<ByteArrayResource> part(byte[] bytes, String name, String type) {
        HttpHeaders headers = new HttpHeaders();
        // A null or blank type falls back to octet-stream; a malformed type makes parseMediaType
        // throw.
        headers.setContentType(MediaType.parseMediaType(
                type == null || type.isBlank() ? "application/octet-stream" : type));
        // The multipart writer takes each part's filename from getFilename. A bare
        // ByteArrayResource returns null there, so this override supplies the name.
        return new HttpEntity<>(new ByteArrayResource(bytes) {
            @Override public String getFilename() { return name; }
        }, headers);
    }

    private static HttpHeaders jsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        return headers;
    }

    private Map<String, Object> call(String path, HttpMethod method, HttpEntity<?> entity) {
        if (!settings.configured()) {
            throw new ArchiveException("Архив на узле не настроен", null, null);
        }
        try {
            // The base URL has no trailing slash, so path must begin with one.
            ResponseEntity<Map<String, Object>> response = restTemplate.exchange(
                    settings.url() + path, method, entity, MAP);
            Map<String, Object> body = response.getBody();
            // A successful status with no body is still treated as a failure.
            if (body == null) throw new ArchiveException("Пустой ответ Архива", null, null);
            return body;
        } catch (HttpStatusCodeException e) {
            throw fromStatus(e);
        } catch (RestClientException e) {
            throw new ArchiveException(
                    "Шлюз Архива недоступен: " + e.getClass().getSimpleName(), null, null);
        }
    }

    /** Ошибку в теле ответа Архив сообщает полем errorCode. */
    private static Object data(Map<String, Object> body) {
        // data can also be null when no errorCode is present; each caller decides how to treat
        // that.
        Object errorCode = body.get("errorCode");
        if (errorCode != null && !errorCode.toString().isBlank()) {
            throw new ArchiveException(
                    "Архив отказал: " + str(body.get("errorDescription")),
                    errorCode.toString(), null);
        }
        return body.get("data");
    }

    private static ArchiveException fromStatus(HttpStatusCodeException e) {
        String detail = e.getResponseBodyAsString();
        String code = null;
        String description = null;
        try {
            // Any parse failure, including a non-object or empty body, leaves code and description
            // null.
            Map<?, ?> json = new ObjectMapper().readValue(detail, Map.class);
            code = json.get("errorCode") == null ? null : json.get("errorCode").toString();
            description = json.get("errorDescription") == null ? null : json.get("errorDescription").toString();
        } catch (Exception ignored) {
            // тело не JSON — покажем только статус
        }
        // For example, a 400 reply whose errorDescription is "bad" gives a message ending in "400:
        // bad" and takes its code from errorCode. The raw body is kept as detail either way.
        String message = "Архив ответил " + e.getStatusCode().value();
        if (description != null && !description.isBlank()) {
            message = message + ": " + description;
        }
        return new ArchiveException(message, code, detail);
    }

    private static String str(Object value) {
        // Maps null to "", so messages never show the word null.
        return value == null ? "" : value.toString();
    }
}
