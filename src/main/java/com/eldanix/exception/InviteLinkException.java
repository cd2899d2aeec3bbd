/*
 * Unchecked exception carrying an HTTP status and an error code for invite-link failures; each
 * static factory fixes a status, message and code together.
 */
package com.eldanix.exception;

import org.springframework.http.HttpStatus;

public class InviteLinkException extends RuntimeException {
    private final HttpStatus status;
    private final String code;

    /**
     * Argument order is status, message, code, unlike CustomFieldValidationException, which takes
     * code before message.
     */
    public InviteLinkException(HttpStatus status, String message, String code) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public HttpStatus getStatus() { return status; }
    public String getCode() { return code; }

    /**
     * A link that can no longer be used maps to 410 Gone, kept distinct from the 404 returned by
     * notFound.
     */
    public static InviteLinkException invalid() {
        return new InviteLinkException(HttpStatus.GONE, "This invitation link is no longer valid", "INVITE_LINK_INVALID");
    }

    public static InviteLinkException roleAboveInviter() {
        return new InviteLinkException(HttpStatus.FORBIDDEN, "Invite link role cannot be above your own role", "ERR_ROLE_ABOVE_INVITER");
    }

    /**
     * The action is appended to the message, e.g. forbidden("revoke links") gives "Only workspace
     * owner/admin can revoke links".
     */
    public static InviteLinkException forbidden(String action) {
        return new InviteLinkException(HttpStatus.FORBIDDEN, "Only workspace owner/admin can " + action, "ERR403");
    }

    public static InviteLinkException notFound() {
        return new InviteLinkException(HttpStatus.NOT_FOUND, "Invite link not found", "INVITE_LINK_NOT_FOUND");
    }

    public static InviteLinkException badRequest(String message) {
        return new InviteLinkException(HttpStatus.BAD_REQUEST, message, "ERR_BAD_REQUEST");
    }
}
