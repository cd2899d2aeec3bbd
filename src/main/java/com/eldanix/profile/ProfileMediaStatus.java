package com.eldanix.profile;

/** Жизненный цикл медиа. Публично видно только {@link #READY}. */
public enum ProfileMediaStatus {

    /** Черновик. */
    DRAFT,

    /** Идёт загрузка. */
    UPLOADING,

    /** Идёт обработка. */
    PROCESSING,

    /** Медиа готово. */
    READY,

    /** Обработка сорвалась. */
    FAILED,

    /** Загрузка отменена. */
    CANCELLED,

    /** Медиа удалено из профиля. */
    DELETED;

    /** Терминальное ли состояние. */
    public boolean isTerminal() {
        // READY is neither terminal nor in flight. Every other state is in exactly one of those
        // two groups.
        return this == FAILED || this == CANCELLED || this == DELETED;
    }

    /** Видно ли медиа публично. */
    public boolean isPubliclyVisible() {
        return this == READY;
    }

    /** Медиа ещё в работе. */
    public boolean isInFlight() {
        return this == DRAFT || this == UPLOADING || this == PROCESSING;
    }
}
