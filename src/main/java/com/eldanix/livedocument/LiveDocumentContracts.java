/*
 * Groups the immutable records exchanged around live document objects: a create request and its
 * result, the public view of an object, and a visitor's action with its result.
 */
package com.eldanix.livedocument;

import java.math.BigDecimal;
import java.util.List;

public final class LiveDocumentContracts {
    private LiveDocumentContracts() {
    }

    /**
     * The download service fills amount and currency only for pay objects and passes null for
     * online and targetUrl.
     */
    public record CreateRequest(String type, String documentId, String source, Boolean online, List<String> slots, BigDecimal amount, String currency, String targetUrl) {
    }

    public record Created(String code, String url, String qrDataUrl, String type, boolean enabled, String ownerLabel) {
    }

    public record PublicState(String type, boolean enabled, String ownerLabel, Boolean online, List<String> slots, BigDecimal amount, String currency, String nextUrl, boolean askAvailable) {
    }

    public record ActionRequest(String action, String question, String contact, String message, String name, String email) {
    }

    public record ActionResult(String outcome, String nextUrl, String answer, boolean forwarded) {
    }
}
