/*
 * Pulls user profiles from a remote server into the local user table so that user IDs stored in
 * local rows have matching user records. The IDs come either from the caller or from a fixed list
 * of table and column pairs read out of the local SQLite database. They are deduplicated, stripped
 * of nulls and the nil UUID, split into batches of fifty, and requested with the bearer token
 * stored for that server. Each returned profile is inserted or updated through UserRepository. The
 * public methods catch and log failures and report zero saved profiles, so they return a count
 * instead of throwing.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.dto.UserProfileDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.payload.ProfilePicture;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.ChangeLogService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopUserProfileHydrationService {

    /**
     * Treated as no reference: both normalizeUserIds and parseUuid drop it.
     */
    private static final UUID ZERO_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /**
     * Number of IDs per remote request, so 120 IDs become requests of 50, 50 and 20.
     */
    private static final int USER_BATCH_SIZE = 50;

    /**
     * Table and column pairs that collectReferencedUserIds scans, in this order. A pair whose
     * column is absent from the local schema is skipped and causes no error.
     */
    private static final List<UserReferenceColumn> USER_REFERENCE_COLUMNS = List.of(
            new UserReferenceColumn("task_performers", "performer_id"),
            new UserReferenceColumn("tasks", "performer_id"),
            new UserReferenceColumn("tasks", "author_id"),
            new UserReferenceColumn("comments", "author_id"),
            new UserReferenceColumn("comments", "resolved_by_user_id"),
            new UserReferenceColumn("roles", "user_id"),
            new UserReferenceColumn("permissions", "user_id"),
            new UserReferenceColumn("user_workspace_membership", "user_id"),
            new UserReferenceColumn("user_workspace_membership", "invited_by")
    );

    private final AuthDataService authDataService;
    private final RestTemplate restTemplate;
    private final JdbcTemplate jdbcTemplate;
    private final UserRepository userRepository;
    private final LoggingService loggingService;

    /**
     * Scans every listed local column for user IDs and hydrates all of them from the given server.
     * Returns the number of profiles saved.
     */
    public int hydrateReferencedUsers(final String serverUrl) {
        return hydrateUsers(serverUrl, collectReferencedUserIds());
    }

    /**
     * Uses the server URL of the active authenticated session. With no such session nothing is
     * fetched and 0 is returned.
     */
    public int hydrateUsersFromActiveServer(final Iterable<UUID> userIds) {
        try {
            final Optional<AuthData> authDataOpt = authDataService.getActiveAuthenticatedAuthData();
            if (authDataOpt.isEmpty()) {
                return 0;
            }
            final AuthData authData = authDataOpt.get();
            return hydrateUsers(authData.getServerUrl(), userIds);
        } catch (Exception e) {
            loggingService.logException(e);
            return 0;
        }
    }

    /**
     * Returns the count of profiles saved across all batches. Returns 0 when there are no usable
     * IDs, no usable credentials, or any unexpected failure.
     */
    public int hydrateUsers(final String serverUrl, final Iterable<UUID> userIds) {
        try {
            final Set<UUID> requestedUserIds = normalizeUserIds(userIds);
            if (requestedUserIds.isEmpty()) {
                return 0;
            }

            // Prefers the active authenticated record for this server and falls back to any record
            // stored for it. The raw serverUrl is used for this lookup, while the trimmed form is
            // used only to build request URLs.
            Optional<AuthData> authDataOpt = authDataService.getActiveAuthenticatedAuthData(serverUrl);
            if (authDataOpt.isEmpty()) {
                authDataOpt = authDataService.getAuthData(serverUrl);
            }
            if (authDataOpt.isEmpty()) {
                return 0;
            }

            final AuthData authData = authDataOpt.get();
            // A record found by the fallback may be logged out or lack a token, so both are
            // checked before any request is sent.
            if (!authData.isAuthenticated() || isBlank(authData.getToken())) {
                return 0;
            }

            final String validServerUrl = normalizeServerUrl(serverUrl);
            final List<UUID> ids = new ArrayList<>(requestedUserIds);
            int saved = 0;
            // Each batch is a subList view over the ordered ID list. A batch whose fetch fails
            // yields an empty list and is skipped, while later batches still run.
            for (int start = 0; start < ids.size(); start += USER_BATCH_SIZE) {
                final int end = Math.min(start + USER_BATCH_SIZE, ids.size());
                final List<UserProfileDTO> profiles = fetchProfiles(validServerUrl, authData.getToken(), ids.subList(start, end));
                if (!profiles.isEmpty()) {
                    // The upsert runs inside ChangeLogService.withLocalOnly, and the int it
                    // returns is added to the running total.
                    saved += ChangeLogService.withLocalOnly(() -> upsertProfiles(profiles));
                }
            }

            if (saved > 0) {
                loggingService.logInfo("[desktop-user-hydration] saved referenced user profiles: " + saved);
            }
            return saved;
        } catch (Exception e) {
            loggingService.logException(e);
            return 0;
        }
    }

    /**
     * Package-private. The LinkedHashSet merges duplicates across columns and keeps the order in
     * which IDs were first seen.
     */
    Set<UUID> collectReferencedUserIds() {
        final Set<UUID> ids = new LinkedHashSet<>();
        for (final UserReferenceColumn reference : USER_REFERENCE_COLUMNS) {
            readUuidColumn(reference.table(), reference.column(), ids);
        }
        return ids;
    }

    /**
     * Null input yields an empty set. Null and nil entries are dropped, and repeats collapse while
     * first-seen order is kept.
     */
    private Set<UUID> normalizeUserIds(final Iterable<UUID> userIds) {
        final Set<UUID> ids = new LinkedHashSet<>();
        if (userIds == null) {
            return ids;
        }
        for (final UUID id : userIds) {
            if (id != null && !ZERO_UUID.equals(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Adds each parseable, non-nil value of the column to out, and silently ignores unparseable
     * strings. Any query failure is logged at info level, so one failing table does not stop the
     * scan of the rest. The table and column names go directly into the SQL text, and they come
     * only from USER_REFERENCE_COLUMNS.
     */
    private void readUuidColumn(final String table, final String column, final Set<UUID> out) {
        try {
            if (!columnExists(table, column)) {
                return;
            }
            final String sql = "select distinct " + column + " from " + table + " where " + column + " is not null";
            for (final String raw : jdbcTemplate.queryForList(sql, String.class)) {
                parseUuid(raw).ifPresent(out::add);
            }
        } catch (Exception e) {
            loggingService.logInfo("[desktop-user-hydration] skip " + table + "." + column + ": " + e.getMessage());
        }
    }

    private boolean columnExists(final String table, final String column) {
        try {
            final String sql = "select 1 from pragma_table_info('" + sqliteLiteral(table) + "') where name = ? limit 1";
            return !jdbcTemplate.queryForList(sql, Integer.class, column).isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String sqliteLiteral(final String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Sends one GET to {server}/v1/usersIds/{id1,id2,...}, with all IDs of the batch joined by
     * commas into a single path segment, and returns the profiles in the response. A non-2xx
     * status, a null body or any exception gives an empty list, and an exception is also logged.
     */
    private List<UserProfileDTO> fetchProfiles(final String serverUrl, final String token, final List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }

        try {
            final String joined = ids.stream()
                    .map(UUID::toString)
                    .reduce((left, right) -> left + "," + right)
                    .orElse("");
            if (joined.isBlank()) {
                return List.of();
            }

            final HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            final HttpEntity<Void> request = new HttpEntity<>(headers);
            final String url = UriComponentsBuilder.fromUriString(serverUrl)
                    .pathSegment("v1", "usersIds", joined)
                    .toUriString();

            final ResponseEntity<UserProfileDTO[]> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    request,
                    UserProfileDTO[].class
            );

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                return List.of();
            }
            return List.of(response.getBody());
        } catch (Exception e) {
            loggingService.logException(e);
            return List.of();
        }
    }

    /**
     * For each profile with a parseable, non-nil id, loads the local user or starts a new one,
     * copies the profile fields onto it and saves it. Returns how many were saved; null entries
     * and entries with a bad id are skipped and not counted.
     */
    private int upsertProfiles(final List<UserProfileDTO> profiles) {
        int saved = 0;
        final Date now = new Date();
        for (final UserProfileDTO dto : profiles) {
            final Optional<UUID> userIdOpt = parseUuid(dto != null ? dto.getId() : null);
            if (userIdOpt.isEmpty()) {
                continue;
            }

            final UUID userId = userIdOpt.get();
            final Optional<User> existingUser = userRepository.findById(userId);
            final boolean isNew = existingUser.isEmpty();
            final User user = existingUser.orElseGet(User::new);
            user.setId(userId);
            // Fields the profile does not carry are filled only when missing, so an existing user
            // keeps its creation time, email and password. A new user gets a synthetic email and a
            // random UUID as password.
            if (isNew || user.getCreatedAt() == null) {
                user.setCreatedAt(now);
            }
            if (isBlank(user.getEmail())) {
                user.setEmail(syntheticEmail(userId));
            }
            if (isBlank(user.getPassword())) {
                user.setPassword(UUID.randomUUID().toString());
            }
            // Profile fields always overwrite local values. Blank strings become null, and a blank
            // name becomes a placeholder built from the ID.
            user.setName(nonBlank(dto.getName(), fallbackName(userId)));
            user.setNickname(emptyToNull(dto.getNickname()));
            user.setMetaData(dto.getMetaData());
            user.setTimeZone(emptyToNull(dto.getTimeZone()));
            user.setCountry(emptyToNull(dto.getCountry()));
            user.setRegion(emptyToNull(dto.getRegion()));
            user.setDarkMode(dto.isDarkMode());
            user.setTwoFactorEnabled(dto.isTwoFactorEnabled());
            user.setTotpSecret(emptyToNull(dto.getTotpSecret()));
            // An absent picture or a blank URL is stored as an empty string, not null.
            user.setProfilePictureUrl(profilePictureUrl(dto.getProfilePicture()));
            if (isBlank(user.getLang())) {
                user.setLang("en");
            }
            if (user.getVersion() == null) {
                user.setVersion(0L);
            }
            // Hydrated users are always stored as confirmed and not deleted, even if the local row
            // said otherwise.
            user.setConfirmed(true);
            user.setDeleted(false);
            user.setUpdatedAt(now);
            userRepository.save(user);
            saved++;
        }
        return saved;
    }

    private String normalizeServerUrl(final String serverUrl) {
        String value = serverUrl == null ? "" : serverUrl.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Accepts surrounding whitespace. Blank, malformed and nil values all give an empty result.
     */
    private Optional<UUID> parseUuid(final String raw) {
        if (isBlank(raw)) {
            return Optional.empty();
        }
        try {
            final UUID id = UUID.fromString(raw.trim());
            return ZERO_UUID.equals(id) ? Optional.empty() : Optional.of(id);
        } catch (IllegalArgumentException ignore) {
            return Optional.empty();
        }
    }

    private String profilePictureUrl(final ProfilePicture profilePicture) {
        return profilePicture == null ? "" : nonBlank(profilePicture.url(), "");
    }

    private String syntheticEmail(final UUID userId) {
        return "desktop-user-" + userId + "@local.layers";
    }

    /**
     * Uses the first eight characters of the ID in upper case, so an ID starting 1a2b3c4d- gives
     * "User 1A2B3C4D".
     */
    private String fallbackName(final UUID userId) {
        final String value = userId.toString();
        return "User " + value.substring(0, Math.min(8, value.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the trimmed value, or fallback when the value is null or blank.
     */
    private String nonBlank(final String value, final String fallback) {
        return isBlank(value) ? fallback : value.trim();
    }

    private String emptyToNull(final String value) {
        return isBlank(value) ? null : value.trim();
    }

    private boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }

    private record UserReferenceColumn(String table, String column) {
    }
}
