package com.eldanix.privacy;

/**
 * Stored by name in the whoCan* columns, so renaming a constant breaks existing rows.
 */
public enum PrivacyAudience {
    /** Кому угодно (включая не коллег и не контактов). */
    EVERYONE,
    /** Контакты (принятые) + коллеги по workspace. По умолчанию. */
    CONTACTS_AND_COLLEAGUES,
    /** Только принятые контакты, без учёта коллег. */
    CONTACTS,
    /** Никому. */
    NOBODY
}
