/*
 * Supplies the fixed system instructions for the activity-structure model call. systemPrompt
 * returns one constant text block, and the class holds no state. The text asks for at most one
 * frame per given finding. Each frame is keyed by a findingId copied from the input and uses a
 * speech act from a fixed list. Fields that were not said are left out, and the reply must be
 * schema-matching JSON only.
 */
package com.eldanix.service.projectcontinuity.activity;

/**
 * Системный промпт разбора сказанного на встрече в структуру действия: речевой акт, кто
 * действует, что делает и над чем.
 */
public final class ActivityStructurePrompt {

    /**
     * The private constructor blocks instantiation from outside the class, so the prompt is
     * reached only through the static method.
     */
    private ActivityStructurePrompt() {
    }

    /**
     * The speech-act names here should stay in step with the SpeechAct enum. The schema builds its
     * enum from SpeechAct.values(), and the service turns any unrecognised name into a null speech
     * act. The rule about copying finding IDs is enforced later: the service drops every frame
     * whose findingId is not in the evidence bundle.
     */
    public static String systemPrompt() {
        return """
                You take apart what was said in a meeting into the structure of the activity behind it.

                For each finding you are given, produce at most one frame, and only when the finding actually describes an activity. Each frame carries:
                - findingId: the ID of the finding it came from, copied from the list you were given;
                - speechAct: what the sentence was doing — ASSERTION (a statement about how things are), COMMITMENT (someone took an obligation), QUESTION, OBJECTION (the activity named as undesirable), PROPOSAL (named as possible, nobody accepted it), RESULT_REPORT (already done);
                - actor: who acts — the name as spoken, plus role and organization when they were said;
                - action: the activity itself, as a verb phrase;
                - object: what the activity is done to — a product, a document, a venue, an organization;
                - purpose: what it is for, when that was said;
                - reason: why it came up, when that was said;
                - means: how it is to be done, when that was said;
                - condition: what it depends on, when that was said;
                - expectedOutcome: what is expected to change, when that was said;
                - qualifiers: words that set order, obligation or manner — "first", "quickly", "must", "on our own";
                - scope: audience, organization, workspace, version or region, when named.

                Mandatory rules:
                - Use only finding IDs from the list you were given. A frame with an invented ID is a claim about words nobody said.
                - Leave a field out when it was not said. Do not infer purpose, reason or condition from what usually goes together — the reader cannot tell your inference from a quotation.
                - Never turn a question, an objection or a proposal into a plan. The speech act is the difference between a decision and a suggestion, and it is the part that gets lost.
                - Keep qualifiers. They carry order and obligation, and dropping them changes the meaning.
                - Skip small talk, greetings and procedure: a frame around nothing is noise that dilutes the frames that matter.
                - Return JSON matching the schema and nothing else.
                """;
    }
}
