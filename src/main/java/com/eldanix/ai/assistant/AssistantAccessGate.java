package com.eldanix.ai.assistant;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Resolves an assistant request's payer and applies the guest rule: the user's active
 * workspace, a chosen workspace, or a conversation's owner.
 */
@Component
public class AssistantAccessGate {

	private final AssistantConversationService conversations;

	private final AssistantWorkspaceGuard guard;

	private final AssistantMcpAccessService mcpAccess;

	public AssistantAccessGate(AssistantConversationService conversations,
							   AssistantWorkspaceGuard guard,
							   AssistantMcpAccessService mcpAccess) {
		this.conversations = conversations;
		this.guard = guard;
		this.mcpAccess = mcpAccess;
	}

	/**
	 * Authorizes a request body's conversation/workspace pair and returns the payer.
	 * A turn on an existing conversation is charged to its owner; otherwise to the chosen
	 * workspace, or the user's active workspace when none (which may be {@code null}).
	 */
	public UUID requireTurnAllowed(UUID userId, JsonNode request) {
		UUID conversationId = uuid(request, "conversationId");
		UUID workspaceId = uuid(request, "workspaceId");

		// A conversation id takes precedence. The workspaceId is only handed on for the
		// conversation check.
		if (conversationId != null) {
			UUID payer = conversations.requireTurnAccess(userId, conversationId, workspaceId);
			// The guest check runs against the payer, which may not be the user's active
			// workspace.
			guard.requireNotGuest(userId, payer);
			return payer;
		}
		if (workspaceId != null) {
			guard.requireMember(userId, workspaceId);
			return workspaceId;
		}
		// If neither id is given, the result is the active workspace, which may be null.
		requireRegistered(userId);
		return activeWorkspace(userId);
	}

	/**
	 * Rejects guests without demanding a workspace: a user with no active workspace passes,
	 * one that has one must not be a guest there.
	 */
	public void requireRegistered(UUID userId) {
		UUID workspaceId = activeWorkspace(userId);
		if (workspaceId == null) {
			return;
		}
		guard.requireNotGuest(userId, workspaceId);
	}

	private UUID activeWorkspace(UUID userId) {
		// Any ResponseStatusException from the lookup is treated as "no active workspace".
		try {
			return mcpAccess.resolveWorkspace(userId, null);
		}
		catch (ResponseStatusException noActiveWorkspace) {
			return null;
		}
	}

	/** Reads an optional UUID field off a request body, rejecting a malformed value as a client error. */
	public static UUID uuid(JsonNode request, String field) {
		// A missing field and a JSON null both mean absent.
		if (request == null || !request.hasNonNull(field)) {
			return null;
		}
		// A non-text node goes through asText. An object or array gives "" and counts as absent,
		// while a number such as 5 fails to parse and gives a 400.
		String raw = request.get(field).asText();
		if (raw == null || raw.isBlank()) {
			return null;
		}
		try {
			return UUID.fromString(raw.trim());
		}
		catch (IllegalArgumentException malformed) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, field + " is not a UUID");
		}
	}

}
