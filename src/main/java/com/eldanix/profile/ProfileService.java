/*
 * Serves profile reads and writes for local users. Reads find a User through resolveLocal or
 * requireUser, ask the relation resolver for the viewer's visibility, and pass the result to
 * build, which chooses media and private fields. Writes go through updateIdentity: it checks an
 * optional expected version, applies fields from a loose map, and on any real change emits an
 * event, records metrics and saves the user. Username claims and releases share the alias
 * repository: each claim adds a row, and each release stamps a quarantine end that blocks other
 * users from taking the name until it passes. completeSetup reuses updateIdentity and then checks
 * setupStatus before stamping completion.
 */
package com.eldanix.profile;

import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.UserAvatarUrl;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose fields are all final, so per-request data lives only in arguments and
 * repositories.
 */
@Service
public class ProfileService {

    private final UserRepository users;
    private final UserProfileMediaRepository mediaRepository;
    private final UsernameAliasRepository aliases;
    private final ProfileRelationResolver relations;
    private final ProfileMediaMapper mediaMapper;
    private final ProfileEventService eventService;
    /**
     * Supplies the node host and the canonical form of a username, used for DTOs, alias rows and
     * availability answers.
     */
    private final ProfileNodeIdentity nodeIdentity;
    /**
     * Username policy (lengths, reserved names, cooldown, quarantine) and setup policy are read
     * from here on each call, not cached.
     */
    private final ProfileProperties properties;
    private final ProfileMetrics metrics;

    public ProfileService(UserRepository users,
                          UserProfileMediaRepository mediaRepository,
                          UsernameAliasRepository aliases,
                          ProfileRelationResolver relations,
                          ProfileMediaMapper mediaMapper,
                          ProfileEventService eventService,
                          ProfileNodeIdentity nodeIdentity,
                          ProfileProperties properties,
                          ProfileMetrics metrics) {
        this.users = users;
        this.mediaRepository = mediaRepository;
        this.aliases = aliases;
        this.relations = relations;
        this.mediaMapper = mediaMapper;
        this.eventService = eventService;
        this.nodeIdentity = nodeIdentity;
        this.properties = properties;
        this.metrics = metrics;
    }

    // ======================================================================
    // МОЙ ПРОФИЛЬ (всегда видимость SELF)
    // ======================================================================

    @Transactional(readOnly = true)
    public ProfileDto own(UUID userId) {
        // requireUser throws for missing, deleted or access-disabled accounts, so no profile is
        // built for them.
        User user = requireUser(userId);
        return build(user, ProfileVisibility.SELF, true);
    }

    // ======================================================================
    // ЧУЖОЙ ЛОКАЛЬНЫЙ ПРОФИЛЬ
    // ======================================================================

    @Transactional(readOnly = true)
    public ProfileDto viewLocal(UUID viewerId, User target) {
        ProfileVisibility visibility = relations.visibility(viewerId, target);
        // Only DELETED, SUSPENDED and BLOCKED are rejected, each with its own code; every other
        // role, including BLOCKED_BY_ME and RESTRICTED, falls through to build, which limits media
        // by role.
        switch (visibility) {
            case DELETED -> throw new ProfileException(ProfileErrorCode.PROFILE_DELETED, "аккаунт удалён");
            case SUSPENDED -> throw new ProfileException(ProfileErrorCode.PROFILE_SUSPENDED, "аккаунт приостановлен");
            case BLOCKED -> throw new ProfileException(ProfileErrorCode.PROFILE_BLOCKED, "профиль недоступен");
            default -> { }
        }
        // own is true only for SELF, so the private block and owned media appear only when the
        // viewer is the target.
        return build(target, visibility, visibility == ProfileVisibility.SELF);
    }

    @Transactional(readOnly = true)
    public User resolveLocal(ProfileRef ref) {
        Optional<User> found;
        // A user id is looked up directly; a username goes through three lookups in order, and the
        // first non-empty result wins.
        if (ref.kind() == ProfileRef.Kind.USER_ID) {
            found = users.findById(ref.userId());
        } else {
            found = users.findOneByUsernameIgnoreCase(ref.username());
            // активного владельца нет — ищем последнего владельца алиаса независимо от карантина
            if (found.isEmpty()) {
                // Takes the alias row with the latest claimedAt among all rows for the name,
                // released or not, and loads its user; a name in quarantine still resolves to its
                // last holder.
                found = aliases.findByUsernameIgnoreCase(ref.username()).stream()
                        .max((a, b) -> a.getClaimedAt().compareTo(b.getClaimedAt()))
                        .flatMap(alias -> users.findById(alias.getUserId()));
            }
            // запасной вариант: поиск по нику
            if (found.isEmpty()) {
                // Falls back to the nickname, compared case-insensitively.
                found = users.findByNicknameIgnoreCase(ref.username());
            }
        }
        // resolveLocal does not check deletion; callers such as viewLocal reject those accounts
        // through visibility.
        return found.orElseThrow(() -> new ProfileException(ProfileErrorCode.PROFILE_NOT_FOUND, "профиль не найден"));
    }

    /** Компактный список профилей по ссылкам; федеративные и недоступные пропускаются. */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> compact(UUID viewerId, List<String> refs) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Holds trimmed refs that were already handled; the check is case-sensitive, so "alice"
        // and " alice " count once, but "Alice" is handled separately.
        Set<String> seen = new LinkedHashSet<>();
        for (String raw : refs) {
            // Parsing gets the untrimmed string; only the duplicate check trims.
            if (raw == null || raw.isBlank() || !seen.add(raw.trim())) {
                continue;
            }
            try {
                ProfileRef ref = ProfileRef.parse(raw);
                // Federated refs are dropped without error, as are refs whose lookup fails.
                if (ref.isFederated(nodeIdentity)) {
                    continue;
                }
                User user = resolveLocal(ref);
                // Reuses viewLocal, so deleted, suspended and blocked targets throw and are caught
                // below; only ProfileException is caught, and any other exception ends the whole
                // call.
                out.add(viewLocal(viewerId, user).asCompactMap());
            } catch (ProfileException ignore) {
                // недоступные/битые записи отбрасываются
            }
        }
        return out;
    }

    // ======================================================================
    // ДОСТУПНОСТЬ USERNAME
    // ======================================================================

    public record UsernameAvailability(String candidate,
                                       String normalized,
                                       boolean available,
                                       String reason,
                                       String canonical) {
        /**
         * Keys keep insertion order; canonical is left out when null, which happens for every
         * reason except OK and ALREADY_YOURS.
         */
        public Map<String, Object> asMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("candidate", candidate);
            m.put("normalized", normalized);
            m.put("available", available);
            m.put("reason", reason);
            if (canonical != null) m.put("canonical", canonical);
            return m;
        }
    }

    @Transactional(readOnly = true)
    public UsernameAvailability checkUsername(UUID askingUserId, String candidate) {
        ProfileProperties.Username policy = properties.getUsername();
        // Reserved names are lowercased with Locale.ROOT on each call, so config entries match
        // whatever their case.
        UsernamePolicy.Verdict verdict = UsernamePolicy.check(candidate,
                policy.getMinLength(), policy.getMaxLength(),
                policy.getReserved().stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet()));
        if (!verdict.valid()) {
            // Reports the policy's reason name and the normalized form, even when invalid.
            return new UsernameAvailability(candidate, verdict.normalized(), false, verdict.reason().name(), null);
        }
        String normalized = verdict.normalized();
        Optional<User> holder = users.findOneByUsernameIgnoreCase(normalized);
        if (holder.isPresent()) {
            // A null askingUserId never matches, so an anonymous caller sees every held name as
            // TAKEN.
            boolean mine = askingUserId != null && holder.get().getId().equals(askingUserId);
            return new UsernameAvailability(candidate, normalized, mine, mine ? "ALREADY_YOURS" : "TAKEN",
                    mine ? nodeIdentity.canonical(normalized) : null);
        }
        // Quarantine rows from the asking user are ignored, so a user can take back a name they
        // released.
        Optional<UsernameAlias> quarantined = activeQuarantine(normalized, askingUserId);
        if (quarantined.isPresent()) {
            return new UsernameAvailability(candidate, normalized, false, "QUARANTINED", null);
        }
        return new UsernameAvailability(candidate, normalized, true, "OK", nodeIdentity.canonical(normalized));
    }

    // ======================================================================
    // ОБНОВЛЕНИЕ МОЕГО ПРОФИЛЯ
    // ======================================================================

    @Transactional
    public ProfileDto updateIdentity(UUID userId, Map<String, Object> updates, Long expectedVersion) {
        User user = requireUser(userId);
        // The version check runs before any field is touched; a null expectedVersion skips it.
        requireVersion(user, expectedVersion);

        Set<String> changed = new LinkedHashSet<>();
        boolean usernameChanged = false;

        // The presence of a key, not its value, triggers an update: an explicit null clears the
        // field, and a field sent with its old value still counts as changed.
        if (updates.containsKey("firstName")) {
            // Blank input becomes null, and input over 100 characters after trimming throws
            // VALIDATION_FAILED.
            user.setFirstName(trimToNull(asString(updates.get("firstName")), 100));
            changed.add("firstName");
        }
        if (updates.containsKey("lastName")) {
            user.setLastName(trimToNull(asString(updates.get("lastName")), 100));
            changed.add("lastName");
        }
        if (updates.containsKey("displayName")) {
            String display = trimToNull(asString(updates.get("displayName")), 200);
            // A displayName key with a null or blank value is rejected instead of clearing the
            // field, unlike firstName or lastName.
            if (display == null || display.isBlank()) {
                throw new ProfileException(ProfileErrorCode.DISPLAY_NAME_INVALID, "имя не может быть пустым")
                        .with("field", "displayName");
            }
            user.setDisplayName(display);
            user.setName(display); // name дублирует displayName
            changed.add("displayName");
        }
        if (updates.containsKey("mood")) {
            String mood = trimToNull(asString(updates.get("mood")), 32);
            user.setMood(mood);
            changed.add("mood");
        }
        if (updates.containsKey("profilePrivate")) {
            Object raw = updates.get("profilePrivate");
            // A Boolean is used as is; any other value goes through String.valueOf and
            // parseBoolean, so only "true" in any case gives true, and null gives false.
            user.setProfilePrivate(raw instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(raw)));
            changed.add("profilePrivate");
        }
        if (updates.containsKey("username")) {
            usernameChanged = applyUsername(user, asString(updates.get("username")));
            // Counted only when applyUsername reports a real change, so resending the current name
            // adds nothing.
            if (usernameChanged) changed.add("username");
        }

        // With no changed fields there is no event, no metric and no save.
        if (changed.isEmpty()) {
            return build(user, ProfileVisibility.SELF, true);
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("fields", new ArrayList<>(changed));
        // The event kind is "username" whenever the username changed, even with other fields; the
        // payload lists changed fields in the order they were applied.
        eventService.bump(user, usernameChanged ? "username" : "identity", payload);
        metrics.identityUpdated(usernameChanged);
        users.save(user);
        return build(user, ProfileVisibility.SELF, true);
    }

    /**
     * Returns true only when the stored username really changes; rejection throws a
     * ProfileException with field "username".
     */
    private boolean applyUsername(User user, String raw) {
        ProfileProperties.Username policy = properties.getUsername();
        String current = user.getUsername();

        // Clearing skips validation and cooldown, but the old name still goes into quarantine.
        if (raw == null || raw.trim().isEmpty()) {
            // снятие username свободно
            if (current == null) {
                return false;
            }
            releaseAlias(user, current);
            user.setUsername(null);
            // The change time is stamped on clearing too, so the next claim waits out the
            // cooldown.
            user.setUsernameChangedAt(new Date());
            return true;
        }

        UsernamePolicy.Verdict verdict = UsernamePolicy.check(raw,
                policy.getMinLength(), policy.getMaxLength(),
                policy.getReserved().stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet()));
        if (!verdict.valid()) {
            // RESERVED maps to USERNAME_RESERVED; every other reason maps to USERNAME_INVALID.
            ProfileErrorCode code = verdict.reason() == UsernamePolicy.Reason.RESERVED
                    ? ProfileErrorCode.USERNAME_RESERVED : ProfileErrorCode.USERNAME_INVALID;
            throw new ProfileException(code, "имя не годится: " + verdict.reason())
                    .with("reason", verdict.reason().name())
                    .with("field", "username");
        }
        String normalized = verdict.normalized();
        // The comparison ignores case, so "Alice" to "alice" is a no-op; when current is null it
        // never matches.
        if (normalized.equalsIgnoreCase(current)) {
            return false; // ничего не поменялось — нет события
        }

        Optional<User> holder = users.findOneByUsernameIgnoreCase(normalized);
        // The name counts as taken only when another user's id holds it.
        if (holder.isPresent() && !holder.get().getId().equals(user.getId())) {
            throw new ProfileException(ProfileErrorCode.USERNAME_TAKEN, "имя занято")
                    .with("field", "username");
        }
        if (activeQuarantine(normalized, user.getId()).isPresent()) {
            throw new ProfileException(ProfileErrorCode.USERNAME_QUARANTINED,
                    "имя освободилось недавно и пока недоступно")
                    .with("field", "username");
        }
        // Example: a cooldown of 86400 with the last change at 10:00 blocks an attempt at 15:00
        // until 10:00 the next day, giving retryAfter 68400.
        if (user.getUsernameChangedAt() != null) {
            long cooldown = policy.getRenameCooldownSeconds();
            Instant allowedFrom = user.getUsernameChangedAt().toInstant().plus(cooldown, ChronoUnit.SECONDS);
            if (Instant.now().isBefore(allowedFrom)) {
                // Math.max keeps retryAfter at 1 or more when under a second remains.
                long retryAfter = Math.max(1L, allowedFrom.getEpochSecond() - Instant.now().getEpochSecond());
                throw new ProfileException(ProfileErrorCode.USERNAME_COOLDOWN, "переименование доступно позже")
                        .with("retryAfterSeconds", retryAfter)
                        .with("field", "username");
            }
        }

        // The old name is released before the new one is set, so it enters quarantine at the
        // moment of the rename.
        if (current != null) {
            releaseAlias(user, current);
        }
        user.setUsername(normalized);
        user.setUsernameChangedAt(new Date());
        // Each claim writes a new alias row stamped now; resolveLocal uses these stamps to find
        // the latest holder.
        aliases.save(UsernameAlias.builder()
                .userId(user.getId())
                .username(normalized)
                .canonical(nodeIdentity.canonical(normalized))
                .claimedAt(Instant.now())
                .build());
        return true;
    }

    /**
     * Closes the open alias row (one with no releasedAt); if no open row exists, a row claimed and
     * released at the same instant is written so quarantine still applies.
     */
    private void releaseAlias(User user, String username) {
        Instant now = Instant.now();
        // Example: a quarantine of 3600 seconds released at 12:00 holds the name until 13:00.
        Instant until = now.plus(properties.getUsername().getQuarantineSeconds(), ChronoUnit.SECONDS);
        Optional<UsernameAlias> active = aliases.findFirstByUsernameIgnoreCaseAndReleasedAtIsNull(username);
        UsernameAlias row = active.orElseGet(() -> UsernameAlias.builder()
                .userId(user.getId())
                .username(username)
                .canonical(nodeIdentity.canonical(username))
                .claimedAt(now)
                .build());
        row.setReleasedAt(now);
        row.setQuarantineUntil(until);
        aliases.save(row);
    }

    /**
     * Returns the first row whose quarantine end is strictly after now, skipping rows of the
     * asking user; a null asker keeps all rows.
     */
    private Optional<UsernameAlias> activeQuarantine(String username, UUID askingUserId) {
        Instant now = Instant.now();
        return aliases.findByUsernameIgnoreCase(username).stream()
                .filter(a -> a.getQuarantineUntil() != null && a.getQuarantineUntil().isAfter(now))
                .filter(a -> askingUserId == null || !a.getUserId().equals(askingUserId))
                .findFirst();
    }

    // ======================================================================
    // ПЕРВИЧНАЯ НАСТРОЙКА
    // ======================================================================

    public Map<String, Object> setupStatus(User user) {
        ProfileProperties.Setup setup = properties.getSetup();
        List<String> missing = new ArrayList<>();
        // The display-name requirement is met by either displayName or the legacy name field.
        if (setup.isRequireDisplayName() && isBlank(user.getDisplayName()) && isBlank(user.getName())) {
            missing.add("displayName");
        }
        if (setup.isRequireUsername() && isBlank(user.getUsername())) {
            missing.add("username");
        }
        if (setup.isRequireAvatar() && user.getPrimaryMediaId() == null) {
            missing.add("primaryMedia");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("policyVersion", setup.getPolicyVersion());
        m.put("required", requiredFields(setup));
        m.put("missing", missing);
        // Stays true once stamped, even if the current policy now finds fields missing.
        m.put("completed", user.getProfileSetupCompletedAt() != null || missing.isEmpty());
        m.put("completedAt",
                user.getProfileSetupCompletedAt() == null ? null : user.getProfileSetupCompletedAt().toInstant().toString());
        return m;
    }

    /**
     * Lists fields in the same order as the missing list.
     */
    private List<String> requiredFields(ProfileProperties.Setup setup) {
        List<String> required = new ArrayList<>();
        if (setup.isRequireDisplayName()) required.add("displayName");
        if (setup.isRequireUsername()) required.add("username");
        if (setup.isRequireAvatar()) required.add("primaryMedia");
        return required;
    }

    @Transactional
    public ProfileDto completeSetup(UUID userId, Map<String, Object> updates) {
        User user = requireUser(userId);
        // On a repeat call, updates are ignored and nothing is saved.
        if (user.getProfileSetupCompletedAt() != null) {
            // идемпотентно: повторный вызов просто отдаёт профиль
            return build(user, ProfileVisibility.SELF, true);
        }
        // A null version skips the check; identity changes are saved and their event is emitted
        // before setup is checked.
        updateIdentity(userId, updates, null);
        // Loads the user again so the status check sees the state updateIdentity left.
        User refreshed = requireUser(userId);
        Map<String, Object> status = setupStatus(refreshed);
        @SuppressWarnings("unchecked")
        List<String> missing = (List<String>) status.get("missing");
        if (missing != null && !missing.isEmpty()) {
            throw new ProfileException(ProfileErrorCode.SETUP_INCOMPLETE, "минимальный профиль не заполнен")
                    .with("missing", missing)
                    .with("policyVersion", properties.getSetup().getPolicyVersion());
        }
        // The stamp is set only when nothing is missing; a second "setup" event follows the
        // identity event.
        refreshed.setProfileSetupCompletedAt(new Date());
        eventService.bump(refreshed, "setup", Map.of("completed", true));
        users.save(refreshed);
        metrics.setupCompleted();
        return build(refreshed, ProfileVisibility.SELF, true);
    }

    // ======================================================================
    // ПОСТРОЕНИЕ DTO
    // ======================================================================

    public ProfileDto build(User user, ProfileVisibility visibility, boolean own) {
        boolean mediaVisible = relations.mediaVisible(visibility);
        List<UserProfileMedia> media;
        // The owner gets all owned media, a viewer with media rights gets only public media, and
        // anyone else gets none.
        if (own) {
            media = mediaRepository.findOwnedByUser(user.getId());
        } else if (mediaVisible) {
            media = mediaRepository.findPublicByUser(user.getId());
        } else {
            media = List.of();
        }

        UUID primaryId = user.getPrimaryMediaId();
        // primary берём только из видимой выборки
        UserProfileMedia primary = media.stream()
                .filter(m -> m.getId().equals(primaryId)).findFirst().orElse(null);

        String legacyAvatar = null;
        // A legacy avatar is given only with media rights: first from the mapper, then from
        // UserAvatarUrl as a fallback.
        if (own || mediaVisible) {
            legacyAvatar = mediaMapper.legacyAvatarUrl(primary);
            if (legacyAvatar == null) {
                legacyAvatar = UserAvatarUrl.of(user);
            }
        }

        Map<String, Object> self = null;
        // Email, language, time zone, nickname, privacy flag and setup status are sent only to the
        // owner.
        if (own) {
            self = new LinkedHashMap<>();
            self.put("email", user.getEmail());
            self.put("lang", user.getLang());
            self.put("timeZone", user.getTimeZone());
            self.put("nickname", user.getNickname());
            self.put("profilePrivate", user.isProfilePrivate());
            self.put("setup", setupStatus(user));
        }

        // The update time prefers profileUpdatedAt and falls back to updatedAt, or null if neither
        // is set.
        return new ProfileDto(
                user.getId().toString(),
                ProfileRef.local(user.getId()).asString(),
                nodeIdentity.host(),
                user.getFirstName(),
                user.getLastName(),
                displayNameOf(user),
                user.getUsername(),
                user.getUsername() == null ? null : nodeIdentity.canonical(user.getUsername()),
                user.getMood(),
                legacyAvatar,
                primaryId == null ? null : primaryId.toString(),
                mediaMapper.toDtos(media, primaryId, true),
                version(user),
                user.getProfileUpdatedAt() == null
                        ? (user.getUpdatedAt() == null ? null : user.getUpdatedAt().toInstant().toString())
                        : user.getProfileUpdatedAt().toInstant().toString(),
                visibility,
                relations.capabilities(visibility),
                false, null, false, null,
                self
        );
    }

    /**
     * Falls back to name when displayName is null or blank; the result can still be null.
     */
    public static String displayNameOf(User user) {
        if (user.getDisplayName() != null && !user.getDisplayName().isBlank()) {
            return user.getDisplayName();
        }
        return user.getName();
    }

    /**
     * A missing version reads as 1, so a client holding 1 matches a user that has never been
     * versioned.
     */
    public static long version(User user) {
        return user.getProfileVersion() == null ? 1L : user.getProfileVersion();
    }

    public User requireUser(UUID userId) {
        User user = users.findById(userId)
                .orElseThrow(() -> new ProfileException(ProfileErrorCode.PROFILE_NOT_FOUND, "профиль не найден"));
        // Found but deleted or disabled accounts get PROFILE_DELETED, not PROFILE_NOT_FOUND.
        if (user.isDeletedOrAccessDisabled()) {
            throw new ProfileException(ProfileErrorCode.PROFILE_DELETED, "аккаунт удалён");
        }
        return user;
    }

    public void requireVersion(User user, Long expectedVersion) {
        if (expectedVersion == null) {
            return;
        }
        long current = version(user);
        // Unboxed comparison, e.g. expected 3 against current 5 gives a conflict; the error
        // carries both numbers and the full SELF profile, so the client can retry without another
        // read.
        if (expectedVersion != current) {
            metrics.versionConflict();
            throw new ProfileException(ProfileErrorCode.PROFILE_VERSION_CONFLICT,
                    "профиль изменился с момента чтения")
                    .with("expectedProfileVersion", expectedVersion)
                    .with("currentProfileVersion", current)
                    // ошибка несёт полное актуальное состояние профиля
                    .with("current", build(user, ProfileVisibility.SELF, true).asMap());
        }
    }

    private static String asString(Object raw) {
        // Non-strings are turned into text, e.g. 42 becomes "42"; null stays null.
        return raw instanceof String s ? s : (raw == null ? null : String.valueOf(raw));
    }

    /**
     * The length check runs after trimming, e.g. "  abc  " with a maximum of 3 gives "abc"; an
     * empty result becomes null rather than an error.
     */
    private static String trimToNull(String raw, int maxLength) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.length() > maxLength) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED,
                    "значение длиннее " + maxLength + " знаков")
                    .with("maxLength", maxLength);
        }
        return s;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
