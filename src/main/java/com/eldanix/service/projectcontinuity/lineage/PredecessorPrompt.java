/*
 * Builds the system prompt that asks a model to link each newly added project element to the
 * earlier element it grew out of, if any, using one of five relation kinds and answering in JSON
 * with copied IDs and a one-sentence reason.
 */
package com.eldanix.service.projectcontinuity.lineage;

/**
 * Системный промпт для поиска предшественников новых элементов проекта.
 */
public final class PredecessorPrompt {

    private PredecessorPrompt() {
    }

    /**
     * The current state is substituted into the single %s at the end, and a null or blank state is
     * replaced by a fixed placeholder so that section is never empty. Because the text goes
     * through formatted, any literal percent sign added to it must be written as %%.
     */
    public static String systemPrompt(String currentState) {
        // The relation and field names here are plain text; the accepted relation values and
        // required fields are fixed separately by the response schema, so an edit to one needs a
        // matching edit to the other.
        return """
                You are given the current state of a project and what a meeting just added to it. For each new element, say which earlier element of the project it grew out of — if any.

                A link means one of these, and nothing else:
                - REFINES: the new element makes the earlier one more precise, same work;
                - SUPERSEDES: the new element replaces the earlier one, same work;
                - RESOLVES: the new element answers a question that was open;
                - CONTRADICTS: the new element asserts the opposite about the same thing;
                - LEADS_TO: the earlier element is what the new one continues.

                For every link you must give:
                - predecessorItemId: an ID copied from the project state you were given;
                - successorItemId: an ID copied from the new elements you were given;
                - relation: one of the five above;
                - sharedObject: the thing both are about, named the same way in both;
                - sharedPurpose: what both are for, when that was said;
                - reason: one sentence explaining why this is a continuation of the same work.

                Hard rules:
                - Being earlier is not being the origin. Two unrelated efforts run in parallel all the time, and time order alone would braid them into one false history.
                - Sharing a word is not being about the same thing. "Taking in customer applications" and "a call centre for partners" share a word and are different work.
                - If the same object and the same purpose are not both there, return no link. An empty answer is a correct answer: most new elements did not grow out of anything.
                - Use only IDs from the lists you were given. An invented ID is a claim about work nobody did.
                - Return JSON matching the schema and nothing else.

                Current state of the project:
                %s
                """.formatted(currentState == null || currentState.isBlank() ? "(пусто)" : currentState);
    }
}
