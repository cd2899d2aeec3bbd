/*
 * REST endpoints under /v1/confidentiality that read and set an item's confidentiality label. Both
 * handlers map the path type to ParentType and then run checkAccess. checkAccess returns null to
 * allow the call, or else the error response to send back. Rooms are checked through
 * LiveKitService and attachments through AttachmentService, and both beans are optional, so a
 * missing bean gives 503. Other types use an EntityManager lookup and AccessManager. A hidden item
 * gets the same 404 as a missing one, and only a lack of write rights gives 403. describe builds
 * every success body.
 */
package com.eldanix.confidentiality;

import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.LiveKitService;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Управление меткой конфиденциальности объекта.
 *
 * <p>Чтение — с правом VIEW. Запись — с правом EDIT (для комнат — право
 * модерации, для файлов — право редактирования файла).
 */
@RestController
@RequestMapping("/v1/confidentiality")
@RequiredArgsConstructor
public class ConfidentialityController {

    private final ConfidentialityService service;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    /**
     * Through ObjectProvider the controller starts even without these beans, and getIfAvailable
     * then returns null.
     */
    private final ObjectProvider<AttachmentService> attachmentServiceProvider;
    private final ObjectProvider<LiveKitService> liveKitServiceProvider;

    /**
     * Конфиденциальность объекта и что она допускает.
     */
    @GetMapping("/{itemType}/{itemId}")
    public ResponseEntity<?> read(@CurrentUser UserPrincipal user,
                                  @PathVariable String itemType,
                                  @PathVariable UUID itemId) {
        // An unknown type is answered with 400 before any access check.
        ParentType type = parseType(itemType);
        if (type == null) return ResponseEntity.badRequest()
                .body(Map.of("message", "Неизвестный тип: " + itemType));

        ResponseEntity<?> denied = this.checkAccess(type, itemId, user, AccessRight.VIEW);
        if (denied != null) {
            return denied;
        }

        // With no stored mark, describe gets null and reports the default level with explicit
        // false.
        return ResponseEntity.ok(describe(service.find(type, itemId).orElse(null)));
    }

    @PutMapping("/{itemType}/{itemId}")
    public ResponseEntity<?> set(@CurrentUser UserPrincipal user,
                                 @PathVariable String itemType,
                                 @PathVariable UUID itemId,
                                 @RequestBody Map<String, String> body) {
        ParentType type = parseType(itemType);
        if (type == null) return ResponseEntity.badRequest()
                .body(Map.of("message", "Неизвестный тип: " + itemType));

        ResponseEntity<?> denied = this.checkAccess(type, itemId, user, AccessRight.EDIT);
        if (denied != null) {
            return denied;
        }

        ConfidentialityLevel level;
        try {
            // The level is parsed only after the access check, so a caller without rights gets
            // 401, 403 or 404 rather than 400. Example: " green " is trimmed and uppercased to
            // GREEN, while blank or unknown text becomes a 400 with require's message.
            level = ConfidentialityLevel.require(body.get("level"));
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.badRequest().body(Map.of("message", ex.getMessage()));
        }

        // The reason goes through unchanged. setLevel trims it and stores a blank one as null.
        ItemConfidentiality saved = service.setLevel(type, itemId, level, user.getId(),
                body.get("reason"));
        return ResponseEntity.ok(describe(saved));
    }

    private ResponseEntity<?> checkAccess(ParentType itemType, UUID itemId, UserPrincipal user, AccessRight requiredRight) {
        // A missing or anonymous principal gets 401 before any lookup.
        if (user == null || user.getId() == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("message", "Требуется вход"));
        }

        UUID userId = user.getId();

        if (itemType == ParentType.ROOM) {
            LiveKitService liveKitService = this.liveKitServiceProvider.getIfAvailable();
            if (liveKitService == null) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(Map.of("message", "Разговоры недоступны"));
            }

            Optional<LiveKitRoom> room = liveKitService.findRoomById(itemId);
            // A missing room and a room the user cannot access both give the same 404.
            if (room.isEmpty() || !liveKitService.canAccessRoom(userId, room.get())) {
                return notFound(itemId);
            }

            // Any right other than VIEW needs moderation rights on the room.
            if (requiredRight != AccessRight.VIEW && !liveKitService.canModerateRoom(userId, room.get())) {
                return forbidden();
            }

            return null;
        }

        if (itemType == ParentType.ATTACHMENT) {
            AttachmentService attachmentService = this.attachmentServiceProvider.getIfAvailable();
            if (attachmentService == null) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(Map.of("message", "Файлы недоступны"));
            }

            Optional<Attachment> attachment = attachmentService.findAttachmentById(itemId);
            // A deleted attachment is treated as missing.
            if (attachment.isEmpty() || attachment.get().isDeleted()) {
                return notFound(itemId);
            }

            if (!attachmentService.canViewAttachment(attachment.get(), userId)) {
                return notFound(itemId);
            }

            if (requiredRight != AccessRight.VIEW && !attachmentService.canEditAttachment(attachment.get(), userId)) {
                return forbidden();
            }

            return null;
        }

        Optional<WorkspaceItem> item = findItem(itemType, itemId);
        if (item.isEmpty() || item.get().isDeleted()) {
            return notFound(itemId);
        }

        // VIEW is checked first even for EDIT. A user without view rights gets 404, and one who
        // can view but not edit gets 403.
        if (!this.accessManager.hasPermission(userId.toString(), itemId, AccessRight.VIEW)) {
            return notFound(itemId);
        }

        if (requiredRight != AccessRight.VIEW && !this.accessManager.hasPermission(userId.toString(), itemId, requiredRight)) {
            return forbidden();
        }

        return null;
    }

    /**
     * Any runtime failure in the lookup becomes empty, so the request ends in 404.
     */
    private Optional<WorkspaceItem> findItem(ParentType itemType, UUID itemId) {
        try {
            return this.entityManager.findWorkspaceItemById(itemId, itemType);
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    private static ResponseEntity<?> notFound(UUID itemId) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(Map.of("message", "Объект не найден: " + itemId, "code", "ERR_NOT_FOUND"));
    }

    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Нет прав на изменение метки", "code", "ERR403"));
    }

    private static ParentType parseType(String raw) {
        try {
            // The match ignores case, so "room" gives ROOM. Any failure, including null input,
            // yields null.
            return ParentType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return null;
        }
    }

    private static Map<String, Object> describe(ItemConfidentiality mark) {
        // Example: with no mark the level is AMBER, explicit is false, setBy, setAt and reason are
        // null, public link and external processing are false, and recording is true.
        ConfidentialityLevel level = mark == null ? ConfidentialityLevel.defaultLevel() : mark.getLevel();
        // LinkedHashMap keeps the key order in the JSON output and, unlike Map.of, accepts the
        // null values put below.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("level", level.name());
        out.put("explicit", mark != null);
        out.put("setBy", mark == null ? null : mark.getSetBy());
        out.put("setAt", mark == null ? null : mark.getSetAt());
        out.put("reason", mark == null ? null : mark.getReason());
        out.put("allowsPublicLink", level.allowsPublicLink());
        out.put("allowsExternalProcessing", level.allowsExternalProcessing());
        out.put("allowsRecording", level.allowsRecording());
        return out;
    }
}
