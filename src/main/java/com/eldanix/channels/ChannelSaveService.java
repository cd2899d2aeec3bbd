package com.eldanix.channels;

import com.eldanix.config.ErrorCodes;
import com.eldanix.controller.PageController;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Folder;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.CreateFolderRequest;
import com.eldanix.payload.response.FolderResponse;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.FolderService;
import com.eldanix.service.LiveKitService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Saving channel posts. Save copies the post's attached page and catalog document into a
 * folder inside the saver's drive; the copies stay there independently of the post.
 *
 * Layout per save: drive → «From channels» → the channel's display name → page + document.
 * Saving the same post twice reuses the existing copies; access check and copy run as
 * one unit under a per-(post,user) lock.
 */
@Profile("!desktop")
@Service
public class ChannelSaveService {

    private final ChannelRoomRepository channels;
    private final ChannelPostRepository posts;
    private final ChannelPostSaveRepository saves;
    private final ChannelEvents events;
    private final LiveKitService liveKit;
    private final PageController pageController;
    private final PageRepository pageRepository;
    private final FolderService folderService;
    private final FolderRepository folderRepository;
    private final GuestTemplateCatalog catalog;
    private final GuestTemplateCopyService copies;
    private final AccessManager access;
    private final ChannelPageAccess pageAccess;
    private final AttachmentService attachments;
    private final UserRepository users;
    private final LoggingService logging;
    private final ChannelPostStats postStats;
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    public ChannelSaveService(ChannelRoomRepository channels, ChannelPostRepository posts,
                              ChannelPostSaveRepository saves, ChannelEvents events, LiveKitService liveKit,
                              PageController pageController, PageRepository pageRepository,
                              FolderService folderService, FolderRepository folderRepository,
                              GuestTemplateCatalog catalog, GuestTemplateCopyService copies,
                              AccessManager access, ChannelPageAccess pageAccess,
                              AttachmentService attachments, UserRepository users, LoggingService logging,
                              ChannelPostStats postStats) {
        this.channels = channels;
        this.posts = posts;
        this.saves = saves;
        this.events = events;
        this.liveKit = liveKit;
        this.pageController = pageController;
        this.pageRepository = pageRepository;
        this.folderService = folderService;
        this.folderRepository = folderRepository;
        this.catalog = catalog;
        this.copies = copies;
        this.access = access;
        this.pageAccess = pageAccess;
        this.attachments = attachments;
        this.users = users;
        this.logging = logging;
        this.postStats = postStats;
    }

    /**
     * A request without a signed-in user id gets 401 before any lock is taken, because the lock
     * key needs that id.
     */
    public ResponseEntity<Object> save(String handle, UUID postId, UserPrincipal me) {
        if (me == null || me.getId() == null) {
            return err(HttpStatus.UNAUTHORIZED, "Sign in to save", "ERR_UNAUTHORIZED");
        }
        // Access check and copy run as one unit under a per-(post,user) lock: concurrent
        // saves cannot race the same source page into duplicate copies.
        while (true) {
            Object lock = locks.computeIfAbsent(postId + ":" + me.getId(), k -> new Object());
            synchronized (lock) {
                // A lock already removed from the map is stale; take the current one instead.
                if (locks.get(postId + ":" + me.getId()) != lock) continue;
                try {
                    return saveLocked(handle, postId, me);
                } finally {
                    // remove(key, lock) deletes the entry only while it still maps to this object. This
                    // keeps the map from holding one entry for every post and user ever saved.
                    locks.remove(postId + ":" + me.getId(), lock);
                }
            }
        }
    }

    private ResponseEntity<Object> saveLocked(String handle, UUID postId, UserPrincipal me) {
        // The handle is lowercased before lookup. A null handle or an unknown channel ends in the
        // same 404 as a missing post.
        ChannelRoom ch = handle == null ? null : channels.findByHandle(handle.toLowerCase()).orElse(null);
        // A post that belongs to a different channel's room is treated as not found.
        ChannelPost post = ch == null || postId == null ? null : posts.findById(postId)
                .filter(p -> ch.getRoomId().equals(p.getRoomId())).orElse(null);
        LiveKitChatMessage msg = post == null ? null : liveKit.findChatMessage(postId).orElse(null);
        // Access at the moment of the request: a member, or any signed-in user on a
        // channel with public preview.
        boolean member = ch != null && liveKit.isGroupMember(me.getId(), ch.getRoomId());
        boolean roomAlive = ch != null && liveKit.findRoomById(ch.getRoomId())
                .filter(r -> !r.isDeleted()).isPresent();
        // ch is non-null whenever roomAlive is true, so the public-preview check cannot hit null.
        // Every failure here returns the same 404 body.
        if (msg == null || msg.isDeleted() || !roomAlive || (!member && !ch.isPublicPreview())) {
            return err(HttpStatus.NOT_FOUND, "Post not found", "ERR_CHANNEL_POST_NOT_FOUND");
        }
        // The saveable objects: the page attached to the message, and a catalog file
        // referenced by a "doc" action.
        Map<String, Object> action = ChannelAction.fromJson(msg.getChannelAction());
        // Only a "doc" action counts, and only when its slug names a catalog entry that is a file.
        // Other action types are ignored.
        String docSlug = action != null && "doc".equals(action.get("type"))
                ? (String) action.get("slug") : null;
        GuestTemplateCatalog.Template template = docSlug == null ? null
                : catalog.find(docSlug).filter(GuestTemplateCatalog.Template::isFile).orElse(null);
        if (msg.getPageId() == null && template == null) {
            return err(HttpStatus.UNPROCESSABLE_ENTITY, "Nothing to save in this post",
                    "ERR_CHANNEL_NOTHING_TO_SAVE");
        }

        List<Map<String, Object>> saved = new ArrayList<>();
        // Items copied into the drive by THIS request — reported once at the end, so a
        // partial save still produces a single notification.
        List<String> fresh = new ArrayList<>();
        try {
            // An existing row whose copy is gone counts as not saved; see alive().
            Optional<ChannelPostSave> pageSave = msg.getPageId() == null
                    ? Optional.empty() : alive(postId, me.getId(), "page");
            Optional<ChannelPostSave> docSave = template == null
                    ? Optional.empty() : alive(postId, me.getId(), "doc");
            UUID folderId = null;
            GuestTemplateCopyService.Target target = null;
            // The drive target and folder are resolved only when at least one copy must be made.
            // When both items are already saved, folderId and target stay null and are never read.
            if ((msg.getPageId() != null && pageSave.isEmpty()) || (template != null && docSave.isEmpty())) {
                target = copies.myDiskTarget(me.getId());
                String lang = users.findById(me.getId()).map(User::getLang).orElse(null);
                // The folder name follows the saver's language. A missing user or language gives
                // the English name.
                folderId = channelFolder(target.myDiskId(), fromChannels(lang),
                        channelName(ch), me.getId());
            }
            if (msg.getPageId() != null) {
                ChannelPostSave s = pageSave.orElse(null);
                if (s == null) {
                    UUID copy = copyPage(ch.getRoomId(), msg.getPageId(), folderId, me);
                    s = record(postId, me.getId(), "page", copy, folderId, me);
                    // If record() returns a competing request's row, its item id differs from this
                    // copy, so the item is not reported as fresh.
                    if (copy.equals(s.getItemId())) fresh.add("page");
                }
                saved.add(item(s));
            }
            if (template != null) {
                ChannelPostSave s = docSave.orElse(null);
                if (s == null) {
                    // target is non-null here: a template with an empty docSave made the check
                    // above true.
                    GuestTemplateCopyService.Copy copy = copies.copyFileInto(me.getId(), folderId,
                            target.workspaceId(), template.fileName(), template.mediaType(), template.bytes());
                    s = record(postId, me.getId(), "doc", copy.attachmentId(), folderId, me);
                    if (copy.attachmentId().equals(s.getItemId())) fresh.add("doc");
                }
                saved.add(item(s));
            }
        } catch (StorageLimitExceededException e) {
            // A partial save is still a save — copies are durable and re-saving reuses them.
            // Report what made it before returning the quota error.
            if (!fresh.isEmpty()) events.postSaved(ch, postId, me.getId(), fresh);
            return err(HttpStatus.INSUFFICIENT_STORAGE, e.getMessage(),
                    ErrorCodes.forStorageLimit(e));
        } catch (GuestTemplateCopyService.NoDiskException e) {
            return err(HttpStatus.CONFLICT, "Your Drive is not ready yet", "ERR_NO_DISK");
        } catch (PageCopyFailed e) {
            // PageCopyFailed is a RuntimeException, so this catch must stay above the catch-all.
            // It returns duplicatePage's own response.
            return e.response;
        } catch (Exception e) {
            logging.logException(e);
            return err(HttpStatus.INTERNAL_SERVER_ERROR, "Could not save the post", "ERR03");
        }
        // Nothing is reported when every item was reused from earlier saves.
        if (!fresh.isEmpty()) events.postSaved(ch, postId, me.getId(), fresh);
        // The save count is read after this request's rows were written. savedByMe is always true
        // on success.
        return ResponseEntity.ok(Map.of("saved", saved, "postStats", Map.of(
                "saves", postStats.saves(postId), "savedByMe", true)));
    }

    /**
     * The existing save row, if its copy is still in the drive. A missing copy deletes the
     * row and returns empty, so the caller makes a fresh copy.
     */
    private Optional<ChannelPostSave> alive(UUID postId, UUID userId, String kind) {
        Optional<ChannelPostSave> s = saves.findById(new ChannelPostSave.Key(postId, userId, kind));
        if (s.isEmpty()) return s;
        UUID item = s.get().getItemId();
        boolean ok = "page".equals(kind)
                ? pageRepository.findById(item).filter(p -> !p.isDeleted()).isPresent()
                : copies.existing(userId, item).isPresent();
        // Deleting the stale row frees its (post,user,kind) key, so record() can insert a new row.
        if (!ok) saves.delete(s.get());
        return ok ? s : Optional.empty();
    }

    /**
     * Copies the page through PageController.duplicatePage into the given folder. Access
     * to the source page is granted only for the synchronous call.
     */
    private UUID copyPage(UUID roomId, UUID pageId, UUID folderId, UserPrincipal me) {
        // Temporary access exists only for the copy and is revoked right after it.
        boolean temporary = pageAccess.grantOne(roomId, pageId, me.getId());
        ResponseEntity<Object> r;
        try {
            r = pageController.duplicatePage(pageId, false, folderId.toString(),
                    ParentType.FOLDER.name(), me, null);
        } finally {
            // Access is revoked only when grantOne reported a new grant, so access the user
            // already had stays in place.
            if (temporary) pageAccess.revokeOne(pageId, me.getId());
        }
        // A non-2xx status, a body that is not a map, or an id that is missing or not a UUID all
        // count as a failed copy.
        UUID id = r.getStatusCode().is2xxSuccessful() && r.getBody() instanceof Map<?, ?> m
                ? uuid(m.get("id")) : null;
        if (id == null) throw new PageCopyFailed(r);
        return id;
    }

    /** Drive root / «From channels» / {channel name}, created on demand. */
    private UUID channelFolder(UUID myDiskId, String fromChannels, String channelName,
                               UUID userId) throws Exception {
        // Each level is looked up before it is created, so repeat saves from one channel land in
        // the same folder.
        UUID parent = childFolder(myDiskId, fromChannels, userId);
        return childFolder(parent, channelName, userId);
    }

    private UUID childFolder(UUID parentId, String name, UUID userId) throws Exception {
        for (WorkspaceItem item : folderRepository.findByParentIdAndParentTypeAndDeletedFalse(
                parentId, ParentType.FOLDER.getValue())) {
            // The name match is exact and case-sensitive. The first live folder with that name is
            // reused.
            if (item instanceof Folder f && name.equals(f.getName())) return f.getId();
        }
        CreateFolderRequest req = new CreateFolderRequest();
        req.setName(name);
        req.setParentId(parentId.toString());
        req.setParentType(ParentType.FOLDER.getValue());
        req.setIcon("");
        req.setColor("");
        FolderResponse created = folderService.createFolder(req, userId, null);
        return UUID.fromString(created.getFolderId());
    }

    private ChannelPostSave record(UUID postId, UUID userId, String kind, UUID itemId, UUID folderId,
                                   UserPrincipal me) {
        ChannelPostSave s = new ChannelPostSave();
        s.setMessageId(postId);
        s.setUserId(userId);
        s.setKind(kind);
        s.setItemId(itemId);
        s.setFolderId(folderId);
        s.setCreatedAt(new Date());
        try {
            return saves.saveAndFlush(s);   // flush inside the attempt, or the exception escapes the catch at commit
        } catch (DataIntegrityViolationException race) {
            // A competing save won the (post,user,kind) race — drop this freshly made
            // copy (best-effort) and return the winner's row.
            dropCopy(kind, itemId, me);
            // If the conflicting row cannot be found, the original constraint exception is
            // rethrown.
            return saves.findById(new ChannelPostSave.Key(postId, userId, kind)).orElseThrow(() -> race);
        }
    }

    private void dropCopy(String kind, UUID itemId, UserPrincipal me) {
        try {
            if ("page".equals(kind)) {
                pageController.deletePage(itemId, me, null);
            } else {
                attachments.deleteAttachment(itemId, me.getId(), null);
            }
        } catch (Exception e) {
            // A failed delete of the duplicate is only logged; the winner's row is still returned.
            logging.logException(e);
        }
    }

    private static Map<String, Object> item(ChannelPostSave s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", s.getKind());
        m.put("id", s.getItemId().toString());
        m.put("folderId", s.getFolderId().toString());
        return m;
    }

    private String channelName(ChannelRoom ch) {
        // The handle is used when the room is missing or its name is blank.
        String name = liveKit.findRoomById(ch.getRoomId()).map(LiveKitRoom::getName)
                .filter(n -> !n.isBlank()).orElse(ch.getHandle());
        // Slashes become '·' and outer spaces are dropped, so "News/Daily " gives "News·Daily".
        return name.replace('/', '·').trim();
    }

    /** Name of the folder holding saved posts, in the user's language (Russian or English). */
    static String fromChannels(String lang) {
        // Locale.ROOT keeps lowercasing independent of the server locale. "ru", "RU" and "ru-RU"
        // give the Russian name; null or any other tag gives English.
        return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("ru")
                ? "Из каналов" : "From channels";
    }

    /**
     * Returns null for an absent or malformed id instead of throwing.
     */
    private static UUID uuid(Object v) {
        if (v == null) return null;
        try {
            return UUID.fromString(String.valueOf(v));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Carrier for a non-2xx status out of the page copy, so save() returns it instead of a generic 500. */
    static final class PageCopyFailed extends RuntimeException {
        final ResponseEntity<Object> response;

        PageCopyFailed(ResponseEntity<Object> response) {
            super("page copy failed");
            this.response = response;
        }
    }

    private static ResponseEntity<Object> err(HttpStatus s, String message, String code) {
        return ChannelPostingGuard.error(s, message, code);
    }
}
