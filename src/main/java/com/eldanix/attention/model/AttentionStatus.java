package com.eldanix.attention.model;

/**
 * Stored by name in the status column, limited to 16 characters per name.
 */
public enum AttentionStatus {
    OPEN,      // ещё не обработали
    ACKED,     // увидел/принял
    RESOLVED,  // обработали (или ответили)
    DISMISSED, // закрыли, но не обязательно "обработали"
    SNOOZED    // отложили
}
