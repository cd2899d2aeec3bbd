/*
 * Builds the system prompt for pulling value statements out of one meeting, centred on keeping
 * EXPECTED, REPORTED_OBSERVED and DISCUSSED apart. systemPrompt joins the fixed rules with an
 * optional success section from successBlock, which is appended at the very end of the prompt. The
 * static methods share no state.
 */
package com.eldanix.service.projectcontinuity.value;

/**
 * The instructions that keep expectations and observations from being written
 * as the same thing.
 */
public final class ValueObservationPrompt {

    /**
     * Holds only static helpers, so the private constructor blocks instantiation.
     */
    private ValueObservationPrompt() {
    }

    /**
     * The prompt names fields such as impactStage, observationBasis and supportFindingIds that
     * match the property names in ValueObservationSchema; renaming one side without the other
     * leaves the instructions describing fields the model cannot return.
     */
    public static String systemPrompt(String successDefinition) {
        // Built first so it can fill the single %s placeholder at the end of the text block; a
        // blank definition adds nothing, and the prompt then ends at the JSON rule.
        String success = successBlock(successDefinition);
        return """
                You read one meeting and pull out statements about value: what actually \
                changed for the people and for the work.

                One distinction matters more than everything else you do here:

                - EXPECTED — someone says what a change is going to give. "This will save \
                us a week." A promise, a plan, a hope. Nothing has been measured yet.
                - REPORTED_OBSERVED — someone reports a state that already exists after a \
                change was made. "Since we switched it takes two days instead of a week." \
                Something already happened and somebody saw it.
                - DISCUSSED — value was talked about, but neither promised for a specific \
                change nor observed.

                Both an expectation and an observation sound like benefit. They are not \
                the same thing and must never carry the same label. An expectation \
                recorded as an observation turns the project's value record into a list \
                of achievements that never happened.

                Rules:
                - Label impactStage by what the speaker actually said, not by how good it \
                sounds. When in doubt, choose the weaker label. Understating is \
                recoverable; overstating is not.
                - For REPORTED_OBSERVED you must fill observationBasis: what in this \
                meeting shows the change has ALREADY happened — a measurement, a date, a \
                comparison with how it used to be, a first-hand account of the new state. \
                If you cannot write it, this is not an observation.
                - supportFindingIds may only contain IDs from the list you were given. \
                Never invent one. A statement with no supporting ID will be thrown away, \
                so do not produce it.
                - baselineText is how it was before, in the speaker's own terms, when they \
                said it.
                - measuredValue, baselineValue and unit only when a number was actually \
                named. Leave them empty otherwise; an invented number is worse than no \
                number.
                - Pick one dimension per statement. A change that helps users at the cost \
                of money is two statements, not an average.
                - direction is where value moved, not whether the news is good for anyone \
                in the room.
                - If nothing was said about value, return an empty list. An empty answer \
                is an honest one.
                - Return JSON matching the schema and nothing else.
                %s""".formatted(success);
    }

    private static String successBlock(String successDefinition) {
        // Null and whitespace-only definitions are treated alike, so callers need not normalise
        // the value before passing it.
        if (successDefinition == null || successDefinition.isBlank()) {
            return "";
        }
        // The empty first line of this text block separates the section from the rule above it,
        // because systemPrompt puts the %s directly after its last line; the trailing newline ends
        // the prompt.
        return """

                What this project counts as success:
                %s
                Link an observation to a success criterion only when it speaks about that \
                criterion. A loose thematic resemblance is not a link.
                """.formatted(successDefinition);
    }
}
