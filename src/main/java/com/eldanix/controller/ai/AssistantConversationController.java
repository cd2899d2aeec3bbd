/*
 * Serves the assistant's conversations over REST: listing, creating, reading, renaming,
 * auto-titling, binding to a hierarchy item, soft deleting, the per-dialog skill and connection
 * state, and the message history. Each handler first turns the injected principal into a user id
 * through requireUser, so a request without a user ends in 401 before AssistantConversationService
 * is called. The handler then passes that id, with path, query and body values, to the service and
 * returns the service's view. Bodies that must tell an absent key from an explicit null (rename,
 * item binding) are read as raw JsonNode instead of a record. The parse helpers turn malformed
 * timestamps and UUIDs into 400 responses.
 */
package com.eldanix.controller.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.ai.assistant.AssistantConversationService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/assistant/conversations")
@RequiredArgsConstructor
public class AssistantConversationController {

    /**
     * The only collaborator; being final, it is set through the constructor Lombok generates.
     */
    private final AssistantConversationService service;

    /** Dialogs in the given workspace that the caller owns or may read. */
    @GetMapping
    @Operation(summary = "Диалоги помощника в пространстве", description = "Свои диалоги и те, на которые выдано право чтения.")
    public List<AssistantConversationService.ConversationView> list(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID workspaceId, @RequestParam(required = false) Integer limit
    ) {
        // limit is passed through unchanged and is null when the query parameter is absent.
        return service.list(requireUser(currentUser), workspaceId, limit);
    }

    /** Create a dialog in the given workspace. */
    @PostMapping
    @Operation(summary = "Новый диалог помощника")
    public ResponseEntity<AssistantConversationService.ConversationView> create(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody CreateRequest request
    ) {
        // title may be null when the body omits it; the controller does no validation of either
        // field.
        AssistantConversationService.ConversationView created =
                service.create(requireUser(currentUser), request.workspaceId(), request.title());
        // Answers 201 with the created view as the body and no Location header.
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    /** A dialog the caller may read; without write access it comes back as read-only. */
    @GetMapping("/{id}")
    @Operation(summary = "Диалог помощника", description = "Диалог, на который у текущего пользователя есть право чтения. Без права записи приходит readOnly = true.")
    public AssistantConversationService.ConversationView get(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser, @PathVariable UUID id
    ) {
        return service.get(requireUser(currentUser), id);
    }

    /**
     * PATCH accepts only {@code title}. Any {@code visibility} in the body
     * is rejected with HTTP 400: dialog access is changed only through {@code /v1/access/*}.
     */
    @PatchMapping("/{id}")
    @Operation(summary = "Переименовать диалог помощника",
            description = "Доступ к диалогу меняется только через /v1/access/*.")
    public AssistantConversationService.ConversationView update(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id, @RequestBody JsonNode request
    ) {
        // Only the key's presence is checked, so even {"visibility": null} is rejected. The check
        // runs before requireUser, so such a body gets 400 even without a signed-in user.
        if (request != null && request.has("visibility")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "visibility is gone, use /v1/access/*");
        }
        // titleGiven separates "not sent" from "sent as null": {} gives (null, false), {"title":
        // null} gives (null, true), {"title": "Plan"} gives ("Plan", true). A non-text value goes
        // through asText, so 42 becomes "42".
        boolean titleGiven = request != null && request.has("title");
        String title = titleGiven && !request.get("title").isNull() ? request.get("title").asText() : null;
        return service.update(requireUser(currentUser), id,
                new AssistantConversationService.ConversationPatch(title, titleGiven));
    }

    /** Sets an automatic title; a title set by a person is never overwritten. */
    @PostMapping("/{id}/title")
    @Operation(summary = "Автозаголовок диалога", description = "Заголовок, заданный человеком, не перезаписывается.")
    public AssistantConversationService.ConversationView autoTitle(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id, @RequestBody TitleRequest request
    ) {
        // A JSON null body becomes a null title for the service.
        return service.autoTitle(requireUser(currentUser), id, request == null ? null : request.title());
    }

    /** Bind the dialog to a hierarchy element, or detach with itemId=null. Requires write on the dialog and on the target. */
    @PatchMapping("/{id}/item")
    @Operation(summary = "Привязать диалог к элементу иерархии или отвязать его",
            description = "itemId = null снимает привязку. Доступно тому, у кого есть право на изменение диалога, и только на элемент, где у него есть право на изменение.")
    public AssistantConversationService.ConversationView anchor(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id, @RequestBody JsonNode request
    ) {
        // A missing key, JSON null or blank string all yield null, which means detach, so {}
        // detaches as well; a malformed value stops in parseUuid with 400.
        UUID itemId = request == null ? null : parseUuid(request.get("itemId"));
        return service.anchor(requireUser(currentUser), id, itemId);
    }

    /** Soft delete: the dialog disappears from every read path. */
    @DeleteMapping("/{id}")
    @Operation(summary = "Удалить диалог помощника", description = "Мягкое удаление элемента иерархии: диалог пропадает из всех ручек чтения.")
    public ResponseEntity<Void> delete(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser, @PathVariable UUID id
    ) {
        // Answers 204 with no body once the service returns.
        service.delete(requireUser(currentUser), id);
        return ResponseEntity.noContent().build();
    }

    /** The dialog's skills and disabled connections. */
    @GetMapping("/{id}/state")
    @Operation(summary = "Навыки и выключенные подключения диалога")
    public AssistantConversationService.ConversationState state(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser, @PathVariable UUID id
    ) {
        return service.state(requireUser(currentUser), id);
    }

    /** Replace the whole enabled-skill set and disabled-connection set of the dialog. */
    @PutMapping("/{id}/state")
    @Operation(summary = "Заменить навыки и выключенные подключения диалога целиком")
    public AssistantConversationService.ConversationState replaceState(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id, @RequestBody StateRequest request
    ) {
        // A JSON null body becomes three null lists; otherwise each list is passed as sent,
        // including a null for any field the body left out.
        return service.replaceState(requireUser(currentUser), id,
                request == null ? null : request.skillIds(),
                request == null ? null : request.disabledConnectionIds(),
                request == null ? null : request.changes());
    }

    /**
     * Messages of a dialog in order. Without {@code limit} the whole dialog; with {@code limit} the
     * first page, then pass createdAt and id of the last message as {@code after} and {@code afterId}.
     */
    @GetMapping("/{id}/messages")
    @Operation(summary = "Сообщения диалога помощника по порядку",
            description = "Без параметров отдаёт диалог целиком. С limit возвращает первую страницу, дальше передавайте createdAt и id последнего сообщения как after и afterId.")
    public List<AssistantConversationService.MessageView> messages(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id, @RequestParam(required = false) Integer limit,
            @RequestParam(required = false) String after, @RequestParam(required = false) UUID afterId
    ) {
        // The cursor arrives as two separate parameters; nothing here checks that after and
        // afterId are given together.
        return service.messages(requireUser(currentUser), id, limit, parseInstant(after), afterId);
    }

    /** A malformed timestamp is a plain 400 for the caller. */
    private static Instant parseInstant(String value) {
        // Null or blank means no cursor. Surrounding whitespace is trimmed before Instant.parse,
        // which needs the ISO instant form.
        if (value == null || value.isBlank()) return null;
        try {
            return Instant.parse(value.trim());
        } catch (DateTimeParseException malformed) {
            // The message names the after parameter; the parse exception is not kept as the cause.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "after is not an ISO instant");
        }
    }

    /** Append one message with its role, text and payload. */
    @PostMapping("/{id}/messages")
    @Operation(summary = "Добавить сообщение в диалог помощника")
    public ResponseEntity<AssistantConversationService.MessageView> addMessage(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID id, @RequestBody MessageRequest request
    ) {
        // role, text and payload are passed unchecked; payload stays raw JSON for the service.
        AssistantConversationService.MessageView created = service.addMessage(
                requireUser(currentUser), id, request.role(), request.text(), request.payload()
        );
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    /** A malformed itemId is a plain 400 for the caller. */
    private static UUID parseUuid(JsonNode node) {
        // Missing, JSON null or blank gives null. A non-string value such as a number is turned
        // into text by asText and then fails UUID parsing, giving 400.
        if (node == null || node.isNull() || node.asText().isBlank()) return null;
        try {
            return UUID.fromString(node.asText());
        } catch (IllegalArgumentException malformed) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "itemId is not a UUID");
        }
    }

    /**
     * Shared by every handler; only the principal's id is passed on to the service.
     */
    private static UUID requireUser(UserPrincipal currentUser) {
        if (currentUser == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        return currentUser.getId();
    }

    /**
     * Body of the create call; title may be null.
     */
    public record CreateRequest(UUID workspaceId, String title) {}

    /**
     * Body of the auto-title call; only title is read.
     */
    public record TitleRequest(String title) {}

    /**
     * Full replacement set for the dialog state; any of the three lists may be null when the body
     * omits it.
     */
    public record StateRequest(
            List<UUID> skillIds,
            List<String> disabledConnectionIds,
            List<AssistantConversationService.PageChange> changes
    ) {}

    /**
     * payload accepts any JSON shape and is not parsed into a type here.
     */
    public record MessageRequest(String role, String text, JsonNode payload) {}
}
