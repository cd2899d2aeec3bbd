/*
 * Builds the system prompt for the project-delta model call. The prompt is a fixed instruction
 * text followed by the project's current state. The instructions name the allowed operations and
 * item kinds, list the six fields each change must carry, and set rules that keep discussing a
 * thing apart from having done it.
 */
package com.eldanix.service.projectcontinuity.delta;

/**
 * Формулировки для модели изменений состояния.
 *
 * <p>Модель, которой показали, что люди в этой встрече составляют план, готова счесть
 * план исполненным. Составить план и сделать его — разные глаголы, поэтому запрет
 * написан явно. <b>Говорить — не значит делать.</b>
 */
public final class ProjectDeltaPrompt {

    private ProjectDeltaPrompt() { }

    /**
     * ProjectDeltaService.propose passes the output of its describe(current) here. A null or blank
     * state, as when the project has no ACTIVE or BLOCKED items, is replaced by a fixed
     * placeholder line, so the model is told the state is empty rather than given nothing after
     * the heading.
     */
    public static String systemPrompt(String projectState) {
        // The operation and kind names are the values ProjectDeltaSchema allows in the reply; that
        // schema also admits UNKNOWN as a kind. The six numbered fields map in order onto
        // operation, itemKind, afterText, targetStateItemId, reason and supportFindingIds, the
        // names save() reads.
        return "You state what this meeting changed in the project's state — as proposals a "
                + "person will review, never as facts already true.\n\n"
                + "For each change give:\n"
                + "1. the operation: ADD, UPDATE, CONFIRM, REFINE, SUPERSEDE, RESOLVE, REOPEN, "
                + "BLOCK, UNBLOCK, COMPLETE, OBSERVE or REJECT;\n"
                + "2. what kind of thing it is: PROBLEM, GAP, REQUIREMENT, DECISION, PLAN, "
                + "ACTION, OPEN_QUESTION, RISK, DEPENDENCY, CONSTRAINT, ASSUMPTION, "
                + "OBJECTION, PRINCIPLE, PROPOSAL, COMMERCIAL_MODEL, OBSERVED_RESULT, "
                + "VALUE_HYPOTHESIS, CURRENT_STATE, DESIRED_STATE;\n"
                + "3. the text as it should read after the change;\n"
                + "4. which existing state item it applies to, when it applies to one;\n"
                + "5. why, in one sentence;\n"
                + "6. the findings that support it, by ID.\n\n"
                + "Mandatory rules:\n"
                + "- Discussing something is not doing it. Do not RESOLVE a question because it "
                + "was debated, do not COMPLETE work because someone promised it, do not close "
                + "a risk because it was named.\n"
                + "- RESOLVE, COMPLETE and REJECT require someone in the meeting stating the "
                + "outcome, not planning it.\n"
                + "- Only touch existing items that this meeting actually spoke about.\n"
                + "- Every change needs supporting findings from the list given. No support, no "
                + "change.\n"
                + "- Do not restate an unchanged item just to show activity.\n"
                + "- Return JSON matching the schema and nothing else.\n\n"
                + "Project state as it stands now:\n"
                + (projectState == null || projectState.isBlank()
                ? "(the project has no recorded state yet)"
                : projectState);
    }
}
