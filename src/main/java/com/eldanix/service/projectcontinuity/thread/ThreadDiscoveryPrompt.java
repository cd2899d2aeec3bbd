/*
 * Builds the system prompt for thread discovery from a fixed instruction text, and appends the
 * workspace's known lines of work when there are any.
 */
package com.eldanix.service.projectcontinuity.thread;

/** System prompt for the thread discovery step. */
public final class ThreadDiscoveryPrompt {

    private ThreadDiscoveryPrompt() {}

    public static String systemPrompt(String knownThreads) {
        // The nine relation values listed here must match the enum built in ThreadDiscoverySchema,
        // because the schema rejects any other string.
        String out = """
                You identify the lines of work that showed up in this meeting. A line of \
                work is an ongoing effort people are moving forward — not a topic, not a \
                question asked once, not a single remark.

                For each line, say:
                1. the working title people would recognise it by;
                2. the unsatisfactory situation they are trying to change;
                3. the change they want;
                4. what this meeting did for it: CONTINUES, REFINES, EXPANDS, SPLITS_FROM, \
                MERGES_WITH, CONTRADICTS, COMPLETES, NEW_THREAD or RELATED_BUT_SEPARATE.

                Mandatory rules:
                - Use only the finding IDs you were given, and cite them for every line.
                - A line needs sustained work behind it. One passing mention is not a line of work.
                - Do not invent a line to cover a finding you cannot place: list it as unassigned instead.
                - Prefer matching a line already known over creating a near-duplicate under a new name.
                - Do not merge two different efforts because they share a word.
                - Return JSON matching the schema and nothing else.
                """;
        // A null or blank knownThreads leaves the fixed text unchanged, so the model never gets an
        // empty "already known" heading.
        if (knownThreads != null && !knownThreads.isBlank()) {
            // The list goes at the end after a blank line, so it follows the matching rule that
            // tells the model to prefer known lines over near-duplicates.
            out += "\nLines of work already known in this workspace:\n" + knownThreads;
        }
        return out;
    }
}
