package com.eldanix.forms.loop;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.forms.webhook.FormResponseSubmittedEvent;
import com.eldanix.forms.webhook.FormWebhookPayloads;
import com.eldanix.model.FormData;
import com.eldanix.sendlink.SendLinkAnalytics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The server-side wiring that turns form signals into analytics events and owner notices.
 *
 * <p><b>Completion event</b> — {@code form_submitted}, emitted per saved response via a {@link TransactionalEventListener}
 * (bound to the submit transaction's commit, falling back to immediate execution outside a transaction) and routed through
 * {@link SendLinkAnalytics#emit}: it carries the form id and — only when the form asks for an email — the respondent's email's
 * {@code domain_hash} (the hash, never the address).</p>
 *
 * <p><b>Badge signals</b> — {@code badge_clicked}: bucketed under the {@code source:"form"} discriminator, with the user agent
 * classified as automated or not.</p>
 *
 * <p><b>Templates</b> — the {@code t-*} template ids are validated shape-first (regex, no path traversal) before any classpath read,
 * and resolved only from the {@code form-templates/} directory; a miss yields empty.</p>
 */
public class FormLoop {

    private static final Logger log = LoggerFactory.getLogger(FormLoop.class);

    /** The badge placements clicks are bucketed under. */
    public static final Set<String> PLACES = Set.of("badge", "thanks");

    /** {@code t-<slug>-<locale>} — the builtin template naming shape (files are {@code <slug>.<locale>.json}). */
    static final Pattern TEMPLATE = Pattern.compile("t-([a-z]+(?:-[a-z]+)*)-([a-z]{2})");

    /**
     * Owner resolution: the form's creator. An unknown or owner-less form yields empty.
     */
    @FunctionalInterface
    public interface Owners {
        Optional<UUID> ownerOf(UUID formId);
    }

    private final Supplier<SendLinkAnalytics> analyticsRef;
    private final Supplier<FormOwnerNotices> noticesRef;
    private final Owners owners;
    // Supplies the template the handler runs in; when it supplies null, the handler runs immediately without one.
    private final Supplier<TransactionTemplate> txRef;

    public FormLoop(SendLinkAnalytics analytics, FormOwnerNotices notices, Owners owners) {
        this(() -> analytics, () -> notices, owners, () -> null);
    }

    public FormLoop(Supplier<SendLinkAnalytics> analytics, Supplier<FormOwnerNotices> notices, Owners owners,
            Supplier<TransactionTemplate> tx) {
        this.analyticsRef = analytics;
        this.noticesRef = notices;
        this.owners = owners;
        this.txRef = tx;
    }

    /**
     * Owner notice + completion event for a persisted response. Failures are logged and never rethrown.
     */
    @TransactionalEventListener(fallbackExecution = true)
    public void onSubmitted(FormResponseSubmittedEvent event) {
        var response = event.response();
        // A response without a form id is dropped before any notice or event.
        if (response == null || response.getFormId() == null) {
            return;
        }
        // Resolved per event. A null template means the handler runs directly in the listener's
        // own context.
        var tx = txRef.get();
        if (tx == null) {
            handle(event, response);
            return;
        }
        // The notice and the event run inside the supplied template. Their database work therefore
        // commits or rolls back under that template, not under the already-finished submit.
        tx.executeWithoutResult(status -> handle(event, response));
    }

    private void handle(FormResponseSubmittedEvent event, FormData response) {
        // Computed once, so the notice and the event agree on whether the submit was automated.
        boolean automated = SendLinkAnalytics.automated(event.userAgent());
        var notices = noticesRef.get();
        // Separate try blocks: a failing notice must not stop form_submitted, and neither may
        // escape into the submit path. Only RuntimeException is caught.
        try {
            if (notices != null) {
                notices.submitted(response.getFormId(), automated);
            }
        } catch (RuntimeException e) {
            log.warn("form owner notice failed form={} err={}", response.getFormId(), e.toString());
        }
        try {
            submittedEvent(response, automated);
        } catch (RuntimeException e) {
            log.warn("form_submitted event failed form={} err={}", response.getFormId(), e.toString());
        }
    }

    /**
     * Emit {@code form_submitted}: {@code {form_id}} plus the respondent's {@code domain_hash} when the form asks for an email (the
     * hash, never the address). No-op without {@link SendLinkAnalytics}.
     */
    void submittedEvent(FormData response, boolean automated) {
        var analytics = analyticsRef.get();
        if (analytics == null) {
            return;
        }
        var data = new LinkedHashMap<String, Object>();
        data.put("form_id", response.getFormId().toString());
        // Email is read only when the form's controls ask for one, so forms without an email field
        // never carry a domain_hash.
        var controls = FormStructure.parse(response.getMetadata()).path("controls");
        if (FormStructure.asksEmail(controls)) {
            String email = emailAnswer(FormStructure.parse(response.getData()), controls);
            // A null hash leaves domain_hash out instead of emitting a null value.
            String hash = analytics.domainHash(email);
            if (hash != null) {
                data.put("domain_hash", hash);
            }
        }
        // A form without a resolvable owner still emits, with a null owner.
        analytics.emit(owners.ownerOf(response.getFormId()).orElse(null), "form_submitted", data, automated);
    }

    /** The respondent's first email answer containing {@code @} (trimmed), or null. */
    static String emailAnswer(JsonNode data, JsonNode controls) {
        for (JsonNode a : FormWebhookPayloads.answers(data, controls)) {
            // asText(null) yields null for a missing type, so those answers are skipped without a
            // null check.
            if (!"email".equals(a.path("type").asText(null))) {
                continue;
            }
            JsonNode value = a.get("value");
            // Non-text answers and answers without @ are skipped, so a later email answer can
            // still be chosen.
            if (value != null && value.isTextual() && value.asText().contains("@")) {
                return value.asText().trim();
            }
        }
        return null;
    }

    // ---- badge signals ----

    /**
     * {@code badge_clicked} — the badge beacon. {@code place} is normalized to the {@link #PLACES} set; unknown values collapse to
     * {@code badge}. The user agent decides whether the click counts as automated.
     */
    public void badgeClicked(UUID formId, String place, String userAgent) {
        var analytics = analyticsRef.get();
        if (analytics == null || formId == null) {
            return;
        }
        // ROOT keeps case mapping locale-independent. For example, " Thanks " becomes "thanks".
        String where = place == null ? "badge" : place.trim().toLowerCase(Locale.ROOT);
        var data = new LinkedHashMap<String, Object>();
        data.put("source", "form");
        data.put("form_id", formId.toString());
        // Anything outside PLACES, including an empty string, is counted as badge.
        data.put("place", PLACES.contains(where) ? where : "badge");
        analytics.emit(owners.ownerOf(formId).orElse(null), "badge_clicked", data, SendLinkAnalytics.automated(userAgent));
    }

    // ---- template bootstrap ----

    /**
     * The raw builtin-form template JSON for a {@code t-*} id, or empty. Shape-first guard: the id must match {@link #TEMPLATE}
     * exactly (lowercase slug + locale — no dots/slashes can survive it) before anything touches the classpath, and the
     * read target is the {@code form-templates/} directory only.
     */
    public static Optional<String> template(String source) {
        if (source == null) {
            return Optional.empty();
        }
        // matches() requires the whole id to fit. For example, "t-pricing-page-en" gives slug
        // "pricing-page" and locale "en", which reads form-templates/pricing-page.en.json.
        Matcher m = TEMPLATE.matcher(source.trim());
        if (!m.matches()) {
            return Optional.empty();
        }
        ClassPathResource res = new ClassPathResource(
                "form-templates/" + m.group(1) + "." + m.group(2) + ".json");
        // A well-formed id with no file returns empty rather than throwing.
        if (!res.exists()) {
            return Optional.empty();
        }
        try (var in = res.getInputStream()) {
            return Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * The owner's partner referral code (the badge {@code ref}) from the given lookup; empty when an argument is null or the
     * lookup fails.
     *
     * @param existingCode lookup returning the owner's active code, or empty
     */
    public static Optional<String> partnerRef(UUID ownerId, Function<UUID, Optional<String>> existingCode) {
        if (ownerId == null || existingCode == null) {
            return Optional.empty();
        }
        try {
            // An empty result from the lookup passes through as is. Only a RuntimeException is
            // turned into empty.
            return existingCode.apply(ownerId);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
