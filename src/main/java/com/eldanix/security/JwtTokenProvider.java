package com.eldanix.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Issues and checks users' access tokens: HS512 over the BASE64 {@code app.jwtSecret}, the user id as
 * subject, valid for {@code app.jwtExpirationInMs}. Logged-out tokens and tokens issued before the
 * user's tokens were revoked no longer validate.
 */
@Component
public class JwtTokenProvider {

    private static final Logger log = LoggerFactory.getLogger(JwtTokenProvider.class);

    @Value("${app.jwtSecret}")
    private String jwtSecret;

    @Value("${app.jwtExpirationInMs}")
    private long jwtExpirationInMs;

    @Autowired
    private TokenBlacklistService tokenBlacklistService;

    public String generateTokenFromUserId(UUID userId) {
        Date now = new Date();
        return Jwts.builder()
                .setSubject(userId.toString())
                .setId(UUID.randomUUID().toString())
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + jwtExpirationInMs))
                .signWith(SignatureAlgorithm.HS512, jwtSecret)
                .compact();
    }

    public long getAccessTokenTtlSeconds() {
        return jwtExpirationInMs / 1000L;
    }

    public UUID getUserIdFromJWT(String token) {
        return UUID.fromString(claims(token).getSubject());
    }

    public Date getExpirationFromJWT(String token) {
        return claims(token).getExpiration();
    }

    public boolean validateToken(String authToken) {
        if (authToken == null || authToken.isBlank()) return false;
        try {
            Claims claims = claims(authToken);
            if (tokenBlacklistService.isTokenBlacklisted(authToken)) return false;
            long revokedAt = tokenBlacklistService.getTokensRevokedAt(UUID.fromString(claims.getSubject()));
            Date issuedAt = claims.getIssuedAt();
            // iat has second precision: only a token issued wholly before the revocation is refused.
            return revokedAt <= 0 || issuedAt == null || issuedAt.getTime() + 1000L > revokedAt;
        } catch (Exception ex) {
            log.debug("Invalid JWT: {}", ex.getClass().getSimpleName());
            return false;
        }
    }

    private Claims claims(String token) {
        return Jwts.parser().setSigningKey(jwtSecret).parseClaimsJws(token).getBody();
    }
}
