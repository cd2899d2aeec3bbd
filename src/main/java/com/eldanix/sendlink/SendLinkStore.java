/*
 * Keeps send links, their events and a suppression list of email hashes in three SQL tables
 * through a shared JdbcTemplate. UUIDs are written and bound as strings and instants as
 * Timestamps, and rows are read back by column name through the private helpers at the bottom.
 * Batch reads build an IN list with one placeholder per id and return early on an empty
 * collection. The privacy methods null the contact columns but leave the engagement counters and
 * events in place. Suppression checks for the hash first and treats a duplicate-key insert as
 * success.
 */
package com.eldanix.sendlink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Persistence for send links, their events and the recipient suppression list.
 */
public class SendLinkStore {

    /** A minted link. */
    public record Link(UUID id, String codeHash, String kind, String situationSlug,
                       UUID ownerUserId, UUID workspaceId, UUID attachmentId, UUID batchId,
                       String recipientEmail, String recipientName, String senderName,
                       String senderOrganization, String message, String lang,
                       Instant createdAt, Instant expiresAt, Instant revokedAt,
                       Instant firstOpenedAt, Instant lastOpenedAt, Instant lastPulseAt,
                       int openCount, long viewSeconds, String status) {
        /**
         * Live means not revoked and expiry strictly after now, so at exactly expiresAt the link
         * is already dead; expiresAt must be non-null here.
         */
        public boolean liveAt(final Instant now) {
            return revokedAt == null && expiresAt.isAfter(now);
        }
    }

    /** A recorded event on a link. */
    public record Event(UUID id, UUID linkId, String type, Instant at, int seconds, String page, String data) {
    }

    /** Page time summed per page, with visit count. */
    public record PageStat(UUID linkId, String page, long seconds, int visits) {
    }

    /**
     * Twenty-three columns whose order must match both the placeholders and the argument order in
     * insert; recipient_organization is deliberately absent, so Link never carries it and it is
     * read only through organizations.
     */
    private static final String COLUMNS = "id, code_hash, kind, situation_slug, owner_user_id, workspace_id, attachment_id, batch_id, recipient_email, recipient_name, sender_name, sender_organization, message, lang, created_at, expires_at, revoked_at, first_opened_at, last_opened_at, last_pulse_at, open_count, view_seconds, status";

    private final JdbcTemplate jdbc;

    public SendLinkStore(final JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ---------------------------------------------------------------- links

    public void insert(final Link l) {
        // ownerUserId, attachmentId and batchId are turned to strings directly and must be
        // non-null, while workspaceId goes through str and may be null; every instant goes through
        // the null-safe ts.
        jdbc.update("INSERT INTO send_link (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                l.id().toString(), l.codeHash(), l.kind(), l.situationSlug(),
                l.ownerUserId().toString(), str(l.workspaceId()), l.attachmentId().toString(),
                l.batchId().toString(), l.recipientEmail(), l.recipientName(), l.senderName(),
                l.senderOrganization(), l.message(), l.lang(), ts(l.createdAt()), ts(l.expiresAt()),
                ts(l.revokedAt()), ts(l.firstOpenedAt()), ts(l.lastOpenedAt()), ts(l.lastPulseAt()),
                l.openCount(), l.viewSeconds(), l.status());
    }

    /** Resolves a link by its stored code hash. */
    public Optional<Link> byCodeHash(final String codeHash) {
        // Empty when no row has the hash; if several rows share it, findFirst takes whichever the
        // database returned first.
        return jdbc.query("SELECT " + COLUMNS + " FROM send_link WHERE code_hash = ?",
                SendLinkStore::link, codeHash).stream().findFirst();
    }

    public Optional<Link> byId(final UUID id) {
        return jdbc.query("SELECT " + COLUMNS + " FROM send_link WHERE id = ?",
                SendLinkStore::link, id.toString()).stream().findFirst();
    }

    /**
     * Newest links come first, and links created at the same instant are ordered by recipient
     * email.
     */
    public List<Link> forOwner(final UUID ownerUserId, final UUID attachmentId) {
        return jdbc.query("SELECT " + COLUMNS + " FROM send_link"
                        + " WHERE owner_user_id = ? AND attachment_id = ?"
                        + " ORDER BY created_at DESC, recipient_email",
                SendLinkStore::link, ownerUserId.toString(), attachmentId.toString());
    }

    /**
     * Counts an open on the link row, stamps the first and last open times and
     * moves a 'sent' link to 'opened'.
     */
    public void markOpened(final UUID id, final Instant now) {
        // COALESCE keeps the time of the first call, so after opens at t1 and t2 the row holds
        // open_count 2, first_opened_at t1 and last_opened_at t2. Only 'sent' becomes 'opened';
        // any other status is left alone.
        jdbc.update("UPDATE send_link"
                        + " SET open_count = open_count + 1,"
                        + "     first_opened_at = COALESCE(first_opened_at, ?),"
                        + "     last_opened_at = ?,"
                        + "     status = CASE WHEN status = 'sent' THEN 'opened' ELSE status END"
                        + " WHERE id = ?",
                ts(now), ts(now), id.toString());
    }

    /** Stores the recipient organization hint, overwriting any earlier value. */
    public void setRecipientOrganization(final UUID id, final String organization) {
        jdbc.update("UPDATE send_link SET recipient_organization = ? WHERE id = ?", organization, id.toString());
    }

    /** Batch lookup of the recipient organization for a set of links; links without one are left out. */
    public Map<UUID, String> organizations(final Collection<UUID> linkIds) {
        final Map<UUID, String> out = new LinkedHashMap<>();
        // An empty IN () would be invalid SQL, so an empty map is returned without querying.
        if (linkIds.isEmpty()) {
            return out;
        }
        // The cast picks the row-callback overload, which fills the map as rows arrive; the
        // LinkedHashMap keeps the database's row order.
        jdbc.query("SELECT id, recipient_organization FROM send_link WHERE id IN ("
                        + marks(linkIds.size()) + ") AND recipient_organization IS NOT NULL",
                (RowCallbackHandler) rs ->
                        out.put(uuid(rs, "id"), rs.getString("recipient_organization")),
                linkIds.stream().map(UUID::toString).toArray());
        return out;
    }

    /**
     * Adds to the running total rather than replacing it, and stamps last_pulse_at with the same
     * call; it does not check whether the link is revoked or expired.
     */
    public void addSeconds(final UUID id, final int seconds, final Instant now) {
        jdbc.update("UPDATE send_link SET view_seconds = view_seconds + ?, last_pulse_at = ? WHERE id = ?",
                seconds, ts(now), id.toString());
    }

    /**
     * Revokes by id AND owner; an earlier revocation time is kept. The count
     * says whether it hit anything.
     */
    public int revoke(final UUID id, final UUID ownerUserId, final Instant now) {
        // Returns 0 when the id is unknown or belongs to another owner. A repeat revocation still
        // counts 1 but keeps the first revoked_at.
        return jdbc.update("UPDATE send_link SET revoked_at = COALESCE(revoked_at, ?) WHERE id = ? AND owner_user_id = ?",
                ts(now), id.toString(), ownerUserId.toString());
    }

    /**
     * Re-keys a link under a new code. Only the hash moves, so the old code
     * stops resolving. True when exactly one row changed.
     */
    public boolean updateCodeHash(final UUID linkId, final String codeHash) {
        // No owner check is made here; false means no row has that id.
        return jdbc.update("UPDATE send_link SET code_hash = ? WHERE id = ?", codeHash, linkId.toString()) == 1;
    }

    // ---------------------------------------------------------------- events

    public void insertEvent(final UUID linkId, final String type, final Instant at,
                            final int seconds, final String page,
                            final String ipHash, final String ua, final String data) {
        // Each event gets a fresh random id. The ip hash and user agent are stored but never read
        // back by feed or pages.
        jdbc.update("INSERT INTO send_link_event (id, link_id, type, at, seconds, page, ip_hash, ua, data)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), linkId.toString(), type, ts(at), seconds, page, ipHash, ua, data);
    }

    /** Newest events first, up to the limit; 'viewed' events are never listed. */
    public List<Event> feed(final Collection<UUID> linkIds, final int limit) {
        if (linkIds.isEmpty()) {
            return List.of();
        }
        // Argument order must match the SQL: every id for the IN list first, then the limit, so
        // three ids give "?, ?, ?" plus one more argument, four in all.
        final List<Object> args = new ArrayList<>();
        linkIds.forEach(id -> args.add(id.toString()));
        args.add(limit);
        // Sorting by id after at makes the order stable among events that share a timestamp.
        return jdbc.query("SELECT id, link_id, type, at, seconds, page, data FROM send_link_event"
                        + " WHERE link_id IN (" + marks(linkIds.size()) + ") AND type <> 'viewed'"
                        + " ORDER BY at DESC, id LIMIT ?",
                (rs, i) -> new Event(uuid(rs, "id"), uuid(rs, "link_id"), rs.getString("type"),
                        rs.getTimestamp("at").toInstant(), rs.getInt("seconds"), rs.getString("page"),
                        rs.getString("data")),
                args.toArray());
    }

    /** Seconds summed per link and page; visits count the 'page' events. */
    public List<PageStat> pages(final Collection<UUID> linkIds) {
        if (linkIds.isEmpty()) {
            return List.of();
        }
        // Seconds are summed over every event with that page, whatever its type, while visits
        // count only 'page' events; a 'page' event with 0 seconds plus another event of 30 seconds
        // on the same page gives 30 seconds and 1 visit. Events with no page are excluded.
        return jdbc.query("SELECT link_id, page, SUM(seconds) AS s,"
                        + " SUM(CASE WHEN type = 'page' THEN 1 ELSE 0 END) AS v"
                        + " FROM send_link_event WHERE link_id IN (" + marks(linkIds.size()) + ")"
                        + " AND page IS NOT NULL GROUP BY link_id, page ORDER BY link_id, page",
                (rs, i) -> new PageStat(uuid(rs, "link_id"), rs.getString("page"),
                        rs.getLong("s"), rs.getInt("v")),
                linkIds.stream().map(UUID::toString).toArray());
    }

    public int pageCount(final UUID linkId) {
        // Counts distinct non-null pages for one link; a null result becomes 0.
        final Integer n = jdbc.queryForObject("SELECT COUNT(DISTINCT page) FROM send_link_event WHERE link_id = ? AND page IS NOT NULL",
                Integer.class, linkId.toString());
        return n == null ? 0 : n;
    }

    // ---------------------------------------------------------------- privacy

    /**
     * Nulls the recipient fields on links revoked before the cutoff, or whose
     * expiry passed before the cutoff. The engagement survives; the contact
     * fields do not.
     */
    public int scrubStale(final Instant before) {
        // The first condition skips rows already scrubbed, so the returned count covers only rows
        // that changed. With cutoff T, a link that expired at T-1 is scrubbed, while one revoked
        // at T+1 with a later expiry is not. The same timestamp is bound to both comparisons.
        return jdbc.update("UPDATE send_link SET recipient_email = NULL, recipient_name = NULL,"
                        + " recipient_organization = NULL"
                        + " WHERE (recipient_email IS NOT NULL OR recipient_name IS NOT NULL OR recipient_organization IS NOT NULL)"
                        + " AND ((revoked_at IS NOT NULL AND revoked_at < ?) OR expires_at < ?)",
                ts(before), ts(before));
    }

    /** The attachments whose links still carry a recipient email or name. */
    public List<UUID> attachmentsWithRecipients() {
        // Only email and name are checked, so an attachment whose links keep just an organization
        // is not listed; DISTINCT returns each attachment once.
        return jdbc.query("SELECT DISTINCT attachment_id FROM send_link"
                        + " WHERE recipient_email IS NOT NULL OR recipient_name IS NOT NULL",
                (rs, i) -> uuid(rs, "attachment_id"));
    }

    /**
     * Nulls every contact field under an attachment and revokes its links in
     * the same pass.
     */
    public int scrubAttachment(final UUID attachmentId, final Instant now) {
        // Applies to every link under the attachment, so the count also includes rows that were
        // already scrubbed or revoked; COALESCE keeps any earlier revocation time.
        return jdbc.update("UPDATE send_link SET recipient_email = NULL, recipient_name = NULL,"
                        + " recipient_organization = NULL, revoked_at = COALESCE(revoked_at, ?)"
                        + " WHERE attachment_id = ?",
                ts(now), attachmentId.toString());
    }

    // ------------------------------------------------------------ suppression

    public boolean suppressed(final String emailHash) {
        final Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM send_link_suppression WHERE email_hash = ?",
                Integer.class, emailHash);
        // A null count is treated as not suppressed.
        return n != null && n > 0;
    }

    /** Idempotent: an already-suppressed hash is a no-op. */
    public void suppress(final String emailHash, final Instant now) {
        // The lookup skips the insert in the usual repeat case. The catch covers a second writer
        // inserting the same hash between this check and the insert, provided the table rejects
        // duplicates.
        if (suppressed(emailHash)) {
            return;
        }
        try {
            jdbc.update("INSERT INTO send_link_suppression (email_hash, created_at) VALUES (?, ?)",
                    emailHash, ts(now));
        } catch (final DuplicateKeyException racedWithAnotherWriter) {
            // already suppressed: the state we wanted
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Link link(final ResultSet rs, final int i) throws SQLException {
        // The row index is unused. code_hash must be non-null, because surrounding whitespace is
        // trimmed from it before it goes into the record.
        return new Link(uuid(rs, "id"), rs.getString("code_hash").trim(), rs.getString("kind"),
                rs.getString("situation_slug"), uuid(rs, "owner_user_id"), uuid(rs, "workspace_id"),
                uuid(rs, "attachment_id"), uuid(rs, "batch_id"),
                rs.getString("recipient_email"), rs.getString("recipient_name"),
                rs.getString("sender_name"), rs.getString("sender_organization"),
                rs.getString("message"), rs.getString("lang"),
                instant(rs, "created_at"), instant(rs, "expires_at"),
                instant(rs, "revoked_at"), instant(rs, "first_opened_at"),
                instant(rs, "last_opened_at"), instant(rs, "last_pulse_at"),
                rs.getInt("open_count"), rs.getLong("view_seconds"), rs.getString("status"));
    }

    /**
     * For n = 3 this gives "?, ?, ?"; for n = 0 it gives an empty string, which the callers avoid
     * by returning early.
     */
    private static String marks(final int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    /**
     * Null or blank columns map to null; otherwise the value is trimmed and parsed, and a
     * malformed string makes UUID.fromString throw.
     */
    private static UUID uuid(final ResultSet rs, final String col) throws SQLException {
        final String v = rs.getString(col);
        return v == null || v.isBlank() ? null : UUID.fromString(v.trim());
    }

    /**
     * A null Timestamp maps to null, so unset times such as revoked_at come back as null instants.
     */
    private static Instant instant(final ResultSet rs, final String col) throws SQLException {
        final Timestamp t = rs.getTimestamp(col);
        return t == null ? null : t.toInstant();
    }

    /**
     * Binding a null Timestamp writes SQL NULL, which the COALESCE updates rely on when comparing
     * against existing values.
     */
    private static Timestamp ts(final Instant v) {
        return v == null ? null : Timestamp.from(v);
    }

    /**
     * Lets an optional UUID such as workspaceId be bound as NULL instead of failing on toString.
     */
    private static String str(final UUID v) {
        return v == null ? null : v.toString();
    }
}
