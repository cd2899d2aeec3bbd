package com.eldanix.livekit;

import com.eldanix.cards.CardTexts;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Well-known system callers with stable ids derived from their e-mail addresses.
 */
public final class SystemCallers {

    private SystemCallers() {}

    /** Stable id for Mama. The e-mail is case-sensitive for id derivation. */
    public static final String MAMA_EMAIL = "mama@system.layers.invalid";
    public static final UUID MAMA = idFor(MAMA_EMAIL);

    /** Stable id for Grandpa. */
    public static final String GRANDPA_EMAIL = "grandpa@system.layers.invalid";
    public static final UUID GRANDPA = idFor(GRANDPA_EMAIL);

    public static final String KIND_CARE_CALL = "care_call";

    public static final String CALLER_SYSTEM_MAMA = "mama";
    public static final String CALLER_SYSTEM_GRANDPA = "grandpa";

    /**
     * Name-based UUID of the UTF-8 bytes. The same address always gives the same id, and any
     * change in spelling or case gives a different one, which would change MAMA and GRANDPA.
     */
    public static UUID idFor(String email) {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8));
    }

    /** True if the id belongs to a system caller. */
    public static boolean isCareCaller(UUID userId) {
        return careSystem(userId) != null;
    }

    /** 'mama' | 'grandpa' for a system caller, else null. */
    public static String careSystem(UUID userId) {
        // A null id matches neither caller and returns null.
        if (MAMA.equals(userId)) return CALLER_SYSTEM_MAMA;
        if (GRANDPA.equals(userId)) return CALLER_SYSTEM_GRANDPA;
        return null;
    }

    /** Card id for a system caller ('briefing' for Grandpa, 'mama' for Mama), else null. */
    public static String careCardId(UUID userId) {
        String s = careSystem(userId);
        if (s == null) return null;
        // Grandpa's card id differs from its system name; every other system caller maps to
        // "mama".
        return "grandpa".equals(s) ? "briefing" : "mama";
    }

    /** Display name of a system caller in the given language, else null. */
    public static String careName(UUID userId, String lang) {
        String s = careSystem(userId);
        if (s == null) return null;
        // Grandpa's name comes from the card text table, while Mama's has its own lookup.
        return "grandpa".equals(s) ? CardTexts.get(lang, "personas.grandpa.name") : CardTexts.mamaName(lang);
    }
}
