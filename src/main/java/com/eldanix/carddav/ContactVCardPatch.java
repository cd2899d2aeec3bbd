package com.eldanix.carddav;

import java.util.UUID;

/**
 * Server-relevant fields parsed from an incoming vCard.
 */
public record ContactVCardPatch(
        UUID uid,
        String displayName,
        String email,
        String phone,
        String organization,
        String department,
        String position,
        String comment
) {}
