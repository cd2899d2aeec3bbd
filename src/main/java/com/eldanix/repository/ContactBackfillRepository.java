package com.eldanix.repository;

import com.eldanix.model.Contact;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ContactBackfillRepository extends JpaRepository<Contact, UUID> {

    /**
     * Shared CTE prefix: directed pairs of users who share a non-deleted
     * workspace membership ({@code user_workspace_membership.deleted}),
     * excluding any pair with a live BLOCKED contact in either direction.
     * Each query appends its own statement after it.
     */
    String DIRECTED_PAIRS =
        "WITH pairs AS (\n" +
        "  SELECT DISTINCT LEAST(a.user_id, b.user_id) AS u1, GREATEST(a.user_id, b.user_id) AS u2\n" +
        "  FROM user_workspace_membership a\n" +
        "  JOIN user_workspace_membership b\n" +
        "    ON a.workspace_id = b.workspace_id AND a.user_id <> b.user_id\n" +
        "  WHERE a.deleted = false AND b.deleted = false\n" +
        "),\n" +
        "allowed AS (\n" +
        "  SELECT p.* FROM pairs p\n" +
        "  WHERE NOT EXISTS (\n" +
        "    SELECT 1 FROM contacts c\n" +
        "    WHERE c.is_deleted = false AND c.status = 'BLOCKED'\n" +
        "      AND ((c.owner_id = p.u1 AND c.linked_user_id = p.u2)\n" +
        "        OR (c.owner_id = p.u2 AND c.linked_user_id = p.u1))\n" +
        "  )\n" +
        "),\n" +
        "directed AS (\n" +
        "  SELECT u1 AS owner_id, u2 AS linked_user_id FROM allowed\n" +
        "  UNION ALL\n" +
        "  SELECT u2, u1 FROM allowed\n" +
        ")\n";

    /**
     * Counts workspaces with at least one live membership, including single-member ones that
     * produce no pairs.
     */
    @Query(value = "SELECT count(DISTINCT workspace_id) FROM user_workspace_membership WHERE deleted = false",
           nativeQuery = true)
    long countWorkspaces();

    /** Unordered pair total (each symmetric directed pair halved). */
    @Query(value = DIRECTED_PAIRS + " SELECT count(*) / 2 FROM directed",
           nativeQuery = true)
    long countPairs();

    /** Directed co-member pairs that have no live contact row. */
    @Query(value = DIRECTED_PAIRS +
        "SELECT count(*) FROM directed d\n" +
        "WHERE NOT EXISTS (\n" +
        "  SELECT 1 FROM contacts c\n" +
        "  WHERE c.is_deleted = false\n" +
        "    AND c.owner_id = d.owner_id AND c.linked_user_id = d.linked_user_id\n" +
        ")\n",
           nativeQuery = true)
    long countMissing();

    /**
     * Live REQUESTED/PENDING contacts between co-members, i.e. the rows
     * {@link #matureExisting()} would promote to ACCEPTED.
     */
    @Query(value = DIRECTED_PAIRS +
        "SELECT count(*) FROM contacts c\n" +
        "JOIN directed d ON d.owner_id = c.owner_id AND d.linked_user_id = c.linked_user_id\n" +
        "WHERE c.is_deleted = false AND c.status IN ('REQUESTED', 'PENDING')\n",
           nativeQuery = true)
    long countMaturing();

    /**
     * Promotes every live REQUESTED/PENDING contact between two workspace
     * co-members to ACCEPTED in place, stamping {@code responded_at} and
     * {@code updated_at} with the current time.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = DIRECTED_PAIRS +
        "UPDATE contacts c\n" +
        "   SET status = 'ACCEPTED', responded_at = now(), updated_at = now()\n" +
        "  FROM directed d\n" +
        " WHERE c.owner_id = d.owner_id\n" +
        "   AND c.linked_user_id = d.linked_user_id\n" +
        "   AND c.is_deleted = false\n" +
        "   AND c.status IN ('REQUESTED', 'PENDING')\n",
           nativeQuery = true)
    int matureExisting();

    /**
     * Inserts an ACCEPTED contact, with {@code requested_by = owner_id}, for
     * every directed co-member pair that has no live contact row. The NOT
     * EXISTS filter makes re-runs insert nothing new.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = DIRECTED_PAIRS +
        "INSERT INTO contacts (id, owner_id, linked_user_id, status, requested_by,\n" +
        "                      responded_at, created_at, updated_at, is_deleted, deleted_at,\n" +
        "                      is_favorite)\n" +
        "SELECT gen_random_uuid(), d.owner_id, d.linked_user_id, 'ACCEPTED', d.owner_id,\n" +
        "       now(), now(), now(), false, to_timestamp(0), false\n" +
        "  FROM directed d\n" +
        " WHERE NOT EXISTS (\n" +
        "   SELECT 1 FROM contacts c\n" +
        "    WHERE c.is_deleted = false\n" +
        "      AND c.owner_id = d.owner_id AND c.linked_user_id = d.linked_user_id\n" +
        " )\n",
           nativeQuery = true)
    int insertMissing();
}
