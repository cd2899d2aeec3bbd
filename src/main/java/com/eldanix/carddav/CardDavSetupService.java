package com.eldanix.carddav;

import com.eldanix.config.ExternalConfig;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mints the one-time Apple setup link for an account. The profile is built
 * here — it needs the plaintext password — and stored in the token row until
 * first use.
 */
@Service
@RequiredArgsConstructor
public class CardDavSetupService {

    /** How long a setup link stays valid. */
    private static final Duration LIFETIME = Duration.ofMinutes(15);

    /**
     * 32 random bytes encode to 43 URL-safe characters without padding, within the 64-character
     * token column.
     */
    private static final int TOKEN_BYTES = 32;

    private final CardDavSetupTokenRepository tokenRepository;
    private final ExternalConfig externalConfig;
    private final SecureRandom random = new SecureRandom();

    /**
     * Builds the url for the one-time configuration profile for mobile access.
     * @param ownerId   owner the account belongs to
     * @param accountId the account id
     * @param serverUrl the server url
     * @param login     the account login
     * @param password  the account password
     * @param publicBaseUrl the public url
     * @return the url of the generated configuration profile
     */
    @Transactional
    public String issueProfileLink(UUID ownerId, UUID accountId, String serverUrl, String login, String password, String publicBaseUrl) {
        byte[] raw = new byte[TOKEN_BYTES];
        random.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        Date now = new Date();
        // The stored profile embeds the plaintext password and expires 15 minutes after creation.
        tokenRepository.save(CardDavSetupToken.builder()
                .token(token)
                .ownerId(ownerId)
                .accountId(accountId)
                .profile(CardDavMobileConfig.build(serverUrl, login, password,
                        "Контакты " + productName()))
                .createdAt(now)
                .expiresAt(new Date(now.getTime() + LIFETIME.toMillis()))
                .build());
        // Only the origin of the public base URL is kept, so the setup path hangs directly off it.
        return origin(publicBaseUrl) + "/carddav-setup/" + token;
    }

    /** The configured frontend app name, or "Layers" when none is set. */
    public String productName() {
        // A null config is tolerated, and a configured name is trimmed.
        String name = externalConfig == null ? null : externalConfig.getFrontendAppName();
        return name == null || name.isBlank() ? "Layers" : name.trim();
    }

    private String origin(String publicBaseUrl) {
        int schemeEnd = publicBaseUrl.indexOf("://");
        if (schemeEnd < 0) {
            return publicBaseUrl;
        }
        int pathStart = publicBaseUrl.indexOf('/', schemeEnd + 3);
        return pathStart < 0 ? publicBaseUrl : publicBaseUrl.substring(0, pathStart);
    }
}
