package com.eldanix.auth.handoff;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JDBC access to the per-account {@code app_install_nudge} rows.
 */
public class AppInstallNudgeStore {

    private final JdbcTemplate jdbc;

    public AppInstallNudgeStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Mail-reminder candidates: the first prompt was shown at or before the
     * given cutoff, the mobile app is still missing and the user has not
     * declined.
     */
    public List<UUID> mailCandidates(Instant firstPromptBefore, int limit) {
        // Results are ordered by first prompt, oldest first, and capped at limit.
        return jdbc.query(
                "SELECT user_id FROM app_install_nudge"
                        + " WHERE mobile_installed_at IS NULL AND declined_at IS NULL"
                        + " AND first_prompt_at IS NOT NULL AND first_prompt_at <= ?"
                        + " ORDER BY first_prompt_at LIMIT ?",
                (rs, i) -> UUID.fromString(rs.getString(1).trim()),
                LoginHandoffStore.ts(firstPromptBefore), limit);
    }

    public record Row(
            UUID userId,
            Instant firstPromptAt,
            Instant lastPromptAt,
            int promptCount,
            Instant declinedAt,
            Instant mobileInstalledAt,
            Instant desktopInstalledAt
    ) {
    }

    public Optional<Row> find(UUID userId) {
        // user_id is trimmed before parsing, so padded character columns still parse.
        List<Row> rows = jdbc.query(
                "SELECT user_id, first_prompt_at, last_prompt_at, prompt_count,"
                        + " declined_at, mobile_installed_at, desktop_installed_at"
                        + " FROM app_install_nudge WHERE user_id = ?",
                (rs, i) -> new Row(
                        UUID.fromString(rs.getString(1).trim()),
                        LoginHandoffStore.instant(rs.getTimestamp(2)),
                        LoginHandoffStore.instant(rs.getTimestamp(3)),
                        rs.getInt(4),
                        LoginHandoffStore.instant(rs.getTimestamp(5)),
                        LoginHandoffStore.instant(rs.getTimestamp(6)),
                        LoginHandoffStore.instant(rs.getTimestamp(7))),
                userId.toString());
        // At most one row per user is expected; any extra rows are ignored.
        return rows.stream().findFirst();
    }

    /**
     * Records a shown prompt atomically against the spacing rule: the increment
     * happens only when the last prompt is older than {@code dayStart}, so two
     * concurrent requests cannot both win. Returns whether this call took the slot.
     */
    public boolean takePromptSlot(UUID userId, Instant now, Instant dayStart) {
        // The row must exist first, or the conditional update would match nothing and the slot
        // would never be granted.
        ensureRow(userId);
        // COALESCE keeps first_prompt_at at the first prompt ever shown. The row changes only when
        // last_prompt_at is null or strictly older than dayStart; the service passes now minus 20
        // hours.
        int updated = jdbc.update(
                "UPDATE app_install_nudge"
                        + " SET last_prompt_at = ?, first_prompt_at = COALESCE(first_prompt_at, ?),"
                        + " prompt_count = prompt_count + 1"
                        + " WHERE user_id = ? AND (last_prompt_at IS NULL OR last_prompt_at < ?)",
                LoginHandoffStore.ts(now), LoginHandoffStore.ts(now), userId.toString(),
                LoginHandoffStore.ts(dayStart));
        return updated == 1;
    }

    public void decline(UUID userId, Instant now) {
        ensureRow(userId);
        // COALESCE keeps the original decline time when the user declines again.
        jdbc.update("UPDATE app_install_nudge SET declined_at = COALESCE(declined_at, ?) WHERE user_id = ?",
                LoginHandoffStore.ts(now), userId.toString());
    }

    /** @return whether this call was the first to record that target. */
    public boolean markInstalled(UUID userId, String target, Instant now) {
        ensureRow(userId);
        // Any target other than "desktop" maps to the mobile column. The column name only ever
        // comes from these two literals.
        String column = "desktop".equals(target) ? "desktop_installed_at" : "mobile_installed_at";
        // The IS NULL condition makes a second call update zero rows and return false.
        int updated = jdbc.update(
                "UPDATE app_install_nudge SET " + column + " = ? WHERE user_id = ? AND " + column + " IS NULL",
                LoginHandoffStore.ts(now), userId.toString());
        return updated == 1;
    }

    private void ensureRow(UUID userId) {
        try {
            // NOT EXISTS avoids the insert on the usual path. Two callers racing past that check
            // still collide on the key, and the loser gets DuplicateKeyException.
            jdbc.update(
                    "INSERT INTO app_install_nudge (user_id, prompt_count)"
                            + " SELECT ?, 0 WHERE NOT EXISTS"
                            + " (SELECT 1 FROM app_install_nudge WHERE user_id = ?)",
                    userId.toString(), userId.toString());
        } catch (DuplicateKeyException concurrent) {
            // Another request inserted first; the row exists, which is all we need.
        }
    }
}
