package com.eldanix.sendlink.zoho;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.regex.Pattern;

/**
 * The few HTTP calls the integration needs, behind an interface so the
 * service can be tested without a network.
 *
 * All calls that carry an access token send `Authorization: Zoho-oauthtoken …`
 * and target a host matching the configured pattern, so a token is never
 * sent to a host outside that list.
 *
 * Every method fails the same way: a Failure carrying the HTTP status and a
 * short code.
 */
public interface ZohoApi {

    /** Zoho accounts and API hosts of the known data centres. */
    Pattern ZOHO_HOSTS = Pattern.compile(
        "^https://(accounts\\.zoho|www\\.zohoapis)\\.(com|eu|in|com\\.au|jp|ca|sa|uk|com\\.cn)$");

    /** Result of exchanging a code or refresh token. */
    record Tokens(String accessToken, String refreshToken, long expiresIn, String apiDomain) {}

    /**
     * redirectUri must be the same value used when the code was requested.
     */
    Tokens exchangeCode(String accountsServer, String code, String redirectUri);

    Tokens refresh(String accountsServer, String refreshToken);

    /** Revokes the refresh token. */
    void revoke(String accountsServer, String refreshToken);

    JsonNode get(String apiDomain, String accessToken, String path);

    /**
     * method is the HTTP verb, e.g. "PUT". body is serialised to JSON.
     */
    JsonNode send(String method, String apiDomain, String accessToken, String path, Object body);

    /** Bounded: anything larger fails instead of filling memory. */
    byte[] download(String apiDomain, String accessToken, String path);

    /**
     * Sent as one multipart field named "file".
     */
    JsonNode upload(String apiDomain, String accessToken, String path, String fileName,
                    String contentType, byte[] bytes);

    /** `code` is a stable token for logs / the UI; `status` is 0 for network faults. */
    class Failure extends RuntimeException {
        public final int status;
        public final String code;

        public Failure(int status, String code) {
            // The message is status, a space, then the code, e.g. "413 TOO_LARGE" or "0 NETWORK".
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }
}
