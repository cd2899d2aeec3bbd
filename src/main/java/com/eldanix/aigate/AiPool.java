package com.eldanix.aigate;

import java.util.UUID;

/**
 * Micro-USD balance pool per acceptor.
 */
public interface AiPool {

    /** Whether {@code amountMicroUsd} may be spent by {@code acceptorId}. */
    boolean allows(UUID acceptorId, long amountMicroUsd);

    /** Reserves {@code amountMicroUsd}; {@code false} if it could not be reserved. */
    boolean hold(UUID acceptorId, long amountMicroUsd);

    /** Takes up to {@code wanted}; returns the amount actually taken. */
    long take(UUID acceptorId, long wanted);

    /** Puts {@code amountMicroUsd} back into the pool. */
    void giveBack(UUID acceptorId, long amountMicroUsd);

    /** Records spending of {@code amountMicroUsd}. */
    void recordSpend(UUID acceptorId, long amountMicroUsd);
}
