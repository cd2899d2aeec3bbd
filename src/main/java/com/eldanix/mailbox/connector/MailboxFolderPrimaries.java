package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.model.MailboxFolderRole;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks the main folder of each kind when an account has several (two "Sent", a server one and a
 * client-made one): the folder chosen on the account for sent mail, else one the server confirms as
 * special-use, else the best-known name, else the one holding more mail; the first listed wins a tie.
 */
public final class MailboxFolderPrimaries {

    public record Candidate(String name, MailboxFolderRole role, boolean specialUse, long total) {
    }

    private MailboxFolderPrimaries() {
    }

    /** Names of the primary folders, one per role; folders without a role (OTHER) have none. */
    public static Set<String> of(List<Candidate> candidates, String chosenSent) {
        Map<MailboxFolderRole, Candidate> best = new EnumMap<>(MailboxFolderRole.class);
        for (Candidate candidate : candidates) {
            if (candidate.role() == null || candidate.role() == MailboxFolderRole.OTHER || candidate.name() == null) {
                continue;
            }
            Candidate current = best.get(candidate.role());
            if (current == null || better(candidate, current, chosenSent)) {
                best.put(candidate.role(), candidate);
            }
        }
        Set<String> names = new LinkedHashSet<>();
        best.values().forEach(candidate -> names.add(candidate.name()));
        return names;
    }

    private static boolean better(Candidate challenger, Candidate current, String chosenSent) {
        if (challenger.role() == MailboxFolderRole.SENT && chosenSent != null && !chosenSent.isBlank()) {
            boolean challengerChosen = challenger.name().equals(chosenSent.trim());
            if (challengerChosen != current.name().equals(chosenSent.trim())) {
                return challengerChosen;
            }
        }
        if (challenger.specialUse() != current.specialUse()) {
            return challenger.specialUse();
        }
        int byName = Integer.compare(ImapFolderRoles.preference(challenger.role(), challenger.name()),
                ImapFolderRoles.preference(current.role(), current.name()));
        if (byName != 0) {
            return byName < 0;
        }
        return challenger.total() > current.total();
    }
}
