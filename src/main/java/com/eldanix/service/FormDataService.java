/*
 * Stores form submissions (drafts and final submits) per form and derives normalized language,
 * device type, OS and country from the metadata JSON and the stored geo JSON. It also aggregates a
 * filtered set of submissions into a nested map of KPIs and chart series. Every write or delete
 * evicts the whole "formStats" cache, so buildStatistics recomputes after any change even though
 * it caches each filter combination separately. saveOrUpdate publishes a
 * FormResponseSubmittedEvent after saving, but only when a row first becomes submitted. Private
 * normalize helpers trim, strip characters and cap lengths using the MAX_* constants.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.forms.webhook.FormResponseSubmittedEvent;
import com.eldanix.model.FormData;
import com.eldanix.repository.FormDataRepository;

import jakarta.transaction.Transactional;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FormDataService {

    private final FormDataRepository repo;
    private final ApplicationEventPublisher events;
    /**
     * Length caps applied by the normalize helpers after sanitizing, so stored values never exceed
     * these sizes.
     */
    private static final int MAX_VISITOR_ID_LEN = 128;
    private static final int MAX_LANG_LEN = 32;
    private static final int MAX_OS_LEN = 64;
    private static final int MAX_COUNTRY_LEN = 64;
    /**
     * MOBILE and DESKTOP are at most 7 characters, so this cap never shortens what the device
     * helpers return.
     */
    private static final int MAX_DEVICE_TYPE_LEN = 16;

    // ───────────────────────────────────────────────────────────────────────
    // 1) Save / Update a submission (submitted=false or true)
    // ───────────────────────────────────────────────────────────────────────
    @Transactional
    @CacheEvict(value = "formStats", allEntries = true)
    public FormData saveOrUpdate(
            UUID formId,
            UUID submissionId,
            String data,
            String metadata,
            String visitorId,
            boolean isSubmitted
    ) {
        // Delegates with a null user agent, so any submit event raised through this overload
        // carries no user agent.
        return saveOrUpdate(formId, submissionId, data, metadata, visitorId, isSubmitted, null);
    }

    /**
     * Upserts one submission and returns the saved entity. An existing row is reused only when
     * submissionId matches a row of this same form. Otherwise a new row is built, and it keeps the
     * caller's submissionId only if no row anywhere has that id; an id owned by another form gets
     * a random UUID instead.
     */
    @Transactional
    @CacheEvict(value = "formStats", allEntries = true)
    public FormData saveOrUpdate(
            UUID formId,
            UUID submissionId,
            String data,
            String metadata,
            String visitorId,
            boolean isSubmitted,
            String userAgent
    ) {
        // A fresh mapper per call; it parses both the incoming metadata and the row's stored geo.
        ObjectMapper mapper = new ObjectMapper();
        FormData fd = null;
        if (submissionId != null) {
            // The lookup is scoped by formId, so an id from a different form falls through to
            // creating a new row.
            fd = repo.findByIdAndFormId(submissionId, formId).orElse(null);
        }
        if (fd == null) {
            // A new row gets submittedAt at creation time even as a draft; the first real submit
            // below overwrites it.
            fd = FormData.builder()
                    .id(submissionId != null && !repo.existsById(submissionId) ? submissionId : UUID.randomUUID())
                    .formId(formId)
                    .submittedAt(new Date())
                    .build();
        }


        Date now = new Date();
        // Captured before any mutation; it decides both the submittedAt backfill and whether the
        // event fires.
        boolean wasSubmitted = fd.isSubmitted();
        // Data is replaced on every call, including with null.
        fd.setData(data);
        fd.setUpdatedAt(now);

        // Only mark submitted when explicitly true
        if (isSubmitted) {
            // Passing false never clears the flag, so a submitted row stays submitted through
            // later draft saves.
            fd.setSubmitted(true);

            // Backfill submittedAt only on first real submit
            if (!wasSubmitted) {
                fd.setSubmittedAt(now);
            }

        }

        // visitorId (store normalized)
        String normalizedVisitorId = normalizeVisitorId(visitorId);
        // A null or blank visitorId leaves any previously stored visitor id unchanged.
        if (normalizedVisitorId != null) fd.setVisitorId(normalizedVisitorId);

        // metadata & derived fields
        if (metadata != null) {
            // Raw metadata is stored before parsing, so malformed JSON is still kept; only the
            // derived fields are skipped.
            fd.setMetadata(metadata);
            try {
                JsonNode root = mapper.readTree(metadata);
                // path() yields a missing node instead of null, so absent "analytics" or
                // "navigator" keys fall through the checks below without exceptions.
                JsonNode navigator = root.path("analytics").path("navigator");

                // language
                if (navigator.hasNonNull("language")) {
                    String lang = normalizeLang(navigator.get("language").asText(null));
                    if (lang != null) fd.setLanguage(lang);
                }
                // deviceType
                String deviceType = null;
                // The device model wins over the user agent. A "device" object without a model
                // gives asText(null) == null, which then falls back to the user agent.
                if (navigator.has("device")) {
                    String model = navigator.path("device").path("model").asText(null);
                    deviceType = normalizeDeviceTypeFromModel(model);
                }
                // The fallback applies only when the model gave no answer, e.g. navigator
                // {"userAgent":"...Android..."} with no device yields MOBILE.
                if (deviceType == null && navigator.hasNonNull("userAgent")) {
                    String ua = navigator.get("userAgent").asText(null);
                    deviceType = normalizeDeviceTypeFromUserAgent(ua);
                }
                if (deviceType != null) fd.setDeviceType(deviceType);
                // OS is overwritten only when a non-empty name survives normalization.
                if (navigator.has("os")) {
                    String osName = navigator.path("os").path("name").asText(null);
                    osName = normalizeOs(osName);
                    if (osName != null) fd.setOs(osName);
                }
            } catch (Exception ignore) {
                // keep flow
            }
        }
        // Country from geo when not yet set
        if (fd.getGeo() != null && fd.getCountry() == null) {
            // Country is filled once from the row's existing geo JSON and never overwritten
            // afterwards; this method does not set geo itself.
            try {
                JsonNode geo = mapper.readTree(fd.getGeo());
                if (geo.hasNonNull("country")) {
                    String c = normalizeCountry(geo.get("country").asText(null));
                    if (c != null) {
                        fd.setCountry(c);
                    }
                }
            } catch (Exception ignore) {
                // leave country as is
            }
        }
        // The save happens before the event, so listeners receive the persisted entity.
        FormData saved = repo.save(fd);
        // Fires only on the false→true transition; re-submitting an already submitted row
        // publishes nothing.
        if (isSubmitted && !wasSubmitted) {
            events.publishEvent(new FormResponseSubmittedEvent(saved, userAgent));
        }
        return saved;
    }

    // ───────────────────────────────────────────────────────────────────────
    // 2) List
    // ───────────────────────────────────────────────────────────────────────
    public List<FormData> list(UUID formId) {
        // Returns every row of the form, drafts included, with no filtering.
        return repo.findByFormId(formId);
    }

    // ───────────────────────────────────────────────────────────────────────
    // 3) Restart (delete specific submission)
    // ───────────────────────────────────────────────────────────────────────
    @Transactional
    @CacheEvict(value = "formStats", allEntries = true)
    public void restart(UUID formId, UUID submissionId) {
        // Removes the row only when both the form id and the submission id match.
        repo.deleteByFormIdAndId(formId, submissionId);
    }

    @Transactional
    @CacheEvict(value = "formStats", allEntries = true)
    public void deleteSubmissions(UUID formId, List<UUID> ids) {
        // Null or empty input returns before touching the repository or the transaction.
        if (ids == null || ids.isEmpty()) return;
        repo.deleteByFormIdAndIdIn(formId, ids);
    }

    /**
     * The cache key joins the form id and filters with colons, and dates become epoch millis or an
     * empty string when absent. String.format renders null text filters as "null", e.g.
     * "f1:null:null:en:null::1700000000000".
     */
    @Cacheable(
            value = "formStats",
            key   = "T(String).format('%s:%s:%s:%s:%s:%s:%s', #formId, #deviceType, #os, #language, #country, #dateFrom == null ? '' : #dateFrom.time, #dateTo   == null ? '' : #dateTo.time)"
    )
    public Map<String, Object> buildStatistics(
            UUID formId,
            String deviceType,
            String os,
            String language,
            String country,
            Date dateFrom,
            Date dateTo) throws Exception {

        /* ── 1. load with optional filters ───────────────────────────── */
        List<FormData> list = repo.findByFormIdWithFilters(
                formId, deviceType, os, language, country, dateFrom, dateTo);

        // An empty result yields only an overview holding totalSubmissions; every chart section is
        // absent, so callers must handle the missing keys.
        if (list.isEmpty()) {
            return Map.of("overview", Map.of("totalSubmissions", 0));
        }

        ObjectMapper mapper = new ObjectMapper();

        /* ── 2. collectors ───────────────────────────────────────────── */
        Set<String> viewKeys   = new HashSet<>();
        // These sets hold visitor keys, not rows, so repeated rows from one visitor count once per
        // stage.
        Set<String> startKeys  = new HashSet<>();
        Set<String> submitKeys = new HashSet<>();
        // Rows per visitor key; entries above 1 feed repeatVisitors.
        Map<String, Integer> visitorCount = new HashMap<>();

        // The sum and count of positive start-to-completion durations, used for the average.
        long        totalDurMs = 0;
        int         durCnt     = 0;

        Map<String, Long> countries  = new HashMap<>();
        Map<String, Long> languagesM = new HashMap<>();
        // Any stored device type other than exactly "MOBILE" is grouped as Desktop.
        Map<String, Long> devices    = new HashMap<>();  // Desktop / Mobile
        // Keys are hours 0–23 of submittedAt in the JVM's default time zone.
        Map<Integer, Long> hours     = new HashMap<>();  // hour 0-23
        Map<String, Long> browsers   = new HashMap<>();
        Map<String, Long> users      = new HashMap<>();

        for (FormData fd : list) {
            // visitor bookkeeping …
            String vId = fd.getVisitorId() != null && !fd.getVisitorId().isBlank()
                    ? fd.getVisitorId()
                    : fd.getId().toString();
            // Rows without a visitor id fall back to their own row id, so each anonymous row
            // counts as a distinct visitor.
            visitorCount.merge(vId, 1, Integer::sum);

            if (fd.getCountry() != null) countries.merge(fd.getCountry(), 1L, Long::sum);
            int h = fd.getSubmittedAt()
                    .toInstant().atZone(ZoneId.systemDefault()).getHour();
            hours.merge(h, 1L, Long::sum);

            if (fd.getLanguage() != null) languagesM.merge(fd.getLanguage(), 1L, Long::sum);
            if (fd.getDeviceType() != null)
                devices.merge(fd.getDeviceType().equals("MOBILE") ? "Mobile" : "Desktop",
                        1L, Long::sum);

            // A submitted row marks its visitor as submitted; this set only matters in the views
            // fallback below.
            if (fd.isSubmitted()) submitKeys.add(vId);

            /* metadata parsing */
            try {
                // Blank or absent metadata skips all timing, browser and user counting for the
                // row.
                if (fd.getMetadata() != null && !fd.getMetadata().isBlank()) {
                    // A metadata value that does not parse, or a timing value Instant.parse rejects,
                    // skips the rest of this row's metadata.
                    JsonNode analytics = mapper.readTree(fd.getMetadata()).path("analytics");

                    JsonNode t = analytics.path("timing");
                    if (!t.isMissingNode()) {
                        if (t.hasNonNull("viewedAt"))  viewKeys.add(vId);
                        if (t.hasNonNull("startedAt")) startKeys.add(vId);
                        // Both stamps must be present and parse as ISO instants; otherwise the
                        // exception ends this row's metadata handling.
                        if (t.hasNonNull("startedAt") && t.hasNonNull("completedAt")) {
                            long ms = Duration.between(
                                    Instant.parse(t.get("startedAt").asText()),
                                    Instant.parse(t.get("completedAt").asText())
                            ).toMillis();
                            // Zero or negative durations are left out of the average.
                            if (ms > 0) { totalDurMs += ms; durCnt++; }
                        }
                    }
                    /* browser */
                    JsonNode br = analytics.path("navigator").path("browser");
                    // Browsers are counted only when the name is present and non-null.
                    if (br.hasNonNull("name"))
                        browsers.merge(br.get("name").asText("Other"), 1L, Long::sum);

                    // uniqueUsers is the number of distinct userId values, separate from visitor
                    // keys.
                    if (analytics.hasNonNull("userId"))
                        users.merge(analytics.get("userId").asText(), 1L, Long::sum);
                }
            } catch (Exception ignore) { }
        }

        /* ── 3. derived overview KPIs ────────────────────────────────── */
        int submittedRows = (int) list.stream().filter(FormData::isSubmitted).count();

        // Views use distinct viewers if any exist, else the larger of starters or submitters, and
        // never fall below submitted rows. Example: no viewedAt anywhere, 6 starters, 4 submitted
        // visitors, 5 submitted rows → max(6, 5) = 6.
        int views     = Math.max(
                viewKeys.isEmpty()
                        ? Math.max(startKeys.size(), submitKeys.size())
                        : viewKeys.size(),
                submittedRows);

        // Started is also floored at submitted rows, so the funnel never shows more submits than
        // starts.
        int started   = Math.max(startKeys.size(), submittedRows);
        int submitted = submittedRows;

        // Example: views 10, submitted 4 → 40.0; bounce with started 7 → (10−7)/10·100 = 30.0.
        double conv   = views > 0 ? (double) submitted / views * 100.0 : 0;
        double bounce = views > 0 ? (double) (views - started) / views * 100.0 : 0;
        // Average seconds over positive durations only, e.g. 90 000 ms over 2 rows → 45.0.
        double avgSec = durCnt > 0 ? (double) totalDurMs / 1000.0 / durCnt : 0;

        // Map.of builds an immutable map with no null values allowed; all eight values here are
        // primitives boxed to non-null.
        Map<String, Object> overview = Map.of(
                "totalSubmissions",  submitted,
                "avgCompletionTime", round2(avgSec),
                "totalViews",        views,
                "totalStarted",      started,
                "conversionRate",    round2(conv),
                "bounceRate",        round2(bounce),
                "repeatVisitors",
                (int) visitorCount.values().stream().filter(v -> v > 1).count(),
                "uniqueUsers",       users.size()
        );

        /* ── 4. chart data ───────────────────────────────────────────── */
        Comparator<Map.Entry<String, Long>> byVal =
                Map.Entry.<String, Long>comparingByValue().reversed();

        // bar – countries
        List<Map<String, Object>> topCountries = countries.entrySet().stream()
                .sorted(byVal).limit(10)
                .map(e -> Map.<String, Object>of(
                        "country", e.getKey(),
                        "submissions", e.getValue()))
                .toList();

        // bar – languages
        List<Map<String, Object>> topLang = languagesM.entrySet().stream()
                .sorted(byVal).limit(10)
                .map(e -> Map.<String, Object>of(
                        "language", e.getKey(),
                        "submissions", e.getValue()))
                .toList();

        // pie – devices
        List<Map<String, Object>> devPie = devices.entrySet().stream()
                .sorted(byVal)
                .map(e -> Map.<String, Object>of(
                        "device", e.getKey(),
                        "submissions", e.getValue()))
                .toList();

        // line – hours
        List<Map<String, Object>> hourLine = IntStream.range(0, 24)
                .mapToObj(i -> Map.<String, Object>of(
                        "hour", i,
                        "submissions", hours.getOrDefault(i, 0L)))
                .toList();

        // bar – browsers
        List<Map<String, Object>> browserBar = browsers.entrySet().stream()
                .sorted(byVal).limit(10)
                .map(e -> Map.<String, Object>of(
                        "browser", e.getKey(),
                        "submissions", e.getValue()))
                .toList();

        // histogram – duration buckets
        Map<String, Integer> bucket = new LinkedHashMap<>();
        // A LinkedHashMap keeps the buckets in ascending order for the histogram output.
        bucket.put("0-30", 0);   bucket.put("31-60", 0);
        bucket.put("61-120", 0); bucket.put("121-180", 0);
        bucket.put("180+", 0);

        // A second parse pass over the metadata; rows whose timing fails to parse are skipped
        // silently.
        list.forEach(fd -> {
            try {
                if (fd.getMetadata() == null || fd.getMetadata().isBlank()) return;
                JsonNode t = mapper.readTree(fd.getMetadata()).path("analytics").path("timing");
                if (!t.hasNonNull("startedAt") || !t.hasNonNull("completedAt")) return;
                long s = Duration.between(
                        Instant.parse(t.get("startedAt").asText()),
                        Instant.parse(t.get("completedAt").asText())
                ).getSeconds();
                // Bounds are inclusive on the upper end and use whole seconds truncated by
                // getSeconds: 30.9 s → 30 → "0-30", 45 → "31-60", 181 → "180+". Negative durations
                // land in "0-30", unlike the average, which drops them.
                String k =
                        s <= 30 ? "0-30" :
                                s <= 60 ? "31-60" :
                                        s <= 120 ? "61-120" :
                                                s <= 180 ? "121-180" : "180+";
                // All five keys are pre-seeded, so computeIfPresent always increments.
                bucket.computeIfPresent(k, (kk, v) -> v + 1);
            } catch (Exception ignore) { }
        });

        // Zero-count buckets are kept, so the histogram always has five entries.
        List<Map<String, Object>> histo = bucket.entrySet().stream()
                .map(e -> Map.<String, Object>of(
                        "range", e.getKey(),
                        "submissions", e.getValue()))
                .toList();

        // funnel – as simple bar
        List<Map<String, Object>> funnel = List.of(
                Map.of("step", "Views",     "count", views,     "rate", 100.0),
                Map.of("step", "Started",   "count", started,   "rate", views>0 ? round2((double) started / views * 100) : 0),
                Map.of("step", "Submitted", "count", submitted, "rate", views>0 ? round2((double) submitted / views * 100) : 0)
        );

        /* ── 5. frontend-ready payload ──────────────────────────────── */
        return Map.of(
                "overview", overview,
                "geographicInsights", Map.of(
                        "submissionsByCountry",
                        Map.of("chartType", "bar", "data", topCountries),
                        "submissionsByLanguage",
                        Map.of("chartType", "bar", "data", topLang)
                ),
                "deviceAndTimeAnalysis", Map.of(
                        "deviceDistribution",
                        Map.of("chartType", "pie", "data", devPie),
                        "submissionsByHour",
                        Map.of("chartType", "line", "data", hourLine)
                ),
                "performanceMetrics", Map.of(
                        "completionTimeDistribution",
                        Map.of("chartType", "histogram", "data", histo),
                        "browserPerformance",
                        Map.of("chartType", "bar", "data", browserBar),
                        "conversionFunnel",
                        Map.of("chartType", "bar", "data", funnel)
                )
        );
    }

    /* tiny helper */
    private static double round2(double v){ return Math.round(v*100.0)/100.0; }
    /**
     * Trims, replaces each character outside letters, digits and . _ : - with an underscore, then
     * caps the result at 128 characters. Example: " ab c/1 " → "ab_c_1"; blank input → null.
     */
    private String normalizeVisitorId(String visitorId) {
        if (visitorId == null) return null;
        String v = visitorId.trim();
        if (v.isEmpty()) return null;
        v = v.replaceAll("[^A-Za-z0-9._:\\-]", "_");
        if (v.length() > MAX_VISITOR_ID_LEN) v = v.substring(0, MAX_VISITOR_ID_LEN);
        return v;
    }

    /**
     * Keeps only ASCII letters and dashes, so "en_US" becomes "enUS" and "123" becomes null. The
     * result is capped at 32 characters.
     */
    private String normalizeLang(String lang) {
        if (lang == null) return null;
        String v = lang.trim();
        if (v.isEmpty()) return null;
        // basic language tag sanitization (letters, dash)
        v = v.replaceAll("[^A-Za-z\\-]", "");
        if (v.isEmpty()) return null;
        if (v.length() > MAX_LANG_LEN) v = v.substring(0, MAX_LANG_LEN);
        return v;
    }

    /**
     * Removes control characters only and keeps all other text; capped at 64 characters.
     */
    private String normalizeOs(String os) {
        if (os == null) return null;
        String v = os.trim();
        if (v.isEmpty()) return null;
        // drop control chars
        v = v.replaceAll("[\\p{Cntrl}]", "");
        if (v.length() > MAX_OS_LEN) v = v.substring(0, MAX_OS_LEN);
        return v;
    }

    /**
     * Same cleaning as OS; only the cap differs, and both are 64.
     */
    private String normalizeCountry(String country) {
        if (country == null) return null;
        String v = country.trim();
        if (v.isEmpty()) return null;
        // drop control chars
        v = v.replaceAll("[\\p{Cntrl}]", "");
        if (v.length() > MAX_COUNTRY_LEN) v = v.substring(0, MAX_COUNTRY_LEN);
        return v;
    }

    /**
     * Any non-empty model without the listed substrings is DESKTOP. "Pixel phone" → MOBILE, "iPad"
     * → DESKTOP, because "ipad" is not checked here.
     */
    private String normalizeDeviceTypeFromModel(String model) {
        if (model == null) return null;
        String m = model.trim().toLowerCase(Locale.ROOT);
        if (m.isEmpty()) return null;
        // map the model name loosely to MOBILE / DESKTOP
        String type = (m.contains("mobi") || m.contains("phone") || m.contains("android") || m.contains("iphone"))
                ? "MOBILE" : "DESKTOP";
        if (type.length() > MAX_DEVICE_TYPE_LEN) type = type.substring(0, MAX_DEVICE_TYPE_LEN);
        return type;
    }

    /**
     * Substring test on the lowercased user agent; unlike the model check, "ipad" and "ipod" count
     * as mobile, and "phone" alone does not.
     */
    private String normalizeDeviceTypeFromUserAgent(String ua) {
        if (ua == null) return null;
        String u = ua.trim().toLowerCase(Locale.ROOT);
        if (u.isEmpty()) return null;
        boolean mobile = u.contains("mobi") || u.contains("android") || u.contains("iphone") || u.contains("ipad") || u.contains("ipod");
        String type = mobile ? "MOBILE" : "DESKTOP";
        if (type.length() > MAX_DEVICE_TYPE_LEN) type = type.substring(0, MAX_DEVICE_TYPE_LEN);
        return type;
    }
}
