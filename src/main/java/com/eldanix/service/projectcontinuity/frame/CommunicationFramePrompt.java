/*
 * Supplies the fixed system prompt for the stage that builds a CommunicationFrame from findings
 * that were already extracted; CommunicationFrameService calls systemPrompt with null, so on that
 * path the prompt is the text block alone.
 */
package com.eldanix.service.projectcontinuity.frame;

/**
 * Промт стадии рамки звонка.
 */
public final class CommunicationFramePrompt {

    /**
     * The private constructor keeps the class a holder of one static method that cannot be
     * instantiated.
     */
    private CommunicationFramePrompt() {
    }

    /** Системный промт; необязательная инструкция о языке дописывается в конец. */
    public static String systemPrompt(String transcriptLanguageInstruction) {
        // The trailing backslashes join the first three source lines into one sentence. The
        // provenance labels named in the rules are values that CommunicationFrameSchema also
        // offers. A null instruction appends an empty string, so the prompt then ends with the
        // block's final newline.
        return """
                You build the communication frame of a working meeting \
                from findings that were already extracted and tied to the recording. \
                You are not writing another summary.

                Determine:
                1. why the conversation arose;
                2. which current state was considered insufficient;
                3. what change the participants were trying to achieve;
                4. what function the conversation served between the people in it;
                5. the intent of each participant.

                Mandatory rules:
                - Use only the finding IDs you were given.
                - Do not declare a project goal unless participants stated one outright.
                - Mark reconstruction as RECONSTRUCTION.
                - A plausible but insufficient explanation is HYPOTHESIS.
                - When there is no evidence, answer UNKNOWN rather than a negative claim.
                - Do not turn a proposal into a decision.
                - Do not turn talk about a result into an observed result.
                - Never invent a role, an authority, an owner or a deadline.
                - Return JSON matching the schema and nothing else.
                """
                + (transcriptLanguageInstruction == null ? "" : transcriptLanguageInstruction);
    }
}
