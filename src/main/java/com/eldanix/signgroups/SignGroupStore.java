/*
 * Holds the JDBC access for sign groups, their members and an event log, mapping rows to the
 * Group, Member and Event records. UUIDs are stored as strings and instants as Timestamps. Group
 * lookups come in plain and FOR UPDATE variants; the locking ones hold the row until the caller's
 * transaction ends. Most state changes are conditional updates that report whether exactly one row
 * changed, so a caller learns when a member was already signed or deleted, a group already
 * claimed, or a code no longer matches.
 */
package com.eldanix.signgroups;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/** All sql for anonymous sign groups. */
@Repository
@Profile("!desktop")
public class SignGroupStore {

    private final JdbcTemplate jdbc;

    /**
     * insertGroup does not write closedAt, documentHash or the three document byte arrays; close
     * fills all of them, while expire and markClosed set only closedAt.
     */
    public record Group(UUID id, String templateSlug, String terms, UUID ownerUserId, String ownerKeyHash,
                        String inviteCode, String locale, String documentText, String documentManifest, String status,
                        int maxMembers, boolean namesVisible, Instant createdAt, Instant closesAt, Instant closedAt,
                        String documentHash, byte[] docx, byte[] xlsx, byte[] pdf) {}
    /**
     * insertMember writes only identity, fields, key hash and request hashes; sign method, email
     * values, row hash, signature hash, signedAt and deletedAt are set by later updates.
     */
    public record Member(UUID id, UUID groupId, String displayName, String fields, String memberKeyHash,
                         String signMethod, String emailHash, String emailCodeHash, Instant emailCodeExpiresAt,
                         String ipHash, String uaHash, String rowHash, String documentSignatureHash,
                         Instant createdAt, Instant signedAt, Instant deletedAt) {}
    public record Event(UUID id, UUID memberId, String type, String payload, Instant createdAt) {}

    public SignGroupStore(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    /**
     * A null ownerUserId is stored as SQL NULL; createdAt and closesAt must be non-null because
     * Timestamp.from rejects null.
     */
    public void insertGroup(Group g) {
        jdbc.update("INSERT INTO sign_group (id, template_slug, terms, owner_user_id, owner_key_hash, invite_code, locale, " +
                        "document_text, document_manifest, status, max_members, names_visible, created_at, closes_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                g.id().toString(), g.templateSlug(), g.terms(), g.ownerUserId() == null ? null : g.ownerUserId().toString(),
                g.ownerKeyHash(), g.inviteCode(), g.locale(), g.documentText(), g.documentManifest(), g.status(),
                g.maxMembers(), g.namesVisible(), Timestamp.from(g.createdAt()), Timestamp.from(g.closesAt()));
    }

    /**
     * The query has no ORDER BY, so if several rows matched the first one returned would be used.
     */
    public Optional<Group> byInvite(String invite) {
        return groups(" WHERE invite_code = ?", invite).stream().findFirst();
    }

    /**
     * FOR UPDATE locks the matched row until the surrounding transaction ends, so another caller
     * taking the same lock waits.
     */
    public Optional<Group> byInviteForUpdate(String invite) {
        return groups(" WHERE invite_code = ? FOR UPDATE", invite).stream().findFirst();
    }

    public Optional<Group> byId(UUID id) {
        return groups(" WHERE id = ?", id.toString()).stream().findFirst();
    }

    public Optional<Group> byIdForUpdate(UUID id) {
        return groups(" WHERE id = ? FOR UPDATE", id.toString()).stream().findFirst();
    }

    /**
     * Only an unsigned member loses its pending code; a signed row is left as it is.
     */
    public void clearEmailCode(UUID memberId) {
        jdbc.update("UPDATE sign_group_member SET email_code_hash = NULL, email_code_expires_at = NULL " +
                "WHERE id = ? AND signed_at IS NULL", memberId.toString());
    }

    /**
     * Column order here must match the positions read in group(ResultSet); where is appended as
     * text, so values go through args as bind parameters.
     */
    private List<Group> groups(String where, Object... args) {
        return jdbc.query("SELECT id, template_slug, terms, owner_user_id, owner_key_hash, invite_code, locale, document_text, " +
                "document_manifest, status, max_members, names_visible, created_at, closes_at, closed_at, document_hash, " +
                "document_docx, document_xlsx, document_pdf FROM sign_group" + where, (rs, i) -> group(rs), args);
    }

    /**
     * Counts distinct groups joined from one IP hash, not member rows: three joins to one group
     * count as 1. Soft-deleted members are included, and the strict > excludes a row created
     * exactly at since.
     */
    public int countLiveByIp(String ipHash, Instant since) {
        Integer n = jdbc.queryForObject("SELECT COUNT(DISTINCT group_id) FROM sign_group_member WHERE ip_hash = ? AND created_at > ?",
                Integer.class, ipHash, Timestamp.from(since));
        return n == null ? 0 : n;
    }

    public int countGroupsCreatedSince(Instant since) {
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM sign_group WHERE created_at > ?",
                Integer.class, Timestamp.from(since));
        return n == null ? 0 : n;
    }

    /**
     * Soft-deleted members are left out of the count.
     */
    public int countMembers(UUID groupId) {
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM sign_group_member WHERE group_id = ? AND deleted_at IS NULL",
                Integer.class, groupId.toString());
        return n == null ? 0 : n;
    }

    public int countSigned(UUID groupId) {
        // Counts members that are both live and signed, so a signed member later deleted no longer
        // counts.
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM sign_group_member WHERE group_id = ? AND deleted_at IS NULL " +
                "AND signed_at IS NOT NULL", Integer.class, groupId.toString());
        return n == null ? 0 : n;
    }

    public void insertMember(Member m) {
        jdbc.update("INSERT INTO sign_group_member (id, group_id, display_name, fields, member_key_hash, ip_hash, ua_hash, created_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                m.id().toString(), m.groupId().toString(), m.displayName(), m.fields(), m.memberKeyHash(),
                m.ipHash(), m.uaHash(), Timestamp.from(m.createdAt()));
    }

    /**
     * Looks a member up by id alone, so the result may belong to any group and may be
     * soft-deleted.
     */
    public Optional<Member> member(UUID id) {
        return members(" AND id = ?", id.toString()).stream().findFirst();
    }

    /**
     * Includes soft-deleted members; creation time orders them, with id breaking ties so the order
     * stays stable.
     */
    public List<Member> members(UUID groupId) {
        return members(" AND group_id = ? ORDER BY created_at, id", groupId.toString());
    }

    /**
     * WHERE 1=1 lets every suffix start with AND; columns must match the positions read in
     * member(ResultSet).
     */
    private List<Member> members(String suffix, Object... args) {
        return jdbc.query("SELECT id, group_id, display_name, fields, member_key_hash, sign_method, email_hash, " +
                "email_code_hash, email_code_expires_at, ip_hash, ua_hash, row_hash, document_signature_hash, " +
                "created_at, signed_at, deleted_at FROM sign_group_member WHERE 1=1" + suffix, (rs, i) -> member(rs), args);
    }

    /**
     * Only live, signed rows count, so an email held by an unsigned or deleted member does not
     * make this true.
     */
    public boolean emailAlreadySigned(UUID groupId, String emailHash) {
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM sign_group_member WHERE group_id = ? AND email_hash = ? " +
                "AND signed_at IS NOT NULL AND deleted_at IS NULL", Integer.class, groupId.toString(), emailHash);
        return n != null && n > 0;
    }

    /**
     * Stores the email and code hashes on a live, unsigned member and replaces any earlier code;
     * true only when exactly one row changed. A data-integrity violation from the database returns
     * false instead of propagating.
     */
    public boolean setEmailCode(UUID memberId, String emailHash, String codeHash, Instant expiresAt) {
        try {
            return jdbc.update("UPDATE sign_group_member SET email_hash = ?, email_code_hash = ?, email_code_expires_at = ? " +
                            "WHERE id = ? AND signed_at IS NULL AND deleted_at IS NULL",
                    emailHash, codeHash, Timestamp.from(expiresAt), memberId.toString()) == 1;
        } catch (DataIntegrityViolationException duplicate) {
            return false;
        }
    }

    /** Conditional update: only a live, unsigned row can be signed, and the code must still match when one is in play. */
    public boolean sign(UUID memberId, String method, String rowHash, Instant now, String expectedCodeHash) {
        // With an expected code hash the row must still hold that exact hash, so a code replaced
        // by a later setEmailCode no longer matches; the args then gain a fifth value in the same
        // order as the placeholders.
        String codeClause = expectedCodeHash == null ? "" : " AND email_code_hash = ?";
        Object[] args = expectedCodeHash == null
                ? new Object[]{method, rowHash, Timestamp.from(now), memberId.toString()}
                : new Object[]{method, rowHash, Timestamp.from(now), memberId.toString(), expectedCodeHash};
        // Clears the code on success so it cannot be used twice; false when the member is missing,
        // signed, deleted or holds another code.
        return jdbc.update("UPDATE sign_group_member SET sign_method = ?, row_hash = ?, signed_at = ?, " +
                        "email_code_hash = NULL, email_code_expires_at = NULL " +
                        "WHERE id = ? AND signed_at IS NULL AND deleted_at IS NULL" + codeClause, args) == 1;
    }

    /**
     * Soft delete scoped to the group: a member id from another group, or one already deleted,
     * returns false.
     */
    public boolean deleteMember(UUID groupId, UUID memberId, Instant now) {
        return jdbc.update("UPDATE sign_group_member SET deleted_at = ? WHERE group_id = ? AND id = ? AND deleted_at IS NULL",
                Timestamp.from(now), groupId.toString(), memberId.toString()) == 1;
    }

    public boolean deleteGroup(UUID groupId) {
        // Removes the group row itself; false when no row has that id.
        return jdbc.update("DELETE FROM sign_group WHERE id = ?", groupId.toString()) == 1;
    }

    /** Only an open group closes. */
    public void close(UUID groupId, Instant now, String documentHash, byte[] docx, byte[] xlsx, byte[] pdf) {
        // Writes the hash and all three renderings in one statement, so a closed group gets them
        // together; for a group no longer open it changes nothing and reports nothing.
        jdbc.update("UPDATE sign_group SET status = 'closed', closed_at = ?, document_hash = ?, " +
                        "document_docx = ?, document_xlsx = ?, document_pdf = ? WHERE id = ? AND status = 'open'",
                Timestamp.from(now), documentHash, docx, xlsx, pdf, groupId.toString());
    }

    /** Binds each live signature to the document hash. */
    public void bindSignatures(UUID groupId, String documentHash) {
        for (Member m : members(groupId)) {
            if (m.signedAt() != null && m.deletedAt() == null) {
                // The bound value is the hash of the row hash, a colon and the document hash, e.g.
                // rowHash r1 and documentHash d1 hash the text r1:d1. Each signer gets its own
                // update, and unsigned or deleted rows keep their current value.
                jdbc.update("UPDATE sign_group_member SET document_signature_hash = ? WHERE id = ?",
                        SignGroupService.sha256(m.rowHash() + ":" + documentHash), m.id().toString());
            }
        }
    }

    /**
     * Sets the owner only while none is set; a second claim, or a claim on a missing id, returns
     * false.
     */
    public boolean claim(UUID groupId, UUID userId) {
        return jdbc.update("UPDATE sign_group SET owner_user_id = ? WHERE id = ? AND owner_user_id IS NULL",
                userId.toString(), groupId.toString()) == 1;
    }

    /** Closes open groups past their deadline. */
    public int expire(Instant now) {
        // Sets only status and closed_at, leaving document hash and renderings unset; <= means a
        // group whose closes_at equals now is closed. Returns how many groups changed.
        return jdbc.update("UPDATE sign_group SET status = 'closed', closed_at = ? WHERE status = 'open' AND closes_at <= ?",
                Timestamp.from(now), Timestamp.from(now));
    }

    /**
     * Same deadline test as expire, listing the groups without changing them.
     */
    public List<Group> expiredOpen(Instant now) {
        return groups(" WHERE status = 'open' AND closes_at <= ?", Timestamp.from(now));
    }

    /**
     * The single-group form of expire, still conditional on the group being open.
     */
    public void markClosed(UUID groupId, Instant now) {
        jdbc.update("UPDATE sign_group SET status = 'closed', closed_at = ? WHERE id = ? AND status = 'open'",
                Timestamp.from(now), groupId.toString());
    }

    /**
     * Each event gets a fresh random id; memberId may be null for an event about the whole group.
     */
    public void event(UUID groupId, UUID memberId, String type, String payload, Instant now) {
        jdbc.update("INSERT INTO sign_group_event (id, group_id, member_id, event_type, payload, created_at) VALUES (?, ?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), groupId.toString(), memberId == null ? null : memberId.toString(),
                type, payload, Timestamp.from(now));
    }

    /**
     * Ordered by time then id, so events logged in the same instant still come back in a fixed
     * order.
     */
    public List<Event> events(UUID groupId) {
        return jdbc.query("SELECT id, member_id, event_type, payload, created_at FROM sign_group_event " +
                        "WHERE group_id = ? ORDER BY created_at, id",
                (rs, i) -> new Event(UUID.fromString(rs.getString(1)), uuid(rs.getString(2)), rs.getString(3),
                        rs.getString(4), instant(rs, 5)), groupId.toString());
    }

    /**
     * Reads columns by position in the SELECT order of groups; owner_user_id and the timestamp
     * columns may be null.
     */
    private static Group group(ResultSet rs) throws SQLException {
        return new Group(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3), uuid(rs.getString(4)),
                rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10),
                rs.getInt(11), rs.getBoolean(12), instant(rs, 13), instant(rs, 14), instant(rs, 15), rs.getString(16),
                rs.getBytes(17), rs.getBytes(18), rs.getBytes(19));
    }

    private static Member member(ResultSet rs) throws SQLException {
        return new Member(UUID.fromString(rs.getString(1)), UUID.fromString(rs.getString(2)), rs.getString(3),
                rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), instant(rs, 9),
                rs.getString(10), rs.getString(11), rs.getString(12), rs.getString(13), instant(rs, 14),
                instant(rs, 15), instant(rs, 16));
    }

    /**
     * Null stays null, and surrounding whitespace is trimmed before parsing.
     */
    private static UUID uuid(String value) {
        return value == null ? null : UUID.fromString(value.trim());
    }

    /**
     * getTimestamp returns null for SQL NULL, which is kept as a null Instant.
     */
    private static Instant instant(ResultSet rs, int column) throws SQLException {
        Timestamp stamp = rs.getTimestamp(column);
        return stamp == null ? null : stamp.toInstant();
    }
}
