/*
 * Reads and sets expiry dates for public links on folders and attachments. Both handlers follow
 * the same chain: resolve parses parentType and loads a live target, canPublish checks the PUBLISH
 * right, and then the expiry service is read or updated. Every failure along that chain returns a
 * ready response, not an exception. body builds the same three-key reply for every successful
 * call.
 */
package com.eldanix.linkexpiry;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Срок публичной ссылки диск-предмета: {@code GET/PUT /v1/publication/expiry/{itemId}}.
 *
 * Доступ к цели — {@link AccessRight#PUBLISH}. Нет доступа — {@code ERR_ITEM_NOT_FOUND},
 * чтобы не подтверждать существование id.
 *
 * ATTACHMENT — через {@link AttachmentService#resolveRealParentForAttachment}: право
 * дают либо собственные доступы скрепки, либо доступы папки-владельца.
 * {@code parentType} передаётся query-параметром.
 */
@RestController
@RequestMapping({"/v1/publication/expiry"})
@PreAuthorize("isAuthenticated()")
@RequiredArgsConstructor
public class PublicLinkExpiryController {

    private final PublicLinkExpiryService expiry;
    private final AccessManager accessManager;
    private final AttachmentService attachmentService;
    private final EntityManager entityManager;
    private final LoggingService loggingService;

    /** Оболочка со стороны пользователя: {@code { "expiresAt": <ISO-8601>|null }}, null = сброс. */
    public record ExpiryRequest(String expiresAt) {}

    @GetMapping({"/{itemId}"})
    @Operation(summary = "Read the expiry date of a disk item's public link")
    public ResponseEntity<Object> get(@PathVariable UUID itemId,
                                      @RequestParam("parentType") String parentType,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        Target target = resolve(itemId, parentType);
        if (target.error() != null) {
            return target.error();
        }
        if (!canPublish(currentUser, target)) {
            return forbidden();
        }
        // With no stored date this yields expiresAt null and expired false.
        return ResponseEntity.ok(body(itemId, expiry.expiresAt(itemId).orElse(null)));
    }

    @PutMapping({"/{itemId}"})
    @Operation(summary = "Set or clear the expiry date of a disk item's public link")
    public ResponseEntity<Object> put(@PathVariable UUID itemId,
                                      @RequestParam("parentType") String parentType,
                                      @RequestBody(required = false) ExpiryRequest request,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        Target target = resolve(itemId, parentType);
        if (target.error() != null) {
            return target.error();
        }
        if (!canPublish(currentUser, target)) {
            return forbidden();
        }

        // A missing body and a missing or blank field all mean "clear". Clearing skips the
        // own-link check, so a date can be removed even after the item stopped being public.
        String raw = request == null ? null : request.expiresAt();
        if (raw == null || raw.isBlank()) {
            // Сброс срока.
            expiry.clear(itemId);
            return ResponseEntity.ok(body(itemId, null));
        }

        Date at;
        try {
            // The value is trimmed and then parsed as an instant, for example
            // "2030-01-01T00:00:00Z". Text that fails to parse gives 400 ERR_BAD_REQUEST.
            at = Date.from(Instant.parse(raw.trim()));
        } catch (DateTimeParseException bad) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "expiresAt must be ISO-8601", "ERR_BAD_REQUEST"));
        }
        // validate returns an error code or null. A non-null code becomes the response's error
        // code.
        String invalid = expiry.validate(at);
        if (invalid != null) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "Expiry date is out of range", invalid));
        }
        // Срок привязан к собственной ссылке предмета, а не к унаследованной от папки.
        if (!isPublishedItself(target)) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(
                    new ApiErrorResponse(false, "Item has no public link of its own", "ERR_NOT_PUBLIC"));
        }

        // The type is stored as its enum name, "FOLDER" or "ATTACHMENT", and the current user is
        // recorded as the one who set it.
        expiry.set(itemId, target.type().name(), at, currentUser.getId());
        loggingService.logInfo("[link-expiry] срок ссылки " + target.type() + " " + itemId
                + " до " + at.toInstant());
        return ResponseEntity.ok(body(itemId, at));
    }

    // For a null date, "expired" is false without asking the service. Otherwise it is the
    // service's own check for that item.
    private Map<String, Object> body(UUID itemId, Date at) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("itemId", itemId.toString());
        out.put("expiresAt", at == null ? null : at.toInstant().toString());
        out.put("expired", at != null && expiry.isExpired(itemId));
        return out;
    }

    /**
     * Нормализованная цель: тип, вложение или папка (или {@code null}) и готовый ответ-ошибка:
     * {@code 400} при {@code parentType} вне папки/скрепки, {@code 404} если предмет удалён
     * или не найден.
     */
    private record Target(ParentType type, Attachment attachment, WorkspaceItem item, ResponseEntity<Object> error) {}

    private Target resolve(UUID itemId, String parentType) {
        ParentType type;
        try {
            // The value is trimmed and upper-cased with ROOT locale, so " folder" resolves to
            // FOLDER. Unknown names and null both throw, and the type then becomes null.
            type = ParentType.valueOf(parentType.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException bad) {
            type = null;
        }
        // Any other ParentType value is rejected with 400 just like an unparseable one.
        if (type != ParentType.FOLDER && type != ParentType.ATTACHMENT) {
            return new Target(null, null, null, ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "Expiry is supported for FOLDER and ATTACHMENT", "ERR_PARENT_TYPE")));
        }
        if (type == ParentType.ATTACHMENT) {
            Optional<Attachment> att = attachmentService.findAttachmentById(itemId);
            // A deleted attachment is treated the same as a missing one, so both answer 404.
            if (att.isEmpty() || att.get().isDeleted()) {
                return new Target(type, null, null, notFound());
            }
            return new Target(type, att.get(), null, null);
        }
        Optional<WorkspaceItem> folder = entityManager.findWorkspaceItemById(itemId, ParentType.FOLDER);
        if (folder.isEmpty() || folder.get().isDeleted()) {
            return new Target(type, null, null, notFound());
        }
        return new Target(type, null, folder.get(), null);
    }

    // A missing user or user id counts as no right, which the callers turn into 404.
    private boolean canPublish(UserPrincipal user, Target target) {
        if (user == null || user.getId() == null) {
            return false;
        }
        String userId = user.getId().toString();
        if (target.item() != null) {
            return accessManager.hasPermission(userId, target.item().getId(), AccessRight.PUBLISH);
        }
        // Not null here, because resolve fills either item or attachment whenever it returns no
        // error.
        Attachment att = target.attachment();
        if (accessManager.hasPermission(userId, att.getId(), AccessRight.PUBLISH)) {
            return true;
        }
        // Falls back to the attachment's real parent. If no parent resolves, the answer is false.
        return attachmentService.resolveRealParentForAttachment(att)
                .map(parent -> accessManager.hasPermission(userId, parent.getId(), AccessRight.PUBLISH))
                .orElse(false);
    }

    /** Есть ли у предмета собственная публичная ссылка (а не унаследованная от папки). */
    private boolean isPublishedItself(Target target) {
        if (target.item() != null) {
            return target.item().isPublic();
        }
        // The attachment counts as published only if a live permission of access type PUBLIC with
        // right VIEW exists among its own permissions.
        return accessManager.getPermissionsForItem(target.attachment().getId()).stream()
                .anyMatch(p -> !p.isDeleted()
                        && p.getAccessType() == AccessType.PUBLIC
                        && p.getAccessRight() == AccessRight.VIEW);
    }

    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Not found", "ERR_ITEM_NOT_FOUND"));
    }

    private static ResponseEntity<Object> forbidden() {
        // Без утечки раздельных кодов "нет доступа" vs "нет такого id".
        return notFound();
    }
}
