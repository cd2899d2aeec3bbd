/*
 * Handles a user's request to be reminded about a guest template by a chosen date, and creates at
 * most one deadline per user, template and due date. remind() validates the date against the
 * user's own calendar day and resolves the template. It then either updates the existing row or,
 * after activating the lida card, adds a deadline task to the user's bundle and saves a
 * LidaDeadline row. A guest handoff code is stored as a hash. If the file is already claimed it is
 * attached at once; otherwise claimed() attaches it when the claim event arrives. The saved
 * remindOn, remindedAt and dueOn values are what the reminder job later reads and stamps.
 */
package com.eldanix.cards;

import com.eldanix.analytics.SignupAttribution;
import com.eldanix.guesthandoff.GuestFileClaimedEvent;
import com.eldanix.guesthandoff.GuestFileHandoffStore;
import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * "Remind me on ..." — one deadline per (user, template, date). Creates a deadline task on the
 * Lida bundle plus a LidaDeadline row that the reminder job picks up.
 */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class LidaRemindService {

    /**
     * Stored as the case id on every row this service creates.
     */
    public static final String CASE_ID = "remind";

    /** Hard horizon for how far ahead a reminder may be set. */
    static final int MAX_YEARS_AHEAD = 3;

    /**
     * All fields are raw client strings: remind is an ISO date, template is a catalog key, from is
     * an attribution tag, and handoff is an optional guest handoff code.
     */
    public record RemindRequest(String remind, String template, String from, String handoff) {}

    /**
     * created is true only when a new row and task were made, and false when an existing row for
     * the same user, template and date was returned.
     */
    public record RemindView(UUID id, String title, LocalDate dueOn, UUID taskId, UUID attachmentId, boolean created) {}

    private final CardStateService cards;
    private final UserCardStateRepository states;
    private final UserRepository users;
    private final CardBundleService bundles;
    private final LidaDeadlineRepository deadlines;
    private final GuestTemplateCatalog catalog;
    private final ObjectProvider<GuestFileHandoffStore> handoffs;
    private final Clock clock;
    /**
     * Optional field injection: it stays null when no such bean exists, and the analytics step is
     * then skipped.
     */
    @Autowired(required = false) CardAnalytics analytics;
    /** Optional zone resolver; without it the zone comes from LidaService. */
    @Autowired(required = false) CardZones zones;

    @Autowired
    public LidaRemindService(CardStateService cards, UserCardStateRepository states, UserRepository users,
                             CardBundleService bundles, LidaDeadlineRepository deadlines,
                             GuestTemplateCatalog catalog, ObjectProvider<GuestFileHandoffStore> handoffs) {
        this(cards, states, users, bundles, deadlines, catalog, handoffs, Clock.systemUTC());
    }

    /**
     * Package-private so callers in the same package can pass a fixed Clock and control today and
     * the stored timestamps.
     */
    LidaRemindService(CardStateService cards, UserCardStateRepository states, UserRepository users,
                      CardBundleService bundles, LidaDeadlineRepository deadlines, GuestTemplateCatalog catalog,
                      ObjectProvider<GuestFileHandoffStore> handoffs, Clock clock) {
        this.cards = cards;
        this.states = states;
        this.users = users;
        this.bundles = bundles;
        this.deadlines = deadlines;
        this.catalog = catalog;
        this.handoffs = handoffs;
        this.clock = clock;
    }

    @Transactional
    public RemindView remind(UUID userId, RemindRequest request) {
        // A missing body is reported with the same code as a bad date.
        if (request == null) throw bad("ERR_REMIND_DATE");
        User user = users.findById(userId).orElseThrow();
        LocalDate today = today(user);
        LocalDate due = parse(request.remind());
        // The accepted range includes both ends: today, in the user's zone, up to exactly
        // MAX_YEARS_AHEAD years later. A date one day past that horizon is rejected with a 400.
        if (due == null || due.isBefore(today) || due.isAfter(today.plusYears(MAX_YEARS_AHEAD))) {
            throw bad("ERR_REMIND_DATE");
        }
        // Unknown template = 400.
        GuestTemplateCatalog.Template template = catalog.find(request.template())
            .orElseThrow(() -> bad("ERR_REMIND_TEMPLATE"));

        // An attribution tag that SignupAttribution does not accept is recorded as "organic".
        String from = SignupAttribution.fromTag(request.from()).orElse("organic");
        String handoffHash = GuestFileClaimedEvent.codeHash(request.handoff());
        // The attachment is looked up only when a handoff hash was derived, and any failure in the
        // lookup yields null.
        UUID attachment = handoffHash == null ? null : claimedFile(handoffHash, userId);
        // If the file is not claimed yet, claimed() fills in the attachment later.

        List<LidaDeadline> same = deadlines.findByUserIdAndTemplateAndDueOn(userId, template.slug(), due);
        // Repeated requests are idempotent: no second task is created, and only the first matching
        // row is used.
        if (!same.isEmpty()) {
            LidaDeadline row = same.get(0);
            // A repeated request only fills in what the existing row still lacks.
            if (row.getHandoffHash() == null && handoffHash != null) row.setHandoffHash(handoffHash);
            if (row.getAttachmentId() == null && attachment != null) row.setAttachmentId(attachment);
            // The row is saved even when nothing changed, and the caller gets created=false.
            deadlines.save(row);
            return view(row, false);
        }

        // Marks the lida card active before its state is read, because the deadline task needs the
        // state's bundle project.
        cards.update(userId, "lida", "active");
        UserCardState state = states.findById(new UserCardStateId(userId, "lida"))
            .filter(s -> s.getBundleProjectId() != null)
            // No bundle project yet: conflict instead of a null pointer.
            .orElseThrow(() -> new org.springframework.web.server.ResponseStatusException(
                org.springframework.http.HttpStatus.CONFLICT));

        // The title and description are localized to the user's language. The description gets a
        // file link only when an attachment is already known.
        String lang = CardTexts.lang(user.getLang());
        String title = CardTexts.get(lang, "lida.remindTaskTitle",
            java.util.Map.of("date", LidaService.format(due, lang), "title", template.title()));
        String description = CardTexts.get(lang,
            attachment == null ? "lida.remindTaskText" : "lida.remindTaskFileText",
            java.util.Map.of("title", template.title(), "days", LidaCases.remindDaysBefore(),
                "url", attachment == null ? "" : fileLink(attachment)));
        UUID taskId;
        try {
            // Any failure is rethrown as a RuntimeException, which by Spring's default rolls back
            // this transaction, so no deadline row is saved without a task.
            taskId = bundles.addDeadlineTask(user, state, title, description, due);
        } catch (Exception failed) {
            throw new IllegalStateException("Lida remind task could not be created", failed);
        }
        LidaDeadline row = new LidaDeadline();
        row.setUserId(userId);
        row.setCaseId(CASE_ID);
        row.setTemplate(template.slug());
        row.setFromTag(from);
        row.setHandoffHash(handoffHash);
        row.setAttachmentId(attachment);
        row.setTaskId(taskId);
        // Titles are cut to their first 255 characters before being stored.
        row.setTitle(title.length() > 255 ? title.substring(0, 255) : title);
        row.setAnchorOn(today);
        row.setDueOn(due);
        LocalDate early = due.minusDays(LidaCases.remindDaysBefore());
        // The early reminder date is clamped to today. For example, if remindDaysBefore() gave 7
        // and the due date is 3 days away, early falls 4 days in the past, so remindOn becomes
        // today.
        row.setRemindOn(early.isBefore(today) ? today : early);
        row.setCreatedAt(java.util.Date.from(clock.instant()));
        if (early.isBefore(today)) {
            // In that clamped case the early reminder is marked as already sent, so the job sends
            // only the due-day reminder.
            row.setRemindedAt(java.util.Date.from(clock.instant()));
        }
        deadlines.save(row);
        if (analytics != null) {
            java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
            data.put("from", from);
            data.put("template", template.slug());
            // Whole days from today to the due date, from 0 up to about three years' worth.
            data.put("daysLeft", java.time.temporal.ChronoUnit.DAYS.between(today, due));
            data.put("withFile", handoffHash != null);
            analytics.record(userId, "remind_created", data);
        }
        // New rows report created=true.
        return view(row, true);
    }

    /**
     * When a guest handoff file is claimed, attach it to the user's deadlines that carry its hash
     * but have no file yet.
     */
    @org.springframework.context.event.EventListener
    @Transactional
    public void claimed(GuestFileClaimedEvent event) {
        // Events missing any of the three values are ignored.
        if (event.codeHash() == null || event.userId() == null || event.attachmentId() == null) {
            return;
        }
        // Only rows that still have no attachment are matched, so a file set earlier is never
        // overwritten.
        for (LidaDeadline row : deadlines.findByUserIdAndHandoffHashAndAttachmentIdIsNull(event.userId(), event.codeHash())) {
            row.setAttachmentId(event.attachmentId());
            deadlines.save(row);
        }
    }

    /** App link to the attached file. */
    static String fileLink(java.util.UUID attachmentId) {
        return "/cloud/file/" + attachmentId;
    }

    /**
     * The attachment claimed for this handoff, or null when there is none, no store is available,
     * or the store fails.
     */
    private UUID claimedFile(String handoffHash, UUID userId) {
        // getIfAvailable returns null when no store bean exists, and remind() then proceeds
        // without a file.
        GuestFileHandoffStore store = handoffs.getIfAvailable();
        if (store == null) return null;
        try {
            return store.attachmentFor(handoffHash, userId).orElse(null);
        } catch (RuntimeException e) {
            return null; // a failing store must never break the reminder
        }
    }

    static LocalDate parse(String raw) {
        // The value must be exactly four digits, dash, two digits, dash, two digits after
        // trimming. A single-digit month fails here, and an impossible month such as 13 passes the
        // pattern but fails in LocalDate.parse. Both give null.
        if (raw == null || !raw.trim().matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        try {
            return LocalDate.parse(raw.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private LocalDate today(User user) {
        // Today is the user's calendar date: the injected clock's instant, viewed in the user's
        // zone.
        return LocalDate.now(clock.withZone(zones != null ? zones.of(user) : LidaService.zone(user)));
    }

    private static ResponseStatusException bad(String code) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, code);
    }

    private static RemindView view(LidaDeadline row, boolean created) {
        return new RemindView(row.getId(), row.getTitle(), row.getDueOn(), row.getTaskId(), row.getAttachmentId(), created);
    }
}
