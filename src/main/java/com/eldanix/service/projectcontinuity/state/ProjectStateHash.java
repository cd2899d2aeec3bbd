/*
 * Builds one canonical text from the snapshot and hashes it. of writes the project id, the
 * version, each section in a fixed order, the conflicts and the three summary texts. section and
 * entry render each list and sort it, and field ends every value with a separator character.
 * Because each section's lines are sorted, the hash does not depend on list order. Each conflict
 * is written with its smaller side first, so swapping one and other leaves the hash unchanged.
 */
package com.eldanix.service.projectcontinuity.state;

import com.eldanix.service.projectcontinuity.ProjectStateSnapshotDocument;
import com.eldanix.service.projectcontinuity.ProjectStateSnapshotDocument.Conflict;
import com.eldanix.service.projectcontinuity.ProjectStateSnapshotDocument.StateEntry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * A SHA-256 fingerprint of a snapshot's content: the project, its version and
 * every section's entries. The moment {@code asOf} is left out, and entries
 * are taken in id order, so the same state read from the journal and from the
 * tables hashes the same.
 */
public final class ProjectStateHash {

    private ProjectStateHash() {
    }

    /** Lower-case hex; a null document hashes as the empty text. */
    public static String of(ProjectStateSnapshotDocument d) {
        StringBuilder out = new StringBuilder();
        if (d != null) {
            field(out, String.valueOf(d.projectId()));
            field(out, String.valueOf(d.version()));
            section(out, "gaps", d.gaps());
            section(out, "principles", d.principles());
            section(out, "requirements", d.requirements());
            section(out, "decisions", d.decisions());
            section(out, "plans", d.plans());
            section(out, "openQuestions", d.openQuestions());
            section(out, "risks", d.risks());
            section(out, "dependencies", d.dependencies());
            section(out, "constraints", d.constraints());
            section(out, "activeActions", d.activeActions());
            section(out, "observedResults", d.observedResults());
            List<String> conflicts = new ArrayList<>();
            for (Conflict c : d.conflicts() == null ? List.<Conflict>of() : d.conflicts()) {
                String a = entry(c.one());
                String b = entry(c.other());
                // For example, entries rendered "b…" and "a…" are always written as "a…|b…".
                conflicts.add(a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a);
            }
            // Pairs are sorted after being normalised, so the order of the conflict list does not
            // affect the hash.
            conflicts.sort(null);
            field(out, "conflicts");
            conflicts.forEach(c -> field(out, c));
            field(out, String.valueOf(d.currentStateSummary()));
            field(out, String.valueOf(d.nextDecision()));
            field(out, String.valueOf(d.nextStep()));
        }
        try {
            // A null document leaves the builder empty, so the digest is taken over zero bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(out.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    private static void section(StringBuilder out, String name, List<StateEntry> entries) {
        field(out, name);
        List<String> lines = new ArrayList<>();
        for (StateEntry e : entries == null ? List.<StateEntry>of() : entries) {
            lines.add(entry(e));
        }
        // Natural string order; since each line begins with the id, this matches id order for
        // distinct ids.
        lines.sort(null);
        lines.forEach(l -> field(out, l));
    }

    private static String entry(StateEntry e) {
        if (e == null) {
            return "null";
        }
        // Six fields joined by one separator; a null field renders as "null", and a null entry is
        // the bare word "null".
        return e.id() + "\u001f" + e.kind() + "\u001f" + e.text() + "\u001f" + e.lifecycle()
                + "\u001f" + e.provenance() + "\u001f" + e.reviewStatus();
    }

    private static void field(StringBuilder out, String value) {
        // Every value, the last included, is followed by the separator, so "ab" then "c" and "a"
        // then "bc" produce different texts.
        out.append(value).append('\u001e');
    }
}
