/*
 * REST endpoints under /v1/forms/{formId}/webhooks that list, create, update, delete and re-secret
 * a form's webhooks, send a test ping, and show recent deliveries. Each handler first checks that
 * the caller has EDIT access to the form through FormService and answers 403 otherwise. Work is
 * then delegated to FormWebhookService, with FormWebhookDispatcher used only for the test ping.
 * Service exceptions become status codes: NoSuchElementException gives 404, and
 * IllegalArgumentException gives 400 with its message. Entities leave only through view records,
 * and only the create and rotate responses include the secret.
 */
package com.eldanix.forms.webhook;

import com.eldanix.model.AccessRight;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.FormService;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Form-scoped CRUD for outbound webhooks plus per-webhook test + recent delivery
 * diagnostics. Edit-gated via {@link FormService#canAccessForm}.
 */
@RestController
@RequestMapping("/v1/forms/{formId}/webhooks")
@PreAuthorize("isAuthenticated()")
@AllArgsConstructor
public class FormWebhookController {

    private final FormWebhookService service;
    private final FormWebhookDispatcher dispatcher;
    private final FormService formService;

    @GetMapping
    public ResponseEntity<?> list(@PathVariable UUID formId,
                                  @CurrentUser UserPrincipal user) {
        // Listed webhooks are rendered without their secret.
        if (!mayManage(formId, user)) return denied();
        return ResponseEntity.ok(service.list(formId).stream()
                .map(h -> WebhookView.of(h, false)).toList());
    }

    @PostMapping
    public ResponseEntity<?> create(@PathVariable UUID formId,
                                    @RequestBody CreateRequest body,
                                    @CurrentUser UserPrincipal user) {
        if (!mayManage(formId, user)) return denied();
        try {
            // A missing body is turned into a null URL rather than failing with a
            // NullPointerException on body.url(), so the service's own URL checks decide the
            // outcome.
            FormWebhook hook = service.create(formId, body == null ? null : body.url(), user.getId());
            return ResponseEntity.status(HttpStatus.CREATED).body(WebhookView.of(hook, true));
        } catch (IllegalArgumentException e) {
            return badRequest(e);
        }
    }

    @PatchMapping("/{webhookId}")
    public ResponseEntity<?> update(@PathVariable UUID formId,
                                    @PathVariable UUID webhookId,
                                    @RequestBody UpdateRequest body,
                                    @CurrentUser UserPrincipal user) {
        if (!mayManage(formId, user)) return denied();
        try {
            // active is a boxed Boolean, so when a body omits it the service receives null rather
            // than false.
            FormWebhook hook = service.update(formId, webhookId,
                    body == null ? null : body.url(),
                    body == null ? null : body.active());
            return ResponseEntity.ok(WebhookView.of(hook, false));
        } catch (NoSuchElementException e) {
            return notFound();
        } catch (IllegalArgumentException e) {
            return badRequest(e);
        }
    }

    @PostMapping("/{webhookId}/rotate-secret")
    public ResponseEntity<?> rotateSecret(@PathVariable UUID formId,
                                          @PathVariable UUID webhookId,
                                          @CurrentUser UserPrincipal user) {
        if (!mayManage(formId, user)) return denied();
        try {
            // The view is built with the secret so that the newly rotated value is returned to the
            // caller.
            return ResponseEntity.ok(WebhookView.of(service.rotateSecret(formId, webhookId), true));
        } catch (NoSuchElementException e) {
            return notFound();
        }
    }

    @DeleteMapping("/{webhookId}")
    public ResponseEntity<?> delete(@PathVariable UUID formId,
                                    @PathVariable UUID webhookId,
                                    @CurrentUser UserPrincipal user) {
        if (!mayManage(formId, user)) return denied();
        try {
            service.delete(formId, webhookId);
            return ResponseEntity.noContent().build();
        } catch (NoSuchElementException e) {
            return notFound();
        }
    }

    /** Sends a test ping and returns the resulting delivery record. */
    @PostMapping("/{webhookId}/test")
    public ResponseEntity<?> test(@PathVariable UUID formId,
                                  @PathVariable UUID webhookId,
                                  @CurrentUser UserPrincipal user) {
        if (!mayManage(formId, user)) return denied();
        try {
            // The webhook is looked up with formId before anything is sent, so if the lookup
            // throws NoSuchElementException the caller gets a 404 and the dispatcher is never
            // called.
            FormWebhook hook = service.get(formId, webhookId);
            // ping returns a delivery id, which is then loaded through the service so the response
            // shows that delivery's status, attempt count and last error.
            UUID deliveryId = dispatcher.ping(hook);
            return ResponseEntity.ok(DeliveryView.of(service.delivery(deliveryId)));
        } catch (NoSuchElementException e) {
            return notFound();
        }
    }

    @GetMapping("/{webhookId}/deliveries")
    public ResponseEntity<?> deliveries(@PathVariable UUID formId,
                                        @PathVariable UUID webhookId,
                                        @RequestParam(defaultValue = "20") int limit,
                                        @CurrentUser UserPrincipal user) {
        if (!mayManage(formId, user)) return denied();
        try {
            // limit defaults to 20 and is passed on unchanged, so any bounds on it are left to the
            // service.
            List<DeliveryView> out = service.recentDeliveries(formId, webhookId, limit).stream()
                    .map(DeliveryView::of).toList();
            return ResponseEntity.ok(out);
        } catch (NoSuchElementException e) {
            return notFound();
        }
    }

    /**
     * A request with no principal, or a principal without an id, is refused before FormService is
     * consulted; the id is passed as its string form.
     */
    private boolean mayManage(UUID formId, UserPrincipal user) {
        return user != null && user.getId() != null
                && formService.canAccessForm(user.getId().toString(), formId, AccessRight.EDIT);
    }

    private static ResponseEntity<?> denied() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "No access to this form", "ERR_FORBIDDEN"));
    }

    private static ResponseEntity<?> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Webhook not found", "ERR_WEBHOOK_NOT_FOUND"));
    }

    /**
     * The exception message is copied into the response body, so messages thrown by the service
     * are shown to API clients.
     */
    private static ResponseEntity<?> badRequest(IllegalArgumentException e) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_WEBHOOK_INVALID"));
    }

    public record CreateRequest(String url) {}

    public record UpdateRequest(String url, Boolean active) {}

    /** {@code secret} is only included when the caller just minted it (create / rotate). */
    public record WebhookView(UUID id, UUID formId, String url, boolean active,
                              Date createdAt, Date updatedAt,
                              String secret) {
        static WebhookView of(FormWebhook h, boolean withSecret) {
            return new WebhookView(h.getId(), h.getFormId(), h.getUrl(), h.isActive(),
                    h.getCreatedAt(), h.getUpdatedAt(), withSecret ? h.getSecret() : null);
        }
    }

    public record DeliveryView(UUID id, String event, UUID submissionId, String status,
                               int attempts, Integer lastStatusCode, String lastError,
                               Date createdAt, Date nextAttemptAt,
                               Date deliveredAt) {
        /**
         * The status is sent as its enum constant name, for example FAILED.
         */
        static DeliveryView of(FormWebhookDelivery d) {
            return new DeliveryView(d.getId(), d.getEvent(), d.getSubmissionId(),
                    d.getStatus().name(), d.getAttempts(), d.getLastStatusCode(), d.getLastError(),
                    d.getCreatedAt(), d.getNextAttemptAt(), d.getDeliveredAt());
        }
    }
}
