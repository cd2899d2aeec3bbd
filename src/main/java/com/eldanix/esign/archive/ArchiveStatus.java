package com.eldanix.esign.archive;

/**
 * Business status of a document in the Archive, mapped from the archive's
 * own numeric status code.
 *
 * <p>A {@link #settled() settled} status is terminal; a {@link #failed() failed}
 * status is terminal and unsuccessful; other statuses are intermediate.
 */
public enum ArchiveStatus {
    /**
     * Codes are not in declaration order; of() matches by code, so order does not matter. In every
     * constant, failed implies settled.
     */
    PREPARING(6, "Подготовка к хранению", false, false),
    PROCESSING(7, "Обрабатывается в Архиве", false, false),
    ARCHIVED(4, "В архивном хранении", true, false),
    NEEDS_UPDATE(8, "Архив обновляет подпись", false, false),
    PROCESSING_ERROR(2, "Ошибка обработки в Архиве", true, true),
    /** The archive did not accept the signature. Settled and failed. */
    VERIFY_ERROR(5, "Архив не принял подпись: она недействительна", true, true),
    /**
     * Settled but not failed, like ARCHIVED.
     */
    DELETED(3, "Удалён из Архива", true, false),
    /**
     * An incoming -1 also resolves here, the same as any unmatched code.
     */
    UNKNOWN(-1, "Статус неизвестен", false, false);

    private final int code;
    private final String label;
    /** Final: the archive is no longer working on this submission. */
    private final boolean settled;
    /** Final and unsuccessful. */
    private final boolean failed;

    ArchiveStatus(int code, String label, boolean settled, boolean failed) {
        this.code = code;
        this.label = label;
        this.settled = settled;
        this.failed = failed;
    }

    public int code() {
        return code;
    }

    public String label() {
        return label;
    }

    /** True once the archive has reached a terminal state for this submission. */
    public boolean settled() {
        return settled;
    }

    /** True when the submission ended unsuccessfully. */
    public boolean failed() {
        return failed;
    }

    /** Resolves the archive's numeric code; unknown codes are never final. */
    public static ArchiveStatus of(Integer code) {
        if (code == null) {
            return UNKNOWN;
        }
        for (ArchiveStatus s : values()) {
            // Unboxing is safe because null was handled above.
            if (s.code == code) {
                return s;
            }
        }
        return UNKNOWN;
    }
}
