/*
 * Keeps each user's per-card state rows in step with the card catalog and turns them into
 * localized views. list loads the user's rows and drops personal cards outside the node's allowed
 * spheres. It then creates missing rows, promotes pending cards whose requirements are now met,
 * picks at most one off card to knock, stamps it, and builds views in catalog order. update and
 * snooze change one row after the same visibility check, and organizer decides whether corporate
 * cards are admin-managed. The bundle service and analytics beans are optional and are called only
 * when present.
 */
package com.eldanix.cards;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Device;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.repository.DeviceRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Card matrix logic: activation, snooze, requirements, and one soft card knock.
 */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CardStateService {

    /**
     * At most one knock per user in any three-day window: nextKnock returns nothing while any
     * row's lastKnockAt plus this interval is still in the future.
     */
    private static final Duration KNOCK_INTERVAL = Duration.ofDays(3);

    private final CardCatalogRepository cards;
    private final UserCardStateRepository states;
    private final DeviceRepository devices;
    private final UserRepository users;
    private final ObjectMapper json;
    /**
     * Set only through the package-private constructor; the Spring constructor always passes true,
     * so in a Spring context the gate is the class-level ConditionalOnProperty.
     */
    private final boolean enabled;
    /**
     * Sphere names that personal cards may come from on this node; a "*" entry admits every
     * sphere.
     */
    private final Set<String> personalSpheres;
    private final Clock clock;
    /**
     * Optional field-injected beans: when absent, bundles are not materialized and events are
     * dropped, so every use checks for null.
     */
    @Autowired(required = false) private CardBundleService bundleService;
    @Autowired(required = false) private CardAnalytics analytics;

    @Autowired
    public CardStateService(CardCatalogRepository cards,
                            UserCardStateRepository states,
                            DeviceRepository devices,
                            UserRepository users,
                            ObjectMapper json,
                            @Value("${layers.cards.personal-spheres:*}") String spheres) {
        // Example: "a, ,b" parses to {a, b}, and an empty or null property parses to {"*"}; the
        // clock is system UTC.
        this(cards, states, devices, users, json, true, parseSpheres(spheres), Clock.systemUTC());
    }

    /**
     * Package-private entry for wiring without Spring, letting the caller supply the enabled flag,
     * sphere set and clock.
     */
    CardStateService(CardCatalogRepository cards,
                     UserCardStateRepository states,
                     DeviceRepository devices,
                     UserRepository users,
                     ObjectMapper json,
                     boolean enabled,
                     Set<String> personalSpheres,
                     Clock clock) {
        this.cards = cards;
        this.states = states;
        this.devices = devices;
        this.users = users;
        this.json = json;
        this.enabled = enabled;
        this.personalSpheres = personalSpheres;
        this.clock = clock;
    }

    /**
     * Runs in a transaction because listing writes: it creates rows, promotes pending cards and
     * stores the knock time.
     */
    @Transactional
    public List<View> list(UUID userId) {
        // With the flag off nothing is read or written.
        if (!enabled) return List.of();
        // An unknown user makes orElseThrow raise NoSuchElementException.
        User user = users.findById(userId).orElseThrow();
        Map<String, UserCardState> byCard = new HashMap<>();
        // Keyed by card id so the loop below, nextKnock and the output loop all share one map,
        // including rows created during this call.
        states.findByUserId(userId).forEach(s -> byCard.put(s.getCardId(), s));
        // Ordering by knockOrder fixes both the output order and which candidate nextKnock picks
        // first; only personal cards are filtered by sphere, every other kind passes.
        var visible = cards.findAllByOrderByKnockOrderAsc().stream()
                .filter(card -> !"personal".equals(card.getKind()) || sphereAllowed(card.getSphere()))
                .toList();
        // Resolved once per call and reused by the corporate branch, nextKnock and the views.
        var organizer = organizer(user);

        // Ensure active state rows exist and resolve pending → active without a cron.
        for (CardCatalogItem card : visible) {
            // Non-admins get no new row here, so the output loop skips corporate cards they have
            // never touched; a row they already have is still listed.
            if ("corporate".equals(card.getKind())) {
                // Corporate cards get a row only for the workspace admin;
                // members never receive them by default.
                if (organizer.admin() && !byCard.containsKey(card.getId()))
                    byCard.put(card.getId(), createInitial(user, card));
                continue;
            }
            // A row created here already carries its requirement outcome, so the pending check
            // below only saves again if something changed.
            UserCardState state = byCard.computeIfAbsent(card.getId(), ignored -> createInitial(user, card));
            if ("pending".equals(state.getState())) {
                // Re-evaluated on every listing: for example, once the user registers an iOS push
                // device, a card requiring mobile_app moves from pending to active on the next
                // call.
                String missing = pendingReason(user, card);
                if (missing == null) {
                    state.setState("active");
                    state.setPendingReason(null);
                    state.setActivatedAt(Date.from(clock.instant()));
                    states.save(state);
                    record(userId, "card_state_changed", Map.of("cardId", card.getId(), "state", "active"));
                } else if (!missing.equals(state.getPendingReason())) {
                    state.setPendingReason(missing);
                    states.save(state);
                }
            }
            // An active card materializes its bundle here, too — not only on a
            // later activation transition.
            if ("active".equals(state.getState()) && bundleService != null)
                bundleService.ensure(user, card, state);
        }

        // Chosen after the loop so rows created above count as candidates; null means no knock on
        // this call.
        String knockId = nextKnock(visible, byCard, organizer);
        if (knockId != null) {
            // Never null here, because nextKnock only returns ids whose row is present in byCard.
            UserCardState knocked = byCard.get(knockId);
            // This stamp starts the three-day quiet period for all of this user's cards, not just
            // this one.
            knocked.setLastKnockAt(Date.from(clock.instant()));
            states.save(knocked);
            record(userId, "card_knock_shown", Map.of("cardId", knockId));
        }

        List<View> out = new ArrayList<>();
        for (CardCatalogItem card : visible) {
            UserCardState state = byCard.get(card.getId());
            // Only the chosen card is flagged as the knock.
            if (state != null) out.add(view(card, state, card.getId().equals(knockId), user, organizer.admin()));
        }
        return out;
    }

    @Transactional
    public View update(UUID userId, String cardId, String requested) {
        // Throws 404 for unknown ids and for personal cards of spheres this node does not serve,
        // before the user is loaded.
        CardCatalogItem card = visibleCard(cardId);
        User user = users.findById(userId).orElseThrow();
        // A missing row is created and saved with its default state first, then overwritten by the
        // request below.
        UserCardState state = states.findById(new UserCardStateId(userId, cardId)).orElseGet(() -> createInitial(user, card));
        // Case-insensitive, so "ACTIVE" is accepted; null becomes "" and fails the next check with
        // 400.
        String value = requested == null ? "" : requested.toLowerCase(Locale.ROOT);
        if (!Set.of("active", "off").contains(value)) throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
        // Admin management applies only to corporate cards, and only when organizer finds an admin
        // role in the user's workspace.
        boolean manage = "corporate".equals(card.getKind()) && organizer(user).admin();
        // Mandatory cards can be turned off only by such an admin; anyone else gets 409.
        if (card.isMandatory() && "off".equals(value) && !manage)
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Mandatory corporate card cannot be disabled");
        if ("active".equals(value)) {
            // Requirement gates don't apply to admin-managed corporate cards.
            String missing = manage ? null : pendingReason(user, card);
            state.setState(missing == null ? "active" : "pending");
            state.setPendingReason(missing);
            // Keeps the first activation time when a card is turned off and on again.
            if (missing == null && state.getActivatedAt() == null)
                state.setActivatedAt(Date.from(clock.instant()));
        } else {
            // Turning off leaves activatedAt and snoozedUntil untouched.
            state.setState("off");
            state.setPendingReason(null);
        }
        states.save(state);
        if ("active".equals(state.getState()) && bundleService != null)
            bundleService.ensure(user, card, state);
        record(userId, "card_state_changed", Map.of("cardId", cardId, "state", state.getState()));
        // Views returned from update never carry the knock flag.
        return view(card, state, false, user, manage);
    }

    /** Snoozes until {@code until}, or until the user's next local midnight when absent. */
    @Transactional
    public void snooze(UUID userId, String cardId, Instant until) {
        // Delegates with no minute count, so until or the local-midnight default decides.
        snooze(userId, cardId, until, null);
    }

    /**
     * Snooze with explicit wake time. {@code minutes} (1..720) takes precedence
     * over {@code until}; without either, the card sleeps until tomorrow 00:00
     * in the user's own zone. The wake time is capped at 30 days ahead.
     */
    @Transactional
    public void snooze(UUID userId, String cardId, Instant until, Integer minutes) {
        // Checked before the card or user is loaded, so a bad minute count gets 400 even for an
        // unknown card.
        if (minutes != null && (minutes < 1 || minutes > MAX_SNOOZE_MINUTES))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "minutes must be 1..720");
        CardCatalogItem card = visibleCard(cardId);
        User user = users.findById(userId).orElseThrow();
        UserCardState state = states.findById(new UserCardStateId(userId, cardId)).orElseGet(() -> createInitial(user, card));
        // Precedence is minutes, then until, then the user's next local midnight; for example,
        // minutes=90 at 10:00Z gives 11:30Z whatever until says.
        Instant target = minutes != null ? clock.instant().plus(Duration.ofMinutes(minutes))
                : until == null ? endOfLocalDay(user) : until;
        // The cap applies to every target, including a far-future until; an until already in the
        // past is stored as given.
        Instant latest = clock.instant().plus(Duration.ofDays(30));
        if (target.isAfter(latest)) target = latest;
        // Only snoozedUntil changes, not the state; nextKnock skips off cards whose snoozedUntil
        // is not yet before now.
        state.setSnoozedUntil(Date.from(target));
        states.save(state);
    }

    static final int MAX_SNOOZE_MINUTES = 720;

    /**
     * Optional; when absent, endOfLocalDay resolves the zone without the node default.
     */
    @Autowired(required = false)
    CardZones zones;

    /**
     * Start of tomorrow in the user's zone: with Asia/Tashkent (UTC+5) and the clock at 20:00Z on
     * day D, the local date is already D+1, so the result is D+2 00:00 local, which is 19:00Z on
     * D+1.
     */
    private Instant endOfLocalDay(User user) {
        ZoneId zone = zones != null ? zones.of(user) : CardZones.resolveWithoutNode(user);
        LocalDate today = LocalDate.now(clock.withZone(zone));
        return today.plusDays(1).atStartOfDay(zone).toInstant();
    }

    /** Whether this node serves the given personal sphere (wildcard = all). */
    public boolean sphereAllowedOnNode(String sphere) {
        return sphereAllowed(sphere);
    }

    /**
     * Every new row is saved at once; default-on cards start active or pending depending on
     * requirements, and others start off with no reason or activation time.
     */
    private UserCardState createInitial(User user, CardCatalogItem card) {
        UserCardState state = new UserCardState();
        state.setUserId(user.getId());
        state.setCardId(card.getId());
        if (card.isDefaultOn()) {
            String missing = pendingReason(user, card);
            state.setState(missing == null ? "active" : "pending");
            state.setPendingReason(missing);
            if (missing == null) state.setActivatedAt(Date.from(clock.instant()));
        } else {
            state.setState("off");
        }
        return states.save(state);
    }

    /**
     * Shared by update and snooze, so personal cards hidden on this node get the same 404 as
     * unknown ids.
     */
    private CardCatalogItem visibleCard(String cardId) {
        CardCatalogItem card = cards.findById(cardId).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        if ("personal".equals(card.getKind()) && !sphereAllowed(card.getSphere()))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        return card;
    }

    /**
     * Returns the first unmet requirement, checked in the order mobile_app, notifications, email,
     * or null when all are met. A qualifying device is an unrevoked iOS or Android device with
     * push enabled and a token, and that one check covers both mobile_app and notifications.
     * Requirement names other than these three are ignored.
     */
    private String pendingReason(User user, CardCatalogItem card) {
        List<String> required = listJson(card.getRequiresJson());
        boolean mobile = devices.findByUserIdAndRevokedAtIsNullAndPushDisabledAtIsNullAndPushTokenIsNotNull(user.getId())
                .stream().anyMatch(CardStateService::isMobile);
        if (required.contains("mobile_app") && !mobile) return "mobile_app";
        if (required.contains("notifications") && !mobile) return "notifications";
        if (required.contains("email") && (user.getEmail() == null || user.getEmail().isBlank())) return "email";
        return null;
    }

    /**
     * Returns nothing if any row knocked within three days. A team admin is offered the first off,
     * unsnoozed corporate card in catalog order; otherwise the first off, unsnoozed personal card
     * that is not default-on is offered. Cards without a row are never chosen, and a snoozedUntil
     * equal to now still counts as snoozed.
     */
    private String nextKnock(List<CardCatalogItem> visible, Map<String, UserCardState> statesByCard, Organizer organizer) {
        Instant now = clock.instant();
        boolean recentlyKnocked = statesByCard.values().stream()
                .map(UserCardState::getLastKnockAt)
                .filter(Objects::nonNull)
                .map(Date::toInstant)
                .anyMatch(at -> at.plus(KNOCK_INTERVAL).isAfter(now));
        if (recentlyKnocked) return null;
        // Corporate cards knock only for an admin whose workspace has other members.
        if (organizer.team()) {
            String corporate = visible.stream()
                    .filter(c -> "corporate".equals(c.getKind()))
                    .map(c -> statesByCard.get(c.getId()))
                    .filter(Objects::nonNull)
                    .filter(s -> "off".equals(s.getState()))
                    .filter(s -> s.getSnoozedUntil() == null || s.getSnoozedUntil().toInstant().isBefore(now))
                    .map(UserCardState::getCardId)
                    .findFirst().orElse(null);
            if (corporate != null) return corporate;
        }
        return visible.stream()
                .filter(c -> "personal".equals(c.getKind()) && !c.isDefaultOn())
                .map(c -> statesByCard.get(c.getId()))
                .filter(Objects::nonNull)
                .filter(s -> "off".equals(s.getState()))
                .filter(s -> s.getSnoozedUntil() == null || s.getSnoozedUntil().toInstant().isBefore(now))
                .map(UserCardState::getCardId)
                .findFirst().orElse(null);
    }

    /**
     * Names and descriptions fall back to the "ru" entry when the language has none; persona
     * fields are filled per persona value, and values not matched here leave all three null.
     */
    private View view(CardCatalogItem c, UserCardState s, boolean knock, User user, boolean admin) {
        // Reduced to en, es or ru, with null and any other language becoming ru.
        String l = DiaryBookLanguage.normalize(user.getLang());
        String persona = c.getPersona();
        String personaName = null;
        String personaRole = null;
        String personaVariant = null;
        if ("palych".equals(persona) || "instructor".equals(persona)) {
            personaName = CardTexts.get(l, "personas.safety.shortName");
            personaRole = CardTexts.get(l, "personas.safety.role");
        } else if ("lida".equals(persona)) {
            LidaCases.Persona lida = LidaCases.persona(user.getCountry(), l);
            personaName = lida.name();
            personaRole = CardTexts.get(l, "personas.lida.role");
            personaVariant = lida.variant();
        } else if ("trainer".equals(persona) || "coach".equals(persona)) {
            // Regional variant: same card, name chosen by the user's country.
            personaVariant = LidaCases.variant(user.getCountry());
            // trainerName returns null for every variant except the two it handles.
            personaName = trainerName(personaVariant);
        } else if ("mama".equals(persona) || "grandpa".equals(persona)) {
            personaName = CardTexts.get(l, "personas." + persona + ".name");
        }
        Map<String, String> names = mapJson(c.getNamesJson());
        Map<String, String> descriptions = mapJson(c.getDescriptionsJson());
        // The last argument is true only when the caller is an admin and the card is corporate.
        return new View(c.getId(), c.getSphere(), c.getKind(),
                names.getOrDefault(l, names.get("ru")), descriptions.getOrDefault(l, descriptions.get("ru")),
                c.getPersona(), s.getState(), s.getPendingReason(), listJson(c.getRequiresJson()),
                knock, c.isMandatory(), user.getCountry(), user.getRegion(), personaName, personaRole, personaVariant,
                admin && "corporate".equals(c.getKind()));
    }

    /** Coach name for a regional variant; null when the region has no dedicated coach. */
    static String trainerName(String variant) {
        // Two variants map to fixed coach names; any other value gives null.
        return switch (variant) {
            case "philippines" -> "Coach Migs";
            case "south-asia" -> "Coach Arjun";
            default -> null;
        };
    }

    /**
     * Role codes that organizer counts as workspace admin.
     */
    private static final Set<String> ADMIN_ROLES = Set.of("mO", "mSO", "mA");

    /**
     * Optional repository; without it every user is a non-admin with no team.
     */
    @Autowired(required = false) UserWorkspaceMembershipRepository memberships;

    /** Admin role (mO/mSO/mA) in the user's workspace; {@code team} when that
     *  workspace has more than one alive member. */
    record Organizer(boolean admin, boolean team) {}

    /**
     * Uses the user's active workspace id if it parses as a UUID, otherwise the first id from
     * findAliveWorkspaceIdsForUser. admin needs an undeleted membership there with a role in
     * ADMIN_ROLES. team also needs more than one undeleted member, so a lone admin gets admin=true
     * and team=false.
     */
    Organizer organizer(User user) {
        if (memberships == null) return new Organizer(false, false);
        // The active workspace decides; otherwise the first alive membership.
        UUID workspace = null;
        try {
            if (user.getActiveWorkspaceId() != null)
                workspace = UUID.fromString(user.getActiveWorkspaceId());
        } catch (IllegalArgumentException ignored) {
            // malformed value: fall back to the first alive row below
        }
        if (workspace == null)
            workspace = memberships.findAliveWorkspaceIdsForUser(user.getId()).stream().findFirst().orElse(null);
        if (workspace == null) return new Organizer(false, false);
        boolean admin = memberships.findFirstByUserIdAndWorkspaceId(user.getId(), workspace)
                .filter(m -> !m.isDeleted())
                .map(UserWorkspaceMembership::getRoleType)
                .filter(ADMIN_ROLES::contains).isPresent();
        // Short-circuits, so members are counted only for admins.
        boolean team = admin && memberships.countByWorkspaceIdAndDeletedFalse(workspace) > 1;
        return new Organizer(admin, team);
    }

    /**
     * Any parse failure surfaces as IllegalStateException and aborts the whole listing or update.
     */
    private Map<String, String> mapJson(String value) {
        try { return json.readValue(value, new TypeReference<Map<String, String>>() {}); }
        catch (Exception e) { throw new IllegalStateException("Bad card localization", e); }
    }

    private List<String> listJson(String value) {
        try { return json.readValue(value, new TypeReference<List<String>>() {}); }
        catch (Exception e) { throw new IllegalStateException("Bad card requirements", e); }
    }

    /**
     * Wildcard is checked first, so "*" admits any sphere name.
     */
    private boolean sphereAllowed(String sphere) {
        return personalSpheres.contains("*") || personalSpheres.contains(sphere);
    }

    /**
     * Splits on commas, trims entries and drops blank ones; an empty result becomes the wildcard
     * set, and the returned set is immutable.
     */
    private static Set<String> parseSpheres(String raw) {
        Set<String> out = new HashSet<>();
        if (raw != null) {
            for (String item : raw.split(",")) if (!item.isBlank()) out.add(item.trim());
        }
        return out.isEmpty() ? Set.of("*") : Set.copyOf(out);
    }

    /**
     * The platform match ignores case, so "IOS" and "Android" count; null and other platforms do
     * not.
     */
    private static boolean isMobile(Device d) {
        String p = d.getPushPlatform();
        return p != null && (p.equalsIgnoreCase("ios") || p.equalsIgnoreCase("android"));
    }

    /**
     * No-op when no analytics bean exists.
     */
    private void record(UUID userId, String type, Map<String, Object> data) {
        if (analytics != null) analytics.record(userId, type, data);
    }

    /**
     * Same prefix reduction as CardTexts.lang, except that the input is not trimmed first.
     */
    static final class DiaryBookLanguage {
        static String normalize(String lang) {
            if (lang == null) return "ru";
            String l = lang.toLowerCase(Locale.ROOT);
            return l.startsWith("en") ? "en" : l.startsWith("es") ? "es" : "ru";
        }
    }

    /**
     * country and region are copied from the user, and required is the parsed requirements list.
     */
    public record View(
            String id, String sphere, String kind, String name, String description, String persona,
            String state, String pendingReason, List<String> required, boolean knock, boolean mandatory,
            String country, String region, String personaName, String personaRole,
            String personaVariant,
            // True for corporate cards shown to a workspace admin.
            boolean manage) {}
}
