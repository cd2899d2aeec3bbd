package com.eldanix.ai.credits;

import java.util.UUID;

/**
 * Saved payment methods of a workspace.
 */
public interface AiSavedPayments {

    /**
     * Whether the workspace has a saved payment method.
     */
    boolean savedFor(UUID workspaceId);

    /**
     * Charge the saved payment method.
     */
    Charged charge(UUID workspaceId, long amountMinor, String currency,
                   String description, String reference);

    /**
     * What came back.
     *
     * @param providerPaymentId the provider's payment id
     */
    record Charged(String providerPaymentId) {}
}
