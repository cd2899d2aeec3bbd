/*
 * Copies folder and attachment metadata from server response bodies into local storage on a
 * background executor. Each public entry point checks for nulls and queues the work. The private
 * mirror methods pick nodes out of untyped maps and lists, then send folders to
 * localSyncService.saveOrUpdateItem and attachments to attachmentService.saveOrUpdateAttachment,
 * all inside ChangeLogService.withLocalOnly. Loose converters turn each raw field into a UUID,
 * date, number, flag or parent type, and fall back to defaults instead of failing. Each saved
 * item's id then goes to ensureViewRole, and a local_cache_write event is logged for the write.
 */
package com.eldanix.desktop.sync;

import com.eldanix.dto.sync.AttachmentSyncDTO;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ChangeLogService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Active only under the desktop Spring profile. All collaborators come in through the constructor,
 * and the executor must be the bean qualified as desktopSyncExecutor.
 */
@Service
@Profile("desktop")
public class DesktopDiskMetadataMirrorService {
    private final LocalSyncService localSyncService;
    private final AttachmentService attachmentService;
    private final AccessManager accessManager;
    private final DesktopSyncEventLogger eventLogger;
    /**
     * Runs every mirror task, so callers of the *Async methods return before any data is written.
     */
    private final Executor desktopSyncExecutor;

    public DesktopDiskMetadataMirrorService(
            LocalSyncService localSyncService,
            AttachmentService attachmentService,
            AccessManager accessManager,
            DesktopSyncEventLogger eventLogger,
            @Qualifier("desktopSyncExecutor") Executor desktopSyncExecutor) {
        this.localSyncService = localSyncService;
        this.attachmentService = attachmentService;
        this.accessManager = accessManager;
        this.eventLogger = eventLogger;
        this.desktopSyncExecutor = desktopSyncExecutor;
    }

    /**
     * Returns without scheduling when folderId, responseBody or userId is null. serverUrl and
     * deviceId may be null and are passed through. The body is not copied here; it is read later
     * on the executor thread.
     */
    public void mirrorFolderContentsAsync(String serverUrl, UUID folderId, Object responseBody, UUID userId, UUID deviceId) {
        if (folderId == null || responseBody == null || userId == null) return;
        desktopSyncExecutor.execute(() -> mirrorFolderContents(serverUrl, folderId, responseBody, userId, deviceId));
    }

    /**
     * Same null guard as mirrorFolderContentsAsync, but mirrors only the folder's own record.
     */
    public void mirrorFolderMetadataAsync(String serverUrl, UUID folderId, Object responseBody, UUID userId, UUID deviceId) {
        if (folderId == null || responseBody == null || userId == null) return;
        desktopSyncExecutor.execute(() -> mirrorFolderMetadata(serverUrl, folderId, responseBody, userId, deviceId));
    }

    /**
     * No folder id is needed because the tree carries its own ids.
     */
    public void mirrorHierarchyTreeAsync(String serverUrl, Object responseBody, UUID userId, UUID deviceId) {
        if (responseBody == null || userId == null) return;
        desktopSyncExecutor.execute(() -> mirrorHierarchyTree(serverUrl, responseBody, userId, deviceId));
    }

    /**
     * Expects a map whose contents entry is a non-empty list, and silently ignores anything else.
     * The parent folder gets its role first. Each entry is then handled by its type, compared
     * without case, with folderId as the fallback parent.
     */
    private void mirrorFolderContents(String serverUrl, UUID folderId, Object responseBody, UUID userId, UUID deviceId) {
        if (!(responseBody instanceof Map<?, ?> rawMap)) return;
        Object contentsObj = rawMap.get("contents");
        if (!(contentsObj instanceof List<?> contents) || contents.isEmpty()) return;

        ChangeLogService.withLocalOnly(() -> {
            int folders = 0;
            int attachments = 0;
            ensureViewRole(folderId, userId, deviceId);
            for (Object itemObj : contents) {
                // Entries that are not maps, have no parseable id or have no type are skipped.
                // Types other than FOLDER and ATTACHMENT are skipped without being counted.
                if (!(itemObj instanceof Map<?, ?> itemRaw)) continue;
                Map<String, Object> item = (Map<String, Object>) itemRaw;
                String type = stringValue(item.get("type"));
                UUID id = uuidValue(item.get("id"));
                if (id == null || type == null) continue;
                if ("FOLDER".equalsIgnoreCase(type)) {
                    // saveFolderNode already calls ensureViewRole for the folder, so only
                    // attachments need the explicit call below.
                    saveFolderNode(item, id, folderId, ParentType.FOLDER, userId, deviceId);
                    folders++;
                } else if ("ATTACHMENT".equalsIgnoreCase(type)) {
                    saveAttachmentNode(item, id, folderId, ParentType.FOLDER, userId);
                    ensureViewRole(id, userId, deviceId);
                    attachments++;
                }
            }
            // Nothing is logged when no entry was handled, e.g. a list holding only unknown types.
            if (folders > 0 || attachments > 0) {
                eventLogger.record("local_cache_write", normalizeServerUrl(serverUrl), Map.of(
                        "entity", "disk_folder_contents",
                        "folderId", folderId.toString(),
                        "folders", folders,
                        "attachments", attachments));
            }
        });
    }

    /**
     * Works on a copy so the caller's map is left unchanged. The copy forces type FOLDER and fills
     * id from folderId only if it is missing. saveFolderNode still uses folderId as the id and
     * gets no fallback parent, so the parent comes only from the body's own parentId and
     * parentType.
     */
    private void mirrorFolderMetadata(String serverUrl, UUID folderId, Object responseBody, UUID userId, UUID deviceId) {
        if (!(responseBody instanceof Map<?, ?> rawMap)) return;
        Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) rawMap);
        item.putIfAbsent("id", folderId.toString());
        item.put("type", "FOLDER");
        ChangeLogService.withLocalOnly(() -> {
            saveFolderNode(item, folderId, null, null, userId, deviceId);
            eventLogger.record("local_cache_write", normalizeServerUrl(serverUrl), Map.of(
                    "entity", "disk_folder_metadata",
                    "folderId", folderId.toString()));
        });
    }

    /**
     * Accepts either a map holding one root node under root, or a list of node maps. Any other
     * shape, or one with no usable nodes, ends without writing anything.
     */
    private void mirrorHierarchyTree(String serverUrl, Object responseBody, UUID userId, UUID deviceId) {
        List<Map<String, Object>> roots = new ArrayList<>();
        if (responseBody instanceof Map<?, ?> rawMap) {
            Object root = rawMap.get("root");
            if (root instanceof Map<?, ?> rootMap) {
                roots.add((Map<String, Object>) rootMap);
            }
        } else if (responseBody instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> itemMap) {
                    roots.add((Map<String, Object>) itemMap);
                }
            }
        }
        if (roots.isEmpty()) return;

        ChangeLogService.withLocalOnly(() -> {
            // One-element arrays act as mutable counters shared by every recursive mirrorTreeNode
            // call. A plain local int could not be updated from those calls.
            int[] folders = {0};
            int[] attachments = {0};
            for (Map<String, Object> rootNode : roots) {
                // Roots get no fallback parent, so only their own parentId and parentType apply.
                mirrorTreeNode(rootNode, null, null, userId, deviceId, folders, attachments);
            }
            if (folders[0] > 0 || attachments[0] > 0) {
                eventLogger.record("local_cache_write", normalizeServerUrl(serverUrl), Map.of(
                        "entity", "disk_hierarchy",
                        "folders", folders[0],
                        "attachments", attachments[0]));
            }
        });
    }

    /**
     * Saves this node if its id parses and its type is FOLDER or ATTACHMENT, then recurses into
     * the children depth-first. Children get this node's id as their fallback parent even when the
     * node itself was not saved. For example, a WORKSPACE root with id W passes W and
     * ParentType.WORKSPACE to each child, and a child keeps them when it has no parentId of its
     * own.
     */
    private void mirrorTreeNode(Map<String, Object> node, UUID fallbackParentId, ParentType fallbackParentType,
                                UUID userId, UUID deviceId, int[] folders, int[] attachments) {
        if (node == null) return;
        UUID id = uuidValue(node.get("id"));
        String type = stringValue(node.get("type"));
        if (id != null) {
            if ("FOLDER".equalsIgnoreCase(type)) {
                saveFolderNode(node, id, fallbackParentId, fallbackParentType, userId, deviceId);
                folders[0]++;
            } else if ("ATTACHMENT".equalsIgnoreCase(type)) {
                saveAttachmentNode(node, id, fallbackParentId, fallbackParentType, userId);
                ensureViewRole(id, userId, deviceId);
                attachments[0]++;
            }
        }

        Object childrenObj = node.get("children");
        if (!(childrenObj instanceof List<?> children) || children.isEmpty()) return;
        ParentType childFallbackType = childParentType(type);
        for (Object childObj : children) {
            if (childObj instanceof Map<?, ?> childMap) {
                mirrorTreeNode((Map<String, Object>) childMap, id, childFallbackType, userId, deviceId, folders, attachments);
            }
        }
    }

    /**
     * Builds a fresh map with only known keys rather than forwarding the raw node, so unrecognized
     * fields never reach localSyncService. A parentId in the node wins over the fallback.
     */
    private void saveFolderNode(Map<String, Object> node, UUID id, UUID fallbackParentId, ParentType fallbackParentType,
                                UUID userId, UUID deviceId) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id.toString());
        item.put("type", "FOLDER");
        // A blank name falls through to title and then to the fixed default; e.g. a blank name
        // with title Docs gives Docs.
        item.put("name", firstString(node.get("name"), node.get("title"), "Untitled folder"));
        UUID parentId = uuidValue(node.get("parentId"));
        if (parentId == null) parentId = fallbackParentId;
        if (parentId != null) item.put("parentId", parentId.toString());
        // Stored as the enum's integer value, or NONE's value when neither the node nor the
        // fallback gives a type.
        item.put("parentType", parentTypeValue(node.get("parentType"), fallbackParentType));
        // createdAt falls back to updatedAt and then to epoch zero. A missing updatedAt becomes
        // the current time, and a missing deletedAt becomes epoch zero rather than null.
        item.put("createdAt", dateValue(node.get("createdAt"), dateValue(node.get("updatedAt"), new Date(0L))));
        item.put("updatedAt", dateValue(node.get("updatedAt"), new Date()));
        item.put("deletedAt", dateValue(node.get("deletedAt"), new Date(0L)));
        item.put("deleted", booleanValue(node.get("deleted"), false));
        item.put("version", longValue(node.get("version"), 0L));
        // Optional fields are copied only when non-null, so absent keys stay absent in the saved
        // item.
        copyIfPresent(node, item, "icon");
        copyIfPresent(node, item, "color");
        copyIfPresent(node, item, "systemType");
        copyIfPresent(node, item, "description");
        copyIfPresent(node, item, "sortOrder");
        copyIfPresent(node, item, "order");
        item.put("pinned", booleanValue(node.get("pinned"), false));
        item.put("archived", booleanValue(node.get("archived"), false));
        item.put("shared", booleanValue(node.get("shared"), false));
        localSyncService.saveOrUpdateItem(item, userId, deviceId);
        ensureViewRole(id, userId, deviceId);
    }

    /**
     * Fills an AttachmentSyncDTO from the node's metadata. contentAvailable is set to false
     * because this path writes no file content.
     */
    private void saveAttachmentNode(Map<String, Object> node, UUID id, UUID fallbackParentId,
                                    ParentType fallbackParentType, UUID userId) {
        AttachmentSyncDTO dto = new AttachmentSyncDTO();
        dto.setId(id);
        dto.setOriginalFileName(firstString(node.get("originalFileName"), node.get("title"), "Untitled file"));
        dto.setFileName(stringValue(node.get("fileName")));
        // contentType falls back to mimeType and then to an empty string. fileSize falls back to
        // size and then to 0.
        dto.setContentType(firstString(node.get("contentType"), node.get("mimeType"), ""));
        dto.setFileSize(longValue(node.get("fileSize"), longValue(node.get("size"), 0L)));
        dto.setContentAvailable(false);
        dto.setStorageType(parseStorageType(node.get("storageType")));
        dto.setStoragePath(stringValue(node.get("storagePath")));
        UUID parentId = uuidValue(node.get("parentId"));
        if (parentId == null) parentId = fallbackParentId;
        dto.setParentId(parentId != null ? parentId.toString() : null);
        // Unlike folders, the parent type is stored by enum name, and it defaults to WORKSPACE
        // rather than NONE.
        dto.setParentType(parentTypeName(node.get("parentType"), fallbackParentType));
        // The owner is taken from ownerId, then from author.id, then the syncing user is used.
        dto.setOwnerId(authorId(node, userId));
        dto.setDeleted(booleanValue(node.get("deleted"), false));
        dto.setVersion(longValue(node.get("version"), 0L));
        dto.setCreatedAt(dateValue(node.get("createdAt"), dateValue(node.get("updatedAt"), new Date(0L))));
        dto.setUpdatedAt(dateValue(node.get("updatedAt"), new Date()));
        dto.setDeletedAt(dateValue(node.get("deletedAt"), new Date(0L)));
        attachmentService.saveOrUpdateAttachment(dto, userId);
    }

    /**
     * Skips a null item or user. Any exception from createRoleAtLeast for RoleType.mG is
     * swallowed, so a failed grant never stops the surrounding loop or lambda.
     */
    private void ensureViewRole(UUID itemId, UUID userId, UUID deviceId) {
        if (itemId == null || userId == null) return;
        try {
            accessManager.createRoleAtLeast(itemId, userId, null, RoleType.mG, deviceId);
        } catch (Exception ignore) {}
    }

    private static UUID authorId(Map<String, Object> node, UUID fallback) {
        UUID direct = uuidValue(node.get("ownerId"));
        if (direct != null) return direct;
        Object author = node.get("author");
        if (author instanceof Map<?, ?> authorMap) {
            UUID id = uuidValue(authorMap.get("id"));
            if (id != null) return id;
        }
        return fallback;
    }

    /**
     * A null value and a missing key both count as absent.
     */
    private static void copyIfPresent(Map<String, Object> source, Map<String, Object> target, String key) {
        Object value = source.get(key);
        if (value != null) target.put(key, value);
    }

    /**
     * Blank text counts as missing. Non-string values are turned into text with String.valueOf
     * before the check.
     */
    private static String firstString(Object first, Object second, String fallback) {
        String firstValue = stringValue(first);
        if (firstValue != null && !firstValue.isBlank()) return firstValue;
        String secondValue = stringValue(second);
        if (secondValue != null && !secondValue.isBlank()) return secondValue;
        return fallback;
    }

    private static String stringValue(Object raw) {
        return raw == null ? null : String.valueOf(raw);
    }

    /**
     * Trims the text and treats blank or the literal null, in any case, as absent. Unparseable
     * text gives null instead of throwing, which is how entries with bad ids get skipped.
     */
    private static UUID uuidValue(Object raw) {
        if (raw == null) return null;
        try {
            String value = String.valueOf(raw).trim();
            if (value.isBlank() || "null".equalsIgnoreCase(value)) return null;
            return UUID.fromString(value);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Non-Boolean values go through Boolean.parseBoolean, so only text equal to true, ignoring
     * case, gives true; 1 or yes give false.
     */
    private static boolean booleanValue(Object raw, boolean fallback) {
        if (raw == null) return fallback;
        if (raw instanceof Boolean b) return b;
        return Boolean.parseBoolean(String.valueOf(raw));
    }

    /**
     * Numbers are truncated, so 3.9 gives 3. Text is trimmed, so " 42 " gives 42. Unparseable text
     * returns the fallback.
     */
    private static long longValue(Object raw, long fallback) {
        if (raw == null) return fallback;
        if (raw instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(String.valueOf(raw).trim());
        } catch (Exception ignore) {
            return fallback;
        }
    }

    /**
     * Numbers are read as epoch milliseconds. Text must be an ISO-8601 instant that Instant.parse
     * accepts. Blank text, the text null, or a parse failure give the fallback.
     */
    private static Date dateValue(Object raw, Date fallback) {
        if (raw == null) return fallback;
        if (raw instanceof Date d) return d;
        if (raw instanceof Number n) return new Date(n.longValue());
        String value = String.valueOf(raw).trim();
        if (value.isBlank() || "null".equalsIgnoreCase(value)) return fallback;
        try {
            return Date.from(java.time.Instant.parse(value));
        } catch (Exception ignore) {
            return fallback;
        }
    }

    private static int parentTypeValue(Object raw, ParentType fallback) {
        ParentType parentType = parentType(raw, fallback);
        return parentType != null ? parentType.getValue() : ParentType.NONE.getValue();
    }

    private static String parentTypeName(Object raw, ParentType fallback) {
        ParentType parentType = parentType(raw, fallback);
        return parentType != null ? parentType.name() : ParentType.WORKSPACE.name();
    }

    /**
     * Children of a FOLDER get FOLDER, children of a WORKSPACE get WORKSPACE, and children of any
     * other node get a null fallback type.
     */
    private static ParentType childParentType(String parentNodeType) {
        if ("FOLDER".equalsIgnoreCase(parentNodeType)) return ParentType.FOLDER;
        if ("WORKSPACE".equalsIgnoreCase(parentNodeType)) return ParentType.WORKSPACE;
        return null;
    }

    /**
     * Numbers resolve through ParentType.fromValue. Text first tries the upper-cased enum name, so
     * folder gives FOLDER, and then integer text through fromValue. Any failure returns the
     * fallback.
     */
    private static ParentType parentType(Object raw, ParentType fallback) {
        if (raw == null) return fallback;
        if (raw instanceof Number n) {
            try {
                return ParentType.fromValue(n.intValue());
            } catch (Exception ignore) {
                return fallback;
            }
        }
        String value = String.valueOf(raw).trim();
        if (value.isBlank() || "null".equalsIgnoreCase(value)) return fallback;
        try {
            return ParentType.valueOf(value.toUpperCase(java.util.Locale.ROOT));
        } catch (Exception ignore) {
            try {
                return ParentType.fromValue(Integer.parseInt(value));
            } catch (Exception ignored) {
                return fallback;
            }
        }
    }

    /**
     * Blank or unknown names give null rather than an exception.
     */
    private static FileStorageType parseStorageType(Object raw) {
        String value = stringValue(raw);
        if (value == null || value.isBlank()) return null;
        try {
            return FileStorageType.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Trims the text and strips every trailing slash, e.g. "host/base// " becomes host/base. Null
     * becomes an empty string, so the logged server value is never null.
     */
    private static String normalizeServerUrl(String url) {
        if (url == null) return "";
        String out = url.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }
}
