package com.eldanix.consent;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * The consent types a user can give or refuse.
 *
 * <p>Each type states whether it is mandatory, whether the service ships a bundled edition of its
 * document, and whether it is asked for at registration.
 */
public enum ConsentType {

    /** Acceptance of the user agreement. Mandatory. */
    USER_AGREEMENT(true, true, true),

    /** Consent to personal data processing. Mandatory. */
    PERSONAL_DATA(true, true, true),

    /** Consent to receiving marketing. Optional. */
    MARKETING(false, true, true),

    /** Consent to meeting recording; not asked for at registration. */
    MEETING_RECORDING(false, false, false),

    /** Consent to processing a meeting participant's voiceprint; not asked for at registration. */
    MEETING_VOICEPRINT(false, false, false);

    private final boolean mandatory;
    private final boolean bundledText;
    private final boolean atRegistration;

    /**
     * The arguments are, in order, mandatory, bundledText and atRegistration; for example, only
     * the meeting types have no bundled edition.
     */
    ConsentType(boolean mandatory, boolean bundledText, boolean atRegistration) {
        this.mandatory = mandatory;
        this.bundledText = bundledText;
        this.atRegistration = atRegistration;
    }

    /** Whether this type is asked for on the registration form. */
    public boolean isAtRegistration() {
        return atRegistration;
    }

    /** The types asked for on the registration form. */
    public static EnumSet<ConsentType> registrationTypes() {
        EnumSet<ConsentType> types = EnumSet.noneOf(ConsentType.class);
        // The set is built from the flags in declaration order, and every call returns a new
        // mutable set.
        for (ConsentType type : values()) {
            if (type.atRegistration) {
                types.add(type);
            }
        }
        return types;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /** Whether the service ships a bundled edition of this type's document. */
    public boolean hasBundledText() {
        return bundledText;
    }

    /**
     * This yields USER_AGREEMENT and PERSONAL_DATA, in declaration order; the list is
     * unmodifiable.
     */
    public static List<ConsentType> mandatoryTypes() {
        return java.util.Arrays.stream(values()).filter(ConsentType::isMandatory).toList();
    }

    /**
     * Parses the wire value, as accepted from registration flags.
     *
     * @throws ConsentInvalidException when the value is not a known consent type
     */
    public static ConsentType parse(String raw) {
        if (raw == null) {
            throw new ConsentInvalidException(null);
        }
        // Locale.ROOT keeps upper-casing locale-independent; under a Turkish default locale,
        // "marketing" would otherwise not become MARKETING.
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        for (ConsentType type : values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        // The message carries the raw input, before trimming.
        throw new ConsentInvalidException(raw);
    }
}
