package com.eldanix.consent;

import java.util.Date;
import java.util.UUID;

/** One row of a consent journal as the API returns it (no IP address or user agent). */
public record UserConsentResponse(
        UUID id,
        ConsentType consentType,
        boolean accepted,
        String documentVersion,
        String documentLanguage,
        String source,
        Date recordedAt
) {
    public static UserConsentResponse from(UserConsent consent) {
        return new UserConsentResponse(consent.getId(), consent.getConsentType(), consent.isAccepted(),
                consent.getDocumentVersion(), consent.getDocumentLanguage(), consent.getSource(),
                consent.getRecordedAt());
    }
}
