package com.eldanix.carddav;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The public half of the one-time profile flow. The URL token indexes a
 * short-lived row and is burned before the profile is returned.
 */
@RestController
@RequestMapping("/carddav-setup")
@RequiredArgsConstructor
@Tag(name = "CardDAV", description = "One-time configuration profile for Apple devices")
public class CardDavSetupController {

    private final CardDavSetupTokenRepository tokenRepository;

    /**
     * Lookup and burn run in one transaction.
     */
    @GetMapping("/{token}")
    @Transactional
    @Operation(summary = "One-time Apple configuration profile")
    public ResponseEntity<byte[]> profile(@PathVariable String token) {
        CardDavSetupToken setup = tokenRepository.findById(token).orElse(null);
        Date now = new Date();
        // These checks only spare a write, since consume repeats the used and expiry tests; an
        // expiry equal to now passes here but fails there.
        if (setup == null || setup.getUsedAt() != null || setup.getProfile() == null
                || setup.getExpiresAt().before(now)) {
            // Unknown, expired and already used tokens all answer 410.
            return ResponseEntity.status(HttpStatus.GONE).build();
        }
        // Copy the profile out, then burn the row before anything is written.
        byte[] body = setup.getProfile().getBytes(StandardCharsets.UTF_8);
        if (tokenRepository.consume(token, now) != 1) {
            // The atomic UPDATE lost the race: nobody else gets the profile.
            return ResponseEntity.status(HttpStatus.GONE).build();
        }
        // no-store keeps the password-bearing profile out of HTTP caches.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/x-apple-aspen-config"))
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"layers-contacts.mobileconfig\"")
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .body(body);
    }
}
