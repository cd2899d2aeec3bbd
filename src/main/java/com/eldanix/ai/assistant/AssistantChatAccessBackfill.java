/*
 * When the application is ready, walks all assistant chats in pages of 500, ordered by id, and
 * gives each chat that has an owner user but no live role of type RoleType.mO that role and a
 * private EDIT permission through AccessManager. backfill drives the paging and keeps the running
 * total. backfillPage loads the roles of a whole page in one query and then creates only the
 * missing ones. A runtime failure ends the run with a log line and is not rethrown.
 */
package com.eldanix.ai.assistant;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.repository.RoleRepository;
import com.eldanix.service.AccessManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * On startup, grants the owner role and edit permission on assistant chats that have no owner
 * role yet.
 *
 * <p>Idempotent: a chat that already has an owner role is left exactly as it was.
 */
@Component
public class AssistantChatAccessBackfill {

	/**
	 * Each page costs one role query, plus one role call and one permission call for every chat
	 * that lacks the role.
	 */
	private static final int BATCH = 500;

	private final AssistantChatRepository chats;

	private final RoleRepository roles;

	private final AccessManager accessManager;

	private final LoggingService loggingService;

	public AssistantChatAccessBackfill(AssistantChatRepository chats, RoleRepository roles,
									   AccessManager accessManager, LoggingService loggingService) {
		this.chats = chats;
		this.roles = roles;
		this.accessManager = accessManager;
		this.loggingService = loggingService;
	}

	@EventListener(ApplicationReadyEvent.class)
	public void backfill() {
		int created = 0;
		int pageNumber = 0;

		try {
			Page<AssistantChat> page;
			do {
				// Sorting by id keeps page boundaries stable; the backfill never changes chats, so
				// rows do not shift between pages.
				page = chats.findAll(PageRequest.of(pageNumber, BATCH, Sort.by("id")));
				created += backfillPage(page.getContent());
				// The do-while runs at least once, so an empty table reads one empty page and logs
				// a count of 0.
				pageNumber++;
			} while (page.hasNext());

			// The count is chats granted access, not chats scanned; 1,200 chats of which 3 lacked
			// the role logs 3.
			loggingService.logInfo("[ASSISTANT] owner access backfilled for "
				+ created + " chats");
		}
		catch (RuntimeException failed) {
			// A failure only stops the backfill; startup goes on and the next start tries again.
			loggingService.logInfo("[ASSISTANT] owner access backfill stopped: "
				+ failed.getMessage());
		}
	}

	private int backfillPage(List<AssistantChat> batch) {
		if (batch.isEmpty()) {
			return 0;
		}

		List<UUID> ids = batch.stream().map(AssistantChat::getId).toList();
		// Null roles and deleted roles are ignored, so a chat whose only mO role was deleted gets
		// a new one.
		Set<UUID> withOwner = new HashSet<>();
		for (Role role : roles.findByWorkspaceItemIdIn(ids)) {
			if (role != null && !role.isDeleted() && role.getRoleType() == RoleType.mO) {
				withOwner.add(role.getWorkspaceItemId());
			}
		}

		int created = 0;
		for (AssistantChat chat : batch) {
			UUID owner = chat.getUserId();
			// A chat with no user id is skipped and not counted.
			if (owner == null || withOwner.contains(chat.getId())) {
				continue;
			}

			accessManager.createRole(chat.getId(), owner, null, RoleType.mO, null);
			accessManager.createPermission(chat.getId(), owner, null,
				AccessRight.EDIT, AccessType.PRIVATE, List.of(AccessMethod.NONE), null);
			// Counted once per chat, covering both the role and the permission.
			created++;
		}

		return created;
	}

}
