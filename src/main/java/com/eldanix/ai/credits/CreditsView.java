package com.eldanix.ai.credits;

import java.time.LocalDate;

/** Credit balances and the current cycle, in credits. */
public record CreditsView(long grantCredits, long grantLeftCredits, long purchasedCredits,
                          long spentCycleCredits, LocalDate cycleStart, LocalDate cycleEnd,
                          String mode, boolean canBuy) { }
