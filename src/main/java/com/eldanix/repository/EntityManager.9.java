package com.eldanix.repository;

import com.eldanix.ai.assistant.AssistantChatRepository;
import com.eldanix.model.AccessType;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.Group;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.service.ContentStorageService;

import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EntityManager {

	@Autowired
	private WorkspaceRepository workspaceRepository;

	@Autowired
	private PageRepository pageRepository;

	@Autowired
	private ProjectRepository projectRepository;

	@Autowired
	private SprintRepository sprintRepository;

	@Autowired
	private MilestoneRepository milestoneRepository;

	@Autowired
	private TaskRepository taskRepository;

	@Autowired
	private FolderRepository folderRepository;

	@Autowired
	private FormRepository formRepository;

	@Autowired
	private FlowRepository flowRepository;

	@Autowired
	private AssistantChatRepository assistantChatRepository;

	@Autowired
	private PermissionRepository permissionRepository;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private ContentStorageService contentStorageService;

	@PersistenceContext
	private jakarta.persistence.EntityManager jpaEntityManager;

	public Page savePage(Page page) throws IOException {
		// A null storage type is treated as DATABASE.
		ContentStorageType current = page.getStorageType() == null ? ContentStorageType.DATABASE : page.getStorageType();
		ContentStorageType configuredDefault = this.contentStorageService.configuredDefaultContentStorageType();
		// An unloaded lazy property must not be read as empty content. Only loaded fields are
		// trusted; the others are read back from the old external path.
		boolean contentInitialized = Hibernate.isPropertyInitialized(page, "contentText");
		boolean plainInitialized = Hibernate.isPropertyInitialized(page, "plainText");

		ContentStorageType targetStorageType = current;
		// A DATABASE page moves to the configured default only when some text is loaded. If
		// neither field is loaded, it stays in the database, because there would be nothing to
		// write.
		if (targetStorageType == ContentStorageType.DATABASE && configuredDefault != ContentStorageType.DATABASE
				&& (contentInitialized || plainInitialized)) {
			targetStorageType = configuredDefault;
			page.setStorageType(targetStorageType);
		}

		if (targetStorageType == ContentStorageType.DATABASE) {
			return pageRepository.save(page);
		}

		String oldBasePath = page.getFilePath();
		// The path is derived from id and version, so each version gets its own location. The old
		// path was captured above, before filePath is overwritten.
		String newBasePath = this.contentStorageService.buildPagePublishedBasePath(page.getId(), page.getVersion());

		String contentToWrite = null;
		if (contentInitialized) {
			// Loaded null content is written as an empty string.
			contentToWrite = page.getContentText() == null ? "" : page.getContentText();
		} else {
			// Content is required. With no loaded text and no old path there is nothing to copy,
			// so the save fails instead of writing an empty page.
			if (oldBasePath == null) {
				throw new IOException("External page content cannot be loaded: filePath is null for pageId=" + page.getId());
			}
			contentToWrite = this.contentStorageService.loadContent(oldBasePath, targetStorageType);
			if (contentToWrite == null) {
				throw new IOException("External page content is missing for pageId=" + page.getId() + ", filePath=" + oldBasePath);
			}
		}

		String plainToWrite = null;
		if (plainInitialized) {
			plainToWrite = page.getPlainText() == null ? "" : page.getPlainText();
		} else if (oldBasePath != null) {
			plainToWrite = this.contentStorageService.loadPlainText(oldBasePath, targetStorageType);
			if (plainToWrite == null) {
				plainToWrite = "";
			}
		} else {
			plainToWrite = "";
		}

		this.contentStorageService.savePagePublishedContent(page.getId(), page.getVersion(), targetStorageType, contentToWrite, plainToWrite);

		page.setFilePath(newBasePath);
		// Clear the text fields before saving so the external content is not also written to the
		// page row. Keep this order: null the fields, saveAndFlush, detach, then restore the text.
		page.setContentText(null);
		page.setPlainText(null);

		Page saved = pageRepository.saveAndFlush(page);
		if (this.jpaEntityManager != null) {
			// Detaching makes the text restored below a plain in-memory value, so it is not
			// flushed back to the database with the entity.
			this.jpaEntityManager.detach(saved);
		}
		saved.setContentText(contentToWrite);
		saved.setPlainText(plainToWrite);
		return saved;
	}

	/**
	 * Bulk-compute shared flags for a collection of workspace item ids.
	 *
	 * <p>Loads permissions/roles/groups in bulk and computes the flags in-memory.
	 * Owner is resolved from the loaded {@link WorkspaceItem} (createdBy).</p>
	 */
	public Map<UUID, Boolean> computeSharedFlags(Collection<UUID> itemIds) {
		if (itemIds == null || itemIds.isEmpty()) {
			return Collections.emptyMap();
		}

		List<UUID> uniqueIds = itemIds.stream().filter(Objects::nonNull).distinct().toList();
		if (uniqueIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// Deleted items are loaded too, so they still get a computed flag. Ids whose item is not
		// found are left out of knownIds and come back false.
		Map<UUID, WorkspaceItem> itemsById = findWorkspaceItemsByIds(new HashSet<>(uniqueIds), true);
		if (itemsById.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<UUID, UUID> ownerById = new HashMap<>(itemsById.size());
		for (Map.Entry<UUID, WorkspaceItem> e : itemsById.entrySet()) {
			ownerById.put(e.getKey(), e.getValue() == null ? null : e.getValue().getCreatedBy());
		}

		return computeSharedFlags(uniqueIds, ownerById, itemsById.keySet());
	}

	/**
	 * Bulk-compute shared flags with an optional owner map.
	 *
	 * <p>Callers that already know the owner can pass owners here to avoid re-loading workspace items.
	 * Ids missing from the owner map are reported as not shared.</p>
	 */
	public Map<UUID, Boolean> computeSharedFlags(Collection<UUID> itemIds, Map<UUID, UUID> ownerById) {
		if (itemIds == null || itemIds.isEmpty()) {
			return Collections.emptyMap();
		}

		List<UUID> uniqueIds = itemIds.stream().filter(Objects::nonNull).distinct().toList();
		if (uniqueIds.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<UUID, UUID> owners = ownerById == null ? Collections.emptyMap() : ownerById;
		// The keys of the owner map decide which ids are evaluated. A key mapped to a null owner
		// is still evaluated, with no createdBy owner.
		return computeSharedFlags(uniqueIds, owners, owners.keySet());
	}

	/**
	 * Shared-flag exclusion rules:
	 * <ul>
	 *   <li>Exclude permissions with access type {@code PUBLIC}</li>
	 *   <li>Exclude the owner and users or group members holding an owner role (roleType==mO)</li>
	 * </ul>
	 */
	private Map<UUID, Boolean> computeSharedFlags(List<UUID> uniqueIds, Map<UUID, UUID> ownerById, Set<UUID> knownIds) {
		List<Permission> perms = new ArrayList<>();
		// Query in chunks to keep IN (...) parameter lists small.
		final int chunkSize = 900;
		for (int i = 0; i < uniqueIds.size(); i += chunkSize) {
			List<UUID> chunk = uniqueIds.subList(i, Math.min(i + chunkSize, uniqueIds.size()));
			for (Permission p : this.permissionRepository.findByWorkspaceItemIdIn(new ArrayList<>(chunk))) {
				if (p == null || p.isDeleted()) continue;
				if (p.getAccessType() == AccessType.PUBLIC) continue;
				perms.add(p);
			}
		}
		List<Role> roles = new ArrayList<>();
		for (int i = 0; i < uniqueIds.size(); i += chunkSize) {
			List<UUID> chunk = uniqueIds.subList(i, Math.min(i + chunkSize, uniqueIds.size()));
			for (Role r : this.roleRepository.findByWorkspaceItemIdIn(new ArrayList<>(chunk))) {
				if (r == null || r.isDeleted()) continue;
				roles.add(r);
			}
		}

		Set<UUID> groupIds = new HashSet<>();
		for (Permission p : perms) {
			if (p.getGroupId() != null) groupIds.add(p.getGroupId());
		}
		for (Role r : roles) {
			if (r.getGroupId() != null) groupIds.add(r.getGroupId());
		}

		Map<UUID, Group> groupsById = groupIds.isEmpty()
				? Collections.emptyMap()
				: this.groupRepository.findAllById(groupIds).stream()
						.filter(Objects::nonNull)
						.collect(Collectors.toMap(Group::getId, g -> g, (a, b) -> a));

		Map<UUID, List<Permission>> permsByItem = new HashMap<>();
		for (Permission p : perms) {
			if (p.getWorkspaceItemId() == null) continue;
			permsByItem.computeIfAbsent(p.getWorkspaceItemId(), k -> new ArrayList<>()).add(p);
		}

		Map<UUID, List<Role>> rolesByItem = new HashMap<>();
		for (Role r : roles) {
			if (r.getWorkspaceItemId() == null) continue;
			rolesByItem.computeIfAbsent(r.getWorkspaceItemId(), k -> new ArrayList<>()).add(r);
		}

		Map<UUID, Boolean> out = new HashMap<>(uniqueIds.size());
		for (UUID itemId : uniqueIds) {
			// Ids that are not known are reported as false, not omitted. Every non-null input id
			// gets an entry.
			if (!knownIds.contains(itemId)) {
				out.put(itemId, Boolean.FALSE);
				continue;
			}

			UUID owner = ownerById.get(itemId);
			List<Permission> permList = permsByItem.getOrDefault(itemId, List.of());
			List<Role> roleList = rolesByItem.getOrDefault(itemId, List.of());

			Set<UUID> localOwners = new HashSet<>();
			if (owner != null) localOwners.add(owner);
			// Derive owner group/user ids from entitlement roles
			for (Role r : roleList) {
				if (r == null || r.getRoleType() != RoleType.mO) continue;
				if (r.getUserId() != null) localOwners.add(r.getUserId());
				if (r.getGroupId() != null) {
					Group g = groupsById.get(r.getGroupId());
					if (g != null && g.getUserIds() != null) {
						for (String s : g.getUserIds()) {
							// Member strings that are not valid UUIDs are skipped here and in the
							// membership checks below.
							try { localOwners.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
						}
					}
				}
			}

			boolean shared = false;

			// Permissions (exclude owner and PUBLIC)
			for (Permission p : permList) {
				if (p == null || p.isDeleted()) continue;
				if (p.getAccessType() == AccessType.PUBLIC) continue;

				UUID uid = p.getUserId();
				// A permission held by an owner does not end the check. Its group, if any, is
				// still examined below.
				if (uid != null && !localOwners.contains(uid)) {
					shared = true;
					break;
				}

				UUID gid = p.getGroupId();
				if (gid != null) {
					Group g = groupsById.get(gid);
					// A group id that is not found counts as shared, because its members cannot be
					// checked. A found group with a null or empty member list does not count.
					if (g == null) {
						shared = true;
						break;
					}
					if (g.getUserIds() != null && !g.getUserIds().isEmpty()) {
						boolean hasNonOwnerMember = false;
						for (String s : g.getUserIds()) {
							try {
								UUID member = UUID.fromString(s);
								if (!localOwners.contains(member)) {
									hasNonOwnerMember = true;
									break;
								}
							} catch (IllegalArgumentException ignored) {
							}
						}
						if (hasNonOwnerMember) {
							shared = true;
							break;
						}
					}
				}
			}

			// Roles (exclude owner + owner groups)
			if (!shared) {
				for (Role r : roleList) {
					if (r == null || r.isDeleted()) continue;
					// mO roles only define owners and never mark the item shared.
					if (r.getRoleType() == RoleType.mO) continue;

					UUID uid = r.getUserId();
					if (uid != null && !localOwners.contains(uid)) {
						shared = true;
						break;
					}
					UUID gid = r.getGroupId();
					if (gid != null) {
						Group g = groupsById.get(gid);
						if (g == null) {
							shared = true;
							break;
						}
						if (g.getUserIds() != null && !g.getUserIds().isEmpty()) {
							boolean hasNonOwnerMember = false;
							for (String s : g.getUserIds()) {
								try {
									UUID member = UUID.fromString(s);
									if (!localOwners.contains(member)) {
										hasNonOwnerMember = true;
										break;
									}
								} catch (IllegalArgumentException ignored) {
								}
							}
							if (hasNonOwnerMember) {
								shared = true;
								break;
							}
						}
					}
				}
			}

			out.put(itemId, shared);
		}
		return out;
	}

	/**
	 * Load workspace items by id, excluding deleted ones.
	 */
	public Map<UUID, WorkspaceItem> findWorkspaceItemsByIds(Set<UUID> ids) {
		return findWorkspaceItemsByIds(ids, false);
	}

	public Map<UUID, WorkspaceItem> findWorkspaceItemsByIds(Set<UUID> ids, boolean includeDeleted) {
		if (ids == null || ids.isEmpty()) return Collections.emptyMap();
		Map<UUID, ParentType> typesById = detectParentTypes(ids);
		return findWorkspaceItemsByIds(typesById, includeDeleted);
	}

	/**
	 * Load workspace entities using the subtype repositories.
	 */
	public Map<UUID, WorkspaceItem> findWorkspaceItemsByIds(Map<UUID, ParentType> typesById) {
		return findWorkspaceItemsByIds(typesById, false);
	}

	public Map<UUID, WorkspaceItem> findWorkspaceItemsByIds(Map<UUID, ParentType> typesById, boolean includeDeleted) {
		if (typesById == null || typesById.isEmpty()) return Collections.emptyMap();

		// Each id is loaded through the repository for its type. Ids whose type matches none of
		// the branches below are absent from the result.
		Map<ParentType, List<UUID>> grouped = typesById.entrySet().stream()
				.collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

		Map<UUID, WorkspaceItem> out = new HashMap<>(typesById.size());
		List<UUID> ids;

		ids = grouped.get(ParentType.WORKSPACE);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.workspaceRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.PAGE);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.pageRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.PROJECT);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.projectRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.SPRINT);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.sprintRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.MILESTONE);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.milestoneRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.PROJECTTASK);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.taskRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.FOLDER);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.folderRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.FORM);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.formRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.FLOW);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.flowRepository.findAllById(ids), includeDeleted);

		ids = grouped.get(ParentType.ASSISTANTCHAT);
		if (ids != null && !ids.isEmpty()) putAllItems(out, this.assistantChatRepository.findAllById(ids), includeDeleted);

		return out;
	}

	private <T extends WorkspaceItem> void putAllItems(Map<UUID, WorkspaceItem> out, Iterable<T> loaded, boolean includeDeleted) {
		if (loaded == null) return;
		for (T it : loaded) {
			if (it == null) continue;
			if (!includeDeleted && it.isDeleted()) continue;
			// If the same id is loaded twice, the later repository overwrites the earlier entry.
			out.put(it.getId(), it);
		}
	}

	/**
	 * Compute if and how an item is shared.
	 * <p>Sharing rules are derived from live entitlements (permissions + roles) and exclude PUBLIC access.
	 * The item owner is excluded.</p>
	 */
	public Map<UUID, SharingInfo> computeSharingInfo(Collection<UUID> itemIds) {
		if (itemIds == null || itemIds.isEmpty()) {
			return Collections.emptyMap();
		}

		List<UUID> uniqueIds = itemIds.stream().filter(Objects::nonNull).distinct().toList();
		if (uniqueIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// Load items (owner source of truth)
		Map<UUID, WorkspaceItem> itemsById = findWorkspaceItemsByIds(new HashSet<>(uniqueIds), true);
		if (itemsById.isEmpty()) {
			return Collections.emptyMap();
		}

		// Load entitlements in bulk
		List<Permission> perms = this.permissionRepository.findByWorkspaceItemIdIn(new ArrayList<>(uniqueIds)).stream()
				.filter(Objects::nonNull)
				.filter(p -> !p.isDeleted())
				.filter(p -> p.getAccessType() != AccessType.PUBLIC)
				.toList();
		// Entitlements are loaded in single queries here, without the chunking used in
		// computeSharedFlags.
		List<Role> roles = this.roleRepository.findByWorkspaceItemIdIn(uniqueIds).stream()
				.filter(Objects::nonNull)
				.filter(r -> !r.isDeleted())
				.toList();

		Set<UUID> groupIds = new HashSet<>();
		for (Permission p : perms) {
			if (p.getGroupId() != null) {
				groupIds.add(p.getGroupId());
			}
		}
		for (Role r : roles) {
			if (r.getGroupId() != null) {
				groupIds.add(r.getGroupId());
			}
		}

		Map<UUID, Group> groupsById = groupIds.isEmpty()
				? Collections.emptyMap()
				: this.groupRepository.findAllById(groupIds).stream()
						.filter(Objects::nonNull)
						.collect(Collectors.toMap(Group::getId, g -> g, (a, b) -> a));

		Map<UUID, List<Permission>> permsByItem = new HashMap<>();
		for (Permission p : perms) {
			if (p.getWorkspaceItemId() == null) {
				continue;
			}
			permsByItem.computeIfAbsent(p.getWorkspaceItemId(), k -> new ArrayList<>()).add(p);
		}

		Map<UUID, List<Role>> rolesByItem = new HashMap<>();
		for (Role r : roles) {
			if (r.getWorkspaceItemId() == null) {
				continue;
			}
			rolesByItem.computeIfAbsent(r.getWorkspaceItemId(), k -> new ArrayList<>()).add(r);
		}

		Map<UUID, SharingInfo> out = new HashMap<>(uniqueIds.size());
		for (UUID itemId : uniqueIds) {
			WorkspaceItem item = itemsById.get(itemId);
			if (item == null) {
				out.put(itemId, SharingInfo.empty());
				continue;
			}
			UUID owner = item.getCreatedBy();

			List<Permission> permList = permsByItem.getOrDefault(itemId, List.of());
			List<Role> roleList = rolesByItem.getOrDefault(itemId, List.of());
			if (permList.isEmpty() && roleList.isEmpty()) {
				out.put(itemId, SharingInfo.empty());
				continue;
			}

			// Derive "owner realm" ids from entitlement owner roles (roleType == mO)
			Set<UUID> localOwners = new HashSet<>();
			for (Role r : roleList) {
				if (r == null || r.getRoleType() != RoleType.mO) {
					continue;
				}
				if (r.getUserId() != null) localOwners.add(r.getUserId());
				if (r.getGroupId() != null) {
					Group g = groupsById.get(r.getGroupId());
					if (g != null && g.getUserIds() != null) {
						for (String s : g.getUserIds()) {
							try { localOwners.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
						}
					}
				}
			}

			Set<UUID> users = new HashSet<>();
			Set<UUID> groups = new HashSet<>();

			for (Permission p : permList) {
				if (p == null) continue;
				if (p.getUserId() != null) users.add(p.getUserId());
				if (p.getGroupId() != null) groups.add(p.getGroupId());
			}
			for (Role r : roleList) {
				if (r == null) continue;
				if (r.getUserId() != null) users.add(r.getUserId());
				if (r.getGroupId() != null) groups.add(r.getGroupId());
			}

			// Exclude owner
			if (owner != null) users.remove(owner);
			// Users on mO roles were added to users above, so they are removed here.
			users.removeAll(localOwners);

			// Exclude groups that only contain local owners
			Set<UUID> filteredGroups = new HashSet<>();
			for (UUID gid : groups) {
				Group g = groupsById.get(gid);
				// Unlike computeSharedFlags, a group that is not found is left out of the result
				// and does not make the item shared.
				if (g == null) continue;
				boolean hasNonOwnerMember = false;
				if (g.getUserIds() != null) {
					for (String s : g.getUserIds()) {
						try {
							UUID member = UUID.fromString(s);
							// The createdBy owner is excluded from group membership here as well
							// as from users.
							if (owner != null && owner.equals(member)) continue;
							if (localOwners.contains(member)) continue;
							hasNonOwnerMember = true;
							break;
						} catch (IllegalArgumentException ignored) {
						}
					}
				}
				if (hasNonOwnerMember) {
					filteredGroups.add(gid);
				}
			}

			boolean shared = !users.isEmpty() || !filteredGroups.isEmpty();
			// The ids are sorted so the lists have a stable order for the same entitlements.
			out.put(itemId, new SharingInfo(shared,
					users.stream().map(UUID::toString).sorted().toList(),
					filteredGroups.stream().map(UUID::toString).sorted().toList()));
		}

		return out;
	}

	/**
	 * The ids are returned as strings. The shared flag is true exactly when either list is
	 * non-empty.
	 */
	public record SharingInfo(boolean shared, List<String> sharedWithUser, List<String> sharedWithGroup) {
		/**
		 * Not shared, with empty immutable lists. It is used for ids with no item or no
		 * entitlements.
		 */
		public static SharingInfo empty() {
			return new SharingInfo(false, List.of(), List.of());
		}
	}

	@Autowired
	private RoleRepository roleRepository;

}
