package com.eldanix.service.meetinganalysis.consolidation;

import com.eldanix.service.meetinganalysis.evidence.MeetingEvidenceNormalizer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Fingerprint of a finding's meaning rather than of a particular run's output.
 *
 * <p>It does not use evidence ordinals. It hashes the pipeline version, kind, domain, the normalized
 * text, owner mention and due text, and the first evidence start rounded down to a minute.
 *
 * <p>The pipeline version is part of the hash, so fingerprints built under a different version never match.
 */
public final class MeetingFindingFingerprint {

    /** Evidence start is bucketed to whole minutes so small shifts between runs keep the same fingerprint. */
    private static final long EVIDENCE_BUCKET_MS = 60_000L;

    private MeetingFindingFingerprint() {
    }

    /** Returns null if the fingerprint could not be built. */
    public static String of(String pipelineVersion, String kind, String domain, String text,
                            String ownerMention, String dueText, Long firstEvidenceStartMs) {
        try {
            // SHA-256 is available on every Java platform. Callers must still handle the null
            // return.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            append(digest, pipelineVersion);
            append(digest, kind);
            append(digest, domain);
            // Kind and domain are hashed as given, without normalization. A case difference
            // changes the fingerprint, unlike the case-insensitive comparison in consolidation.
            append(digest, MeetingEvidenceNormalizer.normalize(text));
            append(digest, MeetingEvidenceNormalizer.normalize(ownerMention));
            append(digest, MeetingEvidenceNormalizer.normalize(dueText));
            // Integer division gives the bucket: 119_999 ms becomes 1 and 125_000 ms becomes 2. A
            // shift across a minute boundary therefore changes the fingerprint. A null start
            // hashes as an empty field, not as bucket 0.
            append(digest, firstEvidenceStartMs == null ? "" : String.valueOf(firstEvidenceStartMs / EVIDENCE_BUCKET_MS));
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /** Fingerprint of a relation, built from the fingerprints of both endpoints and the relation name. */
    public static String ofRelation(String sourceFingerprint, String targetFingerprint, String relation) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null endpoint fingerprint is hashed as an empty field.
            append(digest, sourceFingerprint);
            append(digest, targetFingerprint);
            append(digest, relation);
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static void append(MessageDigest digest, String value) {
        // The newline after each field keeps ("ab","c") from hashing like ("a","bc"). Null and ""
        // hash the same.
        digest.update((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) '\n');
    }
}
