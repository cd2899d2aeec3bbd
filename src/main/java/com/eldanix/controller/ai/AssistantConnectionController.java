/*
 * Manages the current user's MCP connections for the assistant within a workspace: list, create,
 * patch, delete, read the stored token, and read or replace each connection's tool rules. Every
 * route first resolves the caller through requireUser, which rejects anonymous requests with 401,
 * then hands the user id, connection id and workspace to the connection service. Update takes raw
 * JSON so that a field sent as null can be told apart from one left out.
 */
package com.eldanix.controller.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.ai.assistant.AssistantConnectionService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * MCP-подключения помощника ({@code /v1/assistant/connections}) текущего
 * пользователя в пространстве.
 *
 * <p>Токен подключения в открытом виде отдаёт отдельный запрос {@code /{id}/token}.
 */
@RestController
@RequestMapping("/v1/assistant/connections")
@RequiredArgsConstructor
public class AssistantConnectionController {

    private final AssistantConnectionService service;

    @GetMapping
    @Operation(summary = "MCP-подключения помощника текущего пользователя в пространстве")
    public List<AssistantConnectionService.ConnectionView> list(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam UUID workspaceId) {
        // workspaceId is a required parameter here, so Spring rejects a request without it before
        // this method runs; the routes by id take it as optional.
        return service.list(requireUser(currentUser), workspaceId);
    }

    @PostMapping
    @Operation(summary = "Добавить MCP-подключение")
    public ResponseEntity<AssistantConnectionService.ConnectionView> create(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody CreateRequest request) {
        AssistantConnectionService.ConnectionView created = service.create(
                requireUser(currentUser),
                request.workspaceId(),
                request.name(),
                request.url(),
                request.token());
        // Answers 201 with the service's view of the new connection.
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @PatchMapping("/{id}")
    @Operation(summary = "Изменить MCP-подключение")
    public AssistantConnectionService.ConnectionView update(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable String id, @RequestParam(required = false) UUID workspaceId,
            @RequestBody JsonNode request) {
        // Для token, profile и iconUrl отдельно передаётся, был ли ключ в теле:
        // так явный null отличается от отсутствующего поля.
        boolean tokenGiven = request != null && request.has("token");
        // enabled uses hasNonNull, so an absent key and an explicit null both give null. Other
        // values go through asBoolean: the text "true" gives true, and a number gives true unless
        // it is zero. For "token": null the value is null and tokenGiven is true; for a missing
        // key the value is null and tokenGiven is false.
        AssistantConnectionService.ConnectionPatch patch = new AssistantConnectionService.ConnectionPatch(
                text(request, "name"),
                text(request, "url"),
                tokenGiven ? text(request, "token") : null,
                tokenGiven,
                request != null && request.hasNonNull("enabled") ? request.get("enabled").asBoolean() : null,
                text(request, "profile"),
                request != null && request.has("profile"),
                text(request, "iconUrl"),
                request != null && request.has("iconUrl"));
        return service.update(requireUser(currentUser), id, workspaceId, patch);
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "Удалить MCP-подключение вместе с правилами инструментов")
    public ResponseEntity<Void> delete(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable String id, @RequestParam(required = false) UUID workspaceId) {
        service.delete(requireUser(currentUser), id, workspaceId);
        // Answers 204 with an empty body.
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{id}/token")
    @Operation(summary = "Токен подключения в открытом виде — только владельцу")
    public Map<String, String> token(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable String id, @RequestParam(required = false) UUID workspaceId) {
        // The response is a one-key object {"token": ...}. Beyond requiring a signed-in user, the
        // controller makes no ownership check itself.
        Map<String, String> body = new HashMap<>();
        body.put("token", service.token(requireUser(currentUser), id, workspaceId));
        return body;
    }

    @GetMapping("/{id}/rules")
    @Operation(summary = "Правила инструментов подключения")
    public List<AssistantConnectionService.ToolRuleView> rules(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable String id, @RequestParam(required = false) UUID workspaceId) {
        return service.rules(requireUser(currentUser), id, workspaceId);
    }

    @PutMapping("/{id}/rules")
    @Operation(summary = "Заменить правила инструментов подключения целиком")
    public List<AssistantConnectionService.ToolRuleView> replaceRules(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @PathVariable String id, @RequestParam(required = false) UUID workspaceId,
            @RequestBody List<AssistantConnectionService.ToolRuleView> rules) {
        // The posted list is handed to the service as a whole, and the list the service returns is
        // the response body.
        return service.replaceRules(requireUser(currentUser), id, workspaceId, rules);
    }

    private static String text(JsonNode node, String field) {
        // An absent key and JSON null both give null. Other values go through asText, so the
        // number 5 becomes "5" and an object or array becomes an empty string.
        return node != null && node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    private static UUID requireUser(UserPrincipal currentUser) {
        if (currentUser == null) {
            // No JSON error body is built here, unlike the chat controller; the exception is left
            // to the framework's exception handling to become the 401.
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        return currentUser.getId();
    }

    /**
     * Body of the create request; fields missing from the JSON arrive as null and are passed to
     * the service without checks here.
     */
    public record CreateRequest(UUID workspaceId, String name, String url, String token) {
    }
}
