/*
 * Summarizes a finished stream: whether the length limit cut it off, how many blocks were emitted,
 * which model answered, and token usage.
 */
package com.eldanix.ai.smartpaste;

import com.eldanix.aigate.AiSpend;

public record SmartPasteStreamOutcome(boolean truncated,
                                      int emittedBlocks,
                                      String answeredModel,
                                      AiSpend.Usage usage) {

    /**
     * A null usage becomes AiSpend.Usage.tokens(0, 0), so callers never need a null check.
     */
    public SmartPasteStreamOutcome {
        usage = usage == null ? AiSpend.Usage.tokens(0, 0) : usage;
    }

    public SmartPasteStreamOutcome(final boolean truncated, final int emittedBlocks) {
        this(truncated, emittedBlocks, null, null);
    }
}
