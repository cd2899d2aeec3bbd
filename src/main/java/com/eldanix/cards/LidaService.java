/*
 * Serves the card keyed "lida". overview builds a read-only view of the user's persona, the cases
 * for their language and country, and their upcoming deadlines. addDeadline checks the anchor
 * date, marks the card active and requires the card state to hold a bundle project. It then has
 * CardBundleService create a task and stores a LidaDeadline row with its due and reminder dates.
 * Both paths take "today" from today(user), so the injected Clock and the user's zone decide which
 * deadlines count as upcoming. The bean is created only when layers.cards.enabled is "true".
 */
package com.eldanix.cards;

import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class LidaService {
    /**
     * Card key passed to CardStateService.update and used in the composite UserCardStateId lookup,
     * so both refer to the same state row.
     */
    public static final String CARD_ID = "lida";

    public record CaseView(String id, String role, String personaName, String title, String gives,
                           String url, String anchor, String unit, int days) {}
    public record DeadlineView(UUID id, String caseId, String title, LocalDate anchorOn, LocalDate dueOn,
                               LocalDate remindOn, UUID taskId) {}
    public record Overview(String personaName, String personaLegalName, String personaRole, String personaVariant,
                           int remindDaysBefore, List<CaseView> cases, List<DeadlineView> deadlines,
                           UUID projectId, UUID pageId) {}
    public record DeadlineRequest(LocalDate from) {}

    private final CardStateService cards;
    private final UserCardStateRepository states;
    private final UserRepository users;
    private final CardBundleService bundles;
    private final LidaDeadlineRepository deadlines;
    /**
     * The public constructor supplies Clock.systemUTC(); the user's zone is applied per call in
     * today().
     */
    private final Clock clock;
    @Autowired(required = false)
    private CardAnalytics analytics;
    /** Необязательный источник зоны пользователя; без него зона берётся через zone(user). */
    @Autowired(required = false)
    CardZones zones;

    @Autowired
    public LidaService(CardStateService cards, UserCardStateRepository states, UserRepository users,
                       CardBundleService bundles, LidaDeadlineRepository deadlines) {
        this(cards, states, users, bundles, deadlines, Clock.systemUTC());
    }

    /**
     * Package-private constructor taking an explicit Clock; the autowired constructor delegates
     * here.
     */
    LidaService(CardStateService cards, UserCardStateRepository states, UserRepository users,
                CardBundleService bundles, LidaDeadlineRepository deadlines, Clock clock) {
        this.cards = cards; this.states = states; this.users = users;
        this.bundles = bundles; this.deadlines = deadlines; this.clock = clock;
    }

    @Transactional(readOnly = true)
    public Overview overview(UUID userId) {
        // orElseThrow without a supplier throws NoSuchElementException for an unknown user id.
        var user = users.findById(userId).orElseThrow();
        String lang = CardTexts.lang(user.getLang());
        LidaCases.Persona persona = LidaCases.persona(user.getCountry(), lang);
        List<CaseView> cases = LidaCases.list(lang, user.getCountry()).stream()
                .map(item -> new CaseView(item.id(), item.role(), persona.nameFor(item.role()), item.title(), item.gives(),
                        item.url(), item.anchor(), item.unit(), item.days()))
                .toList();
        // A missing card state is allowed here; the bundle project and page ids in the result are
        // then null.
        var state = states.findById(new UserCardStateId(userId, CARD_ID)).orElse(null);
        return new Overview(persona.name(), persona.legalName(), CardTexts.get(lang, "personas.lida.role"),
                persona.variant(), LidaCases.remindDaysBefore(), cases,
                deadlines.findByUserIdAndDueOnGreaterThanEqualOrderByDueOnAsc(userId, today(user)).stream().map(LidaService::view).toList(),
                state == null ? null : state.getBundleProjectId(), state == null ? null : state.getBundlePageId());
    }

    @Transactional
    public DeadlineView addDeadline(UUID userId, String caseId, DeadlineRequest request) {
        var user = users.findById(userId).orElseThrow();
        String lang = CardTexts.lang(user.getLang());
        LidaCases.Case item = LidaCases.find(lang, caseId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        LocalDate today = today(user), from = request == null ? null : request.from();
        // Rejects a missing anchor date, and any date more than two years before or after today;
        // for example, an anchor two years and one day in the past gives 400 BAD_REQUEST.
        if (from == null || from.isBefore(today.minusYears(2)) || from.isAfter(today.plusYears(2))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "from must be a date near today");
        }
        // The card is marked active before the state is read. That state must carry a bundle
        // project id, otherwise the call fails with 409 CONFLICT.
        cards.update(userId, CARD_ID, "active");
        var state = states.findById(new UserCardStateId(userId, CARD_ID))
                .filter(current -> current.getBundleProjectId() != null)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.CONFLICT));
        LocalDate due = LidaCases.dueOn(item, from);
        String title = CardTexts.get(lang, "lida.taskTitle", Map.of("date", format(due, lang), "task", item.task()));
        String description = CardTexts.get(lang, "lida.taskText", Map.of("title", item.title(),
                "anchor", item.anchor(), "anchorDate", format(from, lang), "url", item.url()));
        UUID taskId;
        try {
            taskId = bundles.addDeadlineTask(user, state, title, description, due);
        } catch (Exception exception) {
            // Wrapping the failure in an unchecked exception makes Spring roll back this
            // @Transactional method, including the card activation above.
            throw new IllegalStateException("Lida deadline task could not be created", exception);
        }
        // With a lead of 7 days and a due date 3 days away, remind falls 4 days ago; the next line
        // clamps it to today.
        LocalDate remind = due.minusDays(LidaCases.remindDaysBefore());
        LidaDeadline row = new LidaDeadline();
        row.setUserId(userId); row.setCaseId(item.id()); row.setTaskId(taskId);
        // Stores at most 255 characters, so the returned view carries the shortened title.
        row.setTitle(title.length() > 255 ? title.substring(0, 255) : title);
        row.setAnchorOn(from); row.setDueOn(due); row.setRemindOn(remind.isBefore(today) ? today : remind);
        row.setCreatedAt(Date.from(clock.instant()));
        // Срок уже прошёл: отмечаем напоминание как отправленное.
        if (due.isBefore(today)) row.setRemindedAt(Date.from(clock.instant()));
        deadlines.save(row);
        // daysLeft is negative when the due date has already passed.
        if (analytics != null) analytics.record(userId, "lida_deadline_set", Map.of("caseId", item.id(), "daysLeft", ChronoUnit.DAYS.between(today, due)));
        return view(row);
    }

    /**
     * Runs lang through CardTexts.lang again. Any value that does not map to "en" or "es" gets
     * dd.MM.yyyy.
     */
    static String format(LocalDate date, String lang) {
        return switch (CardTexts.lang(lang)) {
            case "en" -> date.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH));
            case "es" -> date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            default -> date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        };
    }

    /**
     * Uses the zone from CardZones when that bean is present, else the static zone(user) fallback.
     */
    LocalDate today(User user) { return LocalDate.now(clock.withZone(zones != null ? zones.of(user) : zone(user))); }
    /** Запасной вариант, когда CardZones недоступен. */
    static ZoneId zone(User user) { return CardZones.resolve(user, null); }
    private static DeadlineView view(LidaDeadline row) {
        return new DeadlineView(row.getId(), row.getCaseId(), row.getTitle(), row.getAnchorOn(),
                row.getDueOn(), row.getRemindOn(), row.getTaskId());
    }
}
