/*
 * Holds the send-identity shape returned to API clients; the service fills each Identity from a
 * stored row, with a null validation reported as UNKNOWN.
 */
package com.eldanix.mailbox.identity;

import java.util.UUID;

/** Send identity projections; no credential material. */
public final class MailSendIdentityViews {

    private MailSendIdentityViews() {}

    public record Identity(
            UUID id,
            UUID accountId,
            String email,
            String displayName,
            MailIdentityType identityType,
            MailIdentityValidation validation,
            String validationError) {}
}
