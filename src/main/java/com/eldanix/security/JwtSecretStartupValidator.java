/*
 * Halts startup, in any profile but test, when app.jwtSecret is unset or blank, by checking the
 * injected value once after construction.
 */
package com.eldanix.security;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!test")
public class JwtSecretStartupValidator {

    /**
     * The empty default turns a missing property into "", which the check below rejects.
     */
    @Value("${app.jwtSecret:}")
    private String jwtSecret;

    @PostConstruct
    public void validate() {
        // Whitespace-only counts as missing; the format is not checked.
        if (jwtSecret == null || jwtSecret.trim().isEmpty()) {
            throw new IllegalStateException("Missing required property app.jwtSecret (must be BASE64). Set it via --app.jwtSecret=... or in application-*.properties");
        }
    }
}
