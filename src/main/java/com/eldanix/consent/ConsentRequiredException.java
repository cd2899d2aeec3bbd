/*
 * Carries the mandatory types a registration lacked; with no flags and missing consent disallowed,
 * that is every mandatory type.
 */
package com.eldanix.consent;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A mandatory consent was not given at registration.
 */
public class ConsentRequiredException extends RuntimeException {

    private final List<ConsentType> missing;

    public ConsentRequiredException(List<ConsentType> missing) {
        super("Required consents are missing: " + missing.stream()
                .map(Enum::name).collect(Collectors.joining(", ")));
        // Copied so that later changes to the caller's list cannot alter getMissing.
        this.missing = List.copyOf(missing);
    }

    public List<ConsentType> getMissing() {
        return missing;
    }
}
