/*
 * Holds one snapshot of a project's memory: facts, pairs of contradicting facts, pending changes
 * with their edits, and meeting traces, along with a version, an assembly time, a coverage note
 * and a digest. The static digestOf turns the project id, the version and the four lists into
 * canonical text and hashes it to lowercase hex SHA-256. The constructor neither computes nor
 * checks the digest field, so the digest matches the lists only when the caller passes what
 * digestOf returned for them.
 */
package com.eldanix.service.projectcontinuity.projection;

import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

// Источник проекций: нейтральный снимок текущей памяти проекта и его digest.
public record ContinuityProjectionSource(
        UUID projectId,
        long stateVersion,
        String assembledAt,
        String digest,
        List<Fact> facts,
        List<Conflict> conflicts,
        List<PendingChange> pendingChanges,
        List<MeetingTrace> meetings,
        String coverageNote) {

    /**
     * Only id, kind, lifecycle, provenance and text go into digestOf, so editing review status,
     * owner, due text, importance or quotes leaves the digest unchanged.
     */
    public record Fact(UUID id, String kind, String text, String lifecycle,
                       ContinuityProvenance provenance, String reviewStatus,
                       String ownerText, UUID ownerUserId, String dueText,
                       String importance, List<String> quotes) {
    }

    // Два факта, противоречащих друг другу.
    public record Conflict(Fact one, Fact other) {
    }

    // Изменение, ожидающее решения, вместе с его отдельными правками.
    public record PendingChange(UUID deltaId, UUID videoId, String contributionSummary,
                                List<Change> changes) {

        /**
         * Only the id of a change goes into digestOf; its texts, reason and provenance do not.
         */
        public record Change(UUID id, String operation, String itemKind,
                             String beforeText, String afterText, String reason,
                             ContinuityProvenance provenance) {
        }
    }

    // Встреча, на которую опирается память проекта.
    public record MeetingTrace(UUID videoId, String primaryRole, String strength, String reason) {
    }

    /**
     * Looks only at the four lists and ignores coverageNote and digest; a null list throws
     * NullPointerException.
     */
    public boolean isEmpty() {
        return facts.isEmpty() && conflicts.isEmpty() && pendingChanges.isEmpty() && meetings.isEmpty();
    }

    // Отпечаток набора: версия, факты, конфликты, изменения и встречи в каноническом виде → SHA-256.
    public static String digestOf(UUID projectId, long stateVersion,
                                  List<Fact> facts, List<Conflict> conflicts,
                                  List<PendingChange> pendingChanges, List<MeetingTrace> meetings) {
        StringBuilder canonical = new StringBuilder();
        // Lines are written in list order, so the same items in another order, or under another
        // version, give a different digest.
        canonical.append(projectId).append('\n').append(stateVersion).append('\n');
        for (Fact fact : facts) {
            canonical.append(fact.id()).append('|').append(fact.kind()).append('|')
                    .append(fact.lifecycle()).append('|').append(fact.provenance())
                    .append('|').append(fact.text()).append('\n');
        }
        for (Conflict conflict : conflicts) {
            // One and other are written in that order, so swapping the two facts changes the
            // digest.
            canonical.append(conflict.one().id()).append('~').append(conflict.other().id()).append('\n');
        }
        for (PendingChange change : pendingChanges) {
            // Each pending change becomes its delta id followed by its change ids; for example,
            // delta D with changes A and B gives the line D|A|B.
            canonical.append(change.deltaId());
            for (PendingChange.Change one : change.changes()) {
                canonical.append('|').append(one.id());
            }
            canonical.append('\n');
        }
        for (MeetingTrace meeting : meetings) {
            // Strength and reason of a meeting are left out, so changing them keeps the digest.
            canonical.append(meeting.videoId()).append('|').append(meeting.primaryRole()).append('\n');
        }
        return sha256(canonical.toString());
    }

    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte gives two hex digits, high nibble first. The & 0xF drops the sign bits
                // that >> keeps, so byte -1 gives "ff", and the 32 hash bytes give 64 characters.
                out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("не смог посчитать отпечаток набора", e);
        }
    }
}
