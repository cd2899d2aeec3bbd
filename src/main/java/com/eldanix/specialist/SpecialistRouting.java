/*
 * Fixed lookup from template slug to specialist kind: real_estate, insurance, notary or
 * bookkeeper. An unknown or null slug yields null.
 */
package com.eldanix.specialist;

/**
 * Maps a template slug to the kind of specialist that handles it; returns
 * null for slugs without one.
 */
public final class SpecialistRouting {

    private SpecialistRouting() {}

    public static String kind(String slug) {
        // A switch on a null String throws NullPointerException, so null is mapped to "" first,
        // which then falls through to the default case.
        return switch (slug == null ? "" : slug) {
            case "contract-of-lease-residential" -> "real_estate";
            case "insurance-claim-delay-complaint-letter",
                    "health-insurance-appeal-letter",
                    "property-insurance-claim-60-day-demand-letter-florida",
                    "hurricane-insurance-claim-letter-business-florida",
                    "insurance-ombudsman-complaint-format",
                    "external-review-request-letter",
                    "life-insurance-death-claim-letter",
                    "storm-damage-home-insurance-claim" -> "insurance";
            case "affidavit-of-two-disinterested-persons",
                    "affidavit-of-loss",
                    "affidavit-of-support-and-consent-minor-travel",
                    "affidavit-of-legal-heirs" -> "notary";
            case "13th-month-pay-computation-2026" -> "bookkeeper";
            default -> null;
        };
    }
}
