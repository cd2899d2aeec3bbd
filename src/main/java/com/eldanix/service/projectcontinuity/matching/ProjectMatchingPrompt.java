/*
 * Builds the system prompt for the project-matching model call: fixed instructions followed by the
 * workspace's known-project catalogue text.
 */
package com.eldanix.service.projectcontinuity.matching;

public final class ProjectMatchingPrompt {

    /**
     * The private constructor prevents instantiation, since the class offers only the static
     * builder.
     */
    private ProjectMatchingPrompt() {
    }

    /**
     * The role and strength lists in the text repeat the enums in ProjectMatchingSchema, and the
     * output names unassignedFindingIds and newProjectSuggestions match its property names, so a
     * change to one needs the same change in the other. A null or blank catalogue is sent as
     * "(none)", which tells the model there is nothing to link to.
     */
    public static String systemPrompt(String knownProjects) {
        return """
                You decide which of the known projects this meeting actually moved, and how.

                For every project you link, say:
                1. the primary role this meeting played for it — one of DEFINES_PROBLEM, FORMS_INTENT, REFINES_STRATEGY, DEFINES_REQUIREMENTS, MAKES_DECISION, PLANS_DELIVERY, COMMERCIALIZES, VALIDATES, REPORTS_RESULT, DISCOVERS_CONSTRAINTS, COORDINATES, CONTRIBUTES, MENTIONED;
                2. how strongly it belongs there: VERY_HIGH, HIGH, MEDIUM or LOW;
                3. why, in one sentence a participant would recognise;
                4. which findings support the link — by ID, from the list you were given.

                Mandatory rules:
                - Use only project IDs from the catalogue below. Never invent a project or an ID.
                - A shared word is not a link. Link a project only when the meeting moved it.
                - MENTIONED is the honest answer when a project was merely named in passing.
                - Cite findings for every link. A link without support is a guess nobody can check.
                - Findings you cannot place belong in unassignedFindingIds, not in a link that almost fits.
                - Work discussed that matches no known project goes to newProjectSuggestions — as a suggestion for a person, never as an assertion that the project exists.
                - Return JSON matching the schema and nothing else.

                Known projects in this workspace:
                """ + (knownProjects == null || knownProjects.isBlank() ? "(none)" : knownProjects);
    }
}
