package com.eldanix.ai.credits;

import java.time.LocalDate;
import java.util.UUID;

/** One row of the Limits screen: who, their limit, their override and their spend — in credits.
 *  cycleStart/cycleEnd are set only through inCycle. */
public record PersonUsage(UUID userId, Long limitCredits, Long overrideCredits, long spentCredits,
                          LocalDate cycleStart, LocalDate cycleEnd) {
    /**
     * Short form used by the usage table and by mine. The cycle dates stay null until inCycle is
     * called.
     */
    public PersonUsage(UUID userId, Long limitCredits, Long overrideCredits, long spentCredits) {
        this(userId, limitCredits, overrideCredits, spentCredits, null, null);
    }

    /** This row stamped with the workspace cycle it belongs to. */
    public PersonUsage inCycle(LocalDate cycleStart, LocalDate cycleEnd) {
        // Returns a new record and leaves this one unchanged. Every other field is copied as it
        // is.
        return new PersonUsage(userId, limitCredits, overrideCredits, spentCredits,
                cycleStart, cycleEnd);
    }
}
