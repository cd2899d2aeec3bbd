package com.eldanix.minutes;

import java.util.List;

/**
 * What the analysis pass produced.
 *
 * @param summary a short summary, plain text
 * @param topics short headings
 * @param decisions decisions taken
 * @param actionItems tasks found
 * @param participants names or roles of the participants
 * @param source where the analysis came from, may be {@code null}
 */
public record MinutesAnalysis(String summary,
                              List<String> topics,
                              List<String> decisions,
                              List<MinutesActionItem> actionItems,
                              List<String> participants,
                              String source) {

    public MinutesAnalysis {
        // Null lists become empty. The copies cannot be modified, and later changes to the lists
        // passed in do not show here.
        topics = topics == null ? List.of() : List.copyOf(topics);
        decisions = decisions == null ? List.of() : List.copyOf(decisions);
        // List.copyOf throws NullPointerException on a null element. summary and source are stored
        // as given.
        actionItems = actionItems == null ? List.of() : List.copyOf(actionItems);
        participants = participants == null ? List.of() : List.copyOf(participants);
    }
}
