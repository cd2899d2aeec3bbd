/*
 * Exposes one GET endpoint that returns the built-in MCP server's address together with the
 * caller's current access token, resolved by AssistantMcpAccessService. The endpoint checks only
 * that a user is present; everything else is the service's work.
 */
package com.eldanix.controller.ai;

import com.eldanix.ai.assistant.AssistantMcpAccessService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/assistant/mcp-access")
@RequiredArgsConstructor
public class AssistantMcpAccessController {

    private final AssistantMcpAccessService service;

    /** Address of the built-in MCP server plus the caller's effective access token for it. */
    @GetMapping
    @Operation(summary = "Адрес встроенного MCP-сервера и действующий токен доступа для него")
    public AssistantMcpAccessService.McpAccess access(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(required = false) UUID workspaceId
    ) {
        // With no signed-in user the request ends in 401 and the service is never called.
        if (currentUser == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        // workspaceId is optional and passed as null when absent.
        return service.access(currentUser.getId(), workspaceId);
    }
}
