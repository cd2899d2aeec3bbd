package com.eldanix.privacy;

/**
 * Each constant needs a case in the exhaustive switch in UserPrivacyService.audience.
 */
public enum PrivacyDoor {
    /** Открыть/начать DM-чат или написать сообщение. */
    DM,
    /** Позвонить. */
    CALL,
    /** Включить пользователя в участники группы. */
    GROUP,
    /** Видеть stories пользователя. */
    STORY
}
