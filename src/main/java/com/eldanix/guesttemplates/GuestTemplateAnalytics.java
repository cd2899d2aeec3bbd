package com.eldanix.guesttemplates;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.service.ProductAnalyticsService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Conversion funnel for {@code /t/<slug>}: view, copy, share and download
 * events, recorded as server-side telemetry.
 *
 * <p>Properties are deliberately tiny: {@code slug}, {@code ext} (the
 * document format), {@code from} (a short campaign token from the link,
 * regex-cleaned), and {@code automated=1} for traffic flagged as automated.
 */
@Component
public class GuestTemplateAnalytics {

    public static final String VIEW = "template_view";
    public static final String COPY = "template_copy";
    public static final String SHARE = "template_share";
    public static final String DOWNLOAD = "template_download";

    /** Campaign token from {@code ?from=}: anything that does not look like a
     *  short lowercase token is dropped. */
    private static final Pattern FROM = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$");

    /**
     * The analytics service is optional; when it is absent, every event is dropped without error.
     */
    private final ObjectProvider<ProductAnalyticsService> analytics;

    public GuestTemplateAnalytics(ObjectProvider<ProductAnalyticsService> analytics) {
        this.analytics = analytics;
    }

    /** Whether a non-blank User-Agent looks automated. Delegates to
     *  {@link SendLinkAnalytics#automated} so the bot lexicon stays in one place. */
    public static boolean botAgent(String ua) {
        // A missing or blank User-Agent is never flagged as automated.
        return ua != null && !ua.isBlank() && SendLinkAnalytics.automated(ua);
    }

    /** A regex-cleaned campaign token, or {@code null} when the param is absent
     *  or not worth storing. */
    public static String cleanFrom(String raw) {
        if (raw == null) return null;
        // The value is trimmed and lowercased before matching: " Spring-Promo " becomes
        // "spring-promo", while "a b" or a 65-character value gives null.
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return FROM.matcher(v).matches() ? v : null;
    }

    public void view(GuestTemplateCatalog.Template t, String ext, String from) {
        view(t, ext, from, false);
    }

    /** A page load. {@code ext} is the document format; when {@code null} the
     *  template's own ext is recorded. Automated views are flagged. */
    public void view(GuestTemplateCatalog.Template t, String ext, String from, boolean bot) {
        // Views are always recorded without a user id; only copy carries one.
        record(null, VIEW, t, ext, from, bot);
    }

    /** A template was copied by a user. */
    public void copy(UUID userId, GuestTemplateCatalog.Template t, String ext, String from) {
        record(userId, COPY, t, ext, from);
    }

    /** A template was shared. */
    public void share(GuestTemplateCatalog.Template t, String ext, String from) {
        record(null, SHARE, t, ext, from);
    }

    /** A download in the template's own format. */
    public void download(GuestTemplateCatalog.Template t, String from) {
        // When t is null, null is passed on, and record then drops the event.
        record(null, DOWNLOAD, t, t != null ? t.ext() : null, from);
    }

    /** A download in the requested format. */
    public void download(GuestTemplateCatalog.Template t, String from, String ext) {
        record(null, DOWNLOAD, t, ext, from);
    }

    private void record(UUID userId, String type, GuestTemplateCatalog.Template t, String ext, String from) {
        record(userId, type, t, ext, from, false);
    }

    private void record(UUID userId, String type, GuestTemplateCatalog.Template t, String ext, String from,
                        boolean bot) {
        ProductAnalyticsService svc = analytics.getIfAvailable();
        // With no service or no template, nothing is recorded.
        if (svc == null || t == null) return;
        try {
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("slug", t.slug());
            // An absent or rejected token is stored as "", so every event carries the from key.
            props.put("from", cleanFrom(from) != null ? cleanFrom(from) : "");
            // A null ext falls back to the template's own ext.
            props.put("ext", ext != null ? ext : t.ext());
            // The automated key is added only for flagged traffic and is never set to "0".
            if (bot) props.put("automated", "1");
            TelemetryEventDTO evt = new TelemetryEventDTO();
            // One clock reading serves as both event time and receive time, since the event is
            // created on the server.
            long now = System.currentTimeMillis();
            evt.setType(type);
            evt.setTsMs(now);
            evt.setReceivedAtMs(now);
            evt.setServer(true);
            evt.setData(props);
            svc.recordTelemetryEvents(userId, null, null, List.of(evt));
        } catch (RuntimeException e) {
            // Analytics can never break the page.
        }
    }
}
