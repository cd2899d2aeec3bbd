/*
 * Persists first-week state in one team_first_week row per workspace through JdbcTemplate. record
 * creates the row on first sight via ensure, then fills a step column with COALESCE, so the first
 * timestamp stored for a step is kept. find and candidates map rows into State, rebuilding the
 * sent map from the four per-nudge mail columns. claim reserves a nudge with a conditional UPDATE
 * whose affected-row count tells the service whether to mail.
 */
package com.eldanix.teamfirstweek;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

final class TeamFirstWeekStore implements TeamFirstWeekService.Store {
    private final JdbcTemplate jdbc;
    TeamFirstWeekStore(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    @Override public void record(UUID workspaceId, UUID ownerUserId, TeamFirstWeekService.Event event, Instant at) {
        ensure(workspaceId, ownerUserId, at);
        // Column names come from this fixed switch, not from input, before being joined into the
        // SQL; TEAM_CREATED needs only the row that ensure creates.
        String column = switch (event) { case TEAM_CREATED -> null; case MEMBERS_INVITED -> "invited_at"; case MEMBER_JOINED -> "joined_at"; case FIRST_DRIVE_UPLOAD -> "first_file_at"; case FIRST_CALL -> "first_call_at"; };
        // COALESCE keeps a value already present, while updated_at moves on every call.
        if (column != null) jdbc.update("UPDATE team_first_week SET " + column + "=COALESCE(" + column + ",?),updated_at=? WHERE workspace_id=?", ts(at), ts(at), workspaceId.toString());
    }
    @Override public Optional<TeamFirstWeekService.State> find(UUID workspaceId) { return jdbc.query("SELECT * FROM team_first_week WHERE workspace_id=?", (rs,i)->new TeamFirstWeekService.State(uuid(rs.getString("workspace_id")),uuid(rs.getString("owner_user_id")),instant(rs.getTimestamp("started_at")),instant(rs.getTimestamp("invited_at")),instant(rs.getTimestamp("joined_at")),instant(rs.getTimestamp("first_file_at")),instant(rs.getTimestamp("first_call_at")),instant(rs.getTimestamp("last_nudge_at")),sent(rs)), workspaceId.toString()).stream().findFirst(); }
    /**
     * Returns at most 200 rows, oldest start first, and leaves out rows with all four step columns
     * set; any rows beyond the limit wait for a later call.
     */
    @Override public List<TeamFirstWeekService.State> candidates(Instant after, Instant before) { return jdbc.query("SELECT * FROM team_first_week WHERE started_at>=? AND started_at<=? AND NOT (invited_at IS NOT NULL AND joined_at IS NOT NULL AND first_file_at IS NOT NULL AND first_call_at IS NOT NULL) ORDER BY started_at LIMIT 200", (rs,i)->new TeamFirstWeekService.State(uuid(rs.getString("workspace_id")),uuid(rs.getString("owner_user_id")),instant(rs.getTimestamp("started_at")),instant(rs.getTimestamp("invited_at")),instant(rs.getTimestamp("joined_at")),instant(rs.getTimestamp("first_file_at")),instant(rs.getTimestamp("first_call_at")),instant(rs.getTimestamp("last_nudge_at")),sent(rs)), ts(after), ts(before)); }
    /**
     * Uses the same COALESCE rule, so an existing join time is never overwritten.
     */
    @Override public void joined(UUID workspaceId, Instant at) { jdbc.update("UPDATE team_first_week SET joined_at=COALESCE(joined_at,?),updated_at=? WHERE workspace_id=?", ts(at), ts(at), workspaceId.toString()); }
    // succeeds only if this nudge was never sent and no nudge went out since the cutoff
    @Override public boolean claim(UUID workspaceId, TeamFirstWeekService.Nudge nudge, Instant at, Instant daily) { String column = switch (nudge) { case INVITE_COLLEAGUES -> "invite_mail_at"; case REMIND_COLLEAGUES -> "remind_mail_at"; case MOVE_FILES -> "file_mail_at"; case HOLD_FIRST_CALL -> "call_mail_at"; }; return jdbc.update("UPDATE team_first_week SET " + column + "=?,last_nudge_at=?,updated_at=? WHERE workspace_id=? AND " + column + " IS NULL AND (last_nudge_at IS NULL OR last_nudge_at<=?)", ts(at), ts(at), ts(at), workspaceId.toString(), ts(daily)) == 1; }
    /**
     * The read and the insert are separate, so another caller may insert the same workspace in
     * between. Swallowing DuplicateKeyException keeps whichever row got in first, together with
     * its started_at. The row's started_at is the time of the first event seen.
     */
    private void ensure(UUID workspaceId, UUID ownerUserId, Instant at) { if (find(workspaceId).isPresent()) return; try { jdbc.update("INSERT INTO team_first_week(workspace_id,owner_user_id,started_at,created_at,updated_at) VALUES(?,?,?,?,?)", workspaceId.toString(), ownerUserId.toString(), ts(at), ts(at), ts(at)); } catch (DuplicateKeyException ignored) {} }
    /**
     * Only non-null mail columns become entries, so a missing key means that nudge was never
     * claimed.
     */
    private static Map<TeamFirstWeekService.Nudge, Instant> sent(ResultSet rs) throws SQLException { Map<TeamFirstWeekService.Nudge, Instant> out = new EnumMap<>(TeamFirstWeekService.Nudge.class); add(out, TeamFirstWeekService.Nudge.INVITE_COLLEAGUES, rs.getTimestamp("invite_mail_at")); add(out, TeamFirstWeekService.Nudge.REMIND_COLLEAGUES, rs.getTimestamp("remind_mail_at")); add(out, TeamFirstWeekService.Nudge.MOVE_FILES, rs.getTimestamp("file_mail_at")); add(out, TeamFirstWeekService.Nudge.HOLD_FIRST_CALL, rs.getTimestamp("call_mail_at")); return out; }
    private static void add(Map<TeamFirstWeekService.Nudge, Instant> out, TeamFirstWeekService.Nudge nudge, Timestamp value) { if (value != null) out.put(nudge, value.toInstant()); }
    /**
     * Surrounding whitespace in the stored id is removed before parsing.
     */
    private static UUID uuid(String value) { return UUID.fromString(value.trim()); }
    /**
     * Null passes through in both directions, so nullable columns map to null Instants and back.
     */
    private static Timestamp ts(Instant value) { return value == null ? null : Timestamp.from(value); }
    private static Instant instant(Timestamp value) { return value == null ? null : value.toInstant(); }
}
