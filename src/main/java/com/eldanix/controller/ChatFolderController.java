/*
 * Serves the REST endpoints that let a signed-in user create, edit, reorder and delete chat
 * folders and put single rooms in or out of them. Every folder lookup is filtered by the caller's
 * user id before anything else happens. Folder rows and their room membership rows live in two
 * repositories joined by folder id, and membership is written only after the folder is saved,
 * because each row references folder.getId(). Folder positions are kept dense from 0 upward by
 * create, delete and reorder. Type rules are stored as sorted comma-separated strings and unpacked
 * into lists when responses are built as ordered maps.
 */
package com.eldanix.controller;

import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.ChatFolder;
import com.eldanix.model.ChatFolderRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.ChatFolderRepository;
import com.eldanix.repository.ChatFolderRoomRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Per-user chat folders over the chat list: groups of rooms plus
 * auto-populate rules. Every operation is scoped to the caller; a foreign
 * folder id answers {@code 404}.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "Chat folders", description = "Per-user folders over the chat list")
public class ChatFolderController {

    /**
     * Enforced only in createFolder, by comparing the stored folder count before insert.
     */
    static final int MAX_FOLDERS = 20;
    /**
     * addRoom checks the stored row count, while replaceMembership checks the combined request
     * list sizes before duplicates or inaccessible rooms are removed.
     */
    static final int MAX_ROOMS_PER_FOLDER = 200;
    /**
     * Checked after trimming and measured with String.length, so the unit is UTF-16 chars.
     */
    static final int MAX_TITLE_LENGTH = 48;
    /**
     * Longer emoji input is truncated to this many chars rather than rejected.
     */
    static final int MAX_EMOJI_LENGTH = 16;

    /**
     * Tokens are upper-cased before they are matched against these sets, so "dm" is accepted as
     * "DM".
     */
    private static final Set<String> INCLUDE_TYPES = Set.of("DM", "GROUP", "NETWORK");
    private static final Set<String> EXCLUDE_TYPES = Set.of("MUTED", "READ");

    /**
     * This one instance is returned by every endpoint whose folder lookup by id and user misses.
     */
    private static final ResponseEntity<Object> FOLDER_NOT_FOUND = ResponseEntity
            .status(HttpStatus.NOT_FOUND)
            .body(new ApiErrorResponse(false, "Chat folder not found", "CHAT_FOLDER_NOT_FOUND"));

    private final ChatFolderRepository folderRepository;
    private final ChatFolderRoomRepository folderRoomRepository;
    private final LiveKitService liveKitService;
    private final ConnectMetrics connectMetrics;

    public ChatFolderController(ChatFolderRepository folderRepository,
                                ChatFolderRoomRepository folderRoomRepository,
                                LiveKitService liveKitService,
                                ConnectMetrics connectMetrics) {
        this.folderRepository = folderRepository;
        this.folderRoomRepository = folderRoomRepository;
        this.liveKitService = liveKitService;
        this.connectMetrics = connectMetrics;
    }

    @GetMapping("/chat-folders")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List my chat folders with their membership, in tab order")
    public ResponseEntity<Object> listFolders(@CurrentUser UserPrincipal currentUser) {
        // Rows come back in position order, and toDtoList attaches all their rooms with a single
        // query.
        var folders = folderRepository.findByUserIdOrderByPositionAsc(currentUser.getId());
        return ResponseEntity.ok(toDtoList(folders));
    }

    @PostMapping("/chat-folders")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create a chat folder")
    public ResponseEntity<Object> createFolder(@RequestBody Map<String, Object> body,
                                               @CurrentUser UserPrincipal currentUser) {
        // readTitle returns null for a missing, non-string, blank or over-long value, so a single
        // message covers all of these cases.
        String title = readTitle(body.get("title"));
        if (title == null) {
            return badRequest("title is required and must be at most " + MAX_TITLE_LENGTH + " characters");
        }
        // The count serves both as the limit check and as the new position: with dense positions
        // 0,1,2 the new folder gets position 3, at the end of the tab row.
        long count = folderRepository.countByUserId(currentUser.getId());
        if (count >= MAX_FOLDERS) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "At most " + MAX_FOLDERS + " folders", "CHAT_FOLDER_LIMIT"));
        }

        Date now = new Date();
        // Type fields become null when absent, when they are not a list, or when no token matches,
        // which means no rule.
        ChatFolder folder = ChatFolder.builder()
                .userId(currentUser.getId())
                .title(title)
                .emoji(readEmoji(body.get("emoji")))
                .position((int) count)
                .includeTypes(packTypes(body.get("includeTypes"), INCLUDE_TYPES))
                .excludeTypes(packTypes(body.get("excludeTypes"), EXCLUDE_TYPES))
                .createdAt(now)
                .updatedAt(now)
                .build();
        // Saved before membership, because replaceMembership builds rows from folder.getId().
        folderRepository.save(folder);

        // Strict mode makes any inaccessible room id fail the whole create with 404 instead of
        // being skipped.
        ResponseEntity<Object> membershipError =
                replaceMembership(folder, body, currentUser.getId(), true);
        if (membershipError != null) {
            // Rolls back the just-saved folder so a failed create leaves no folder behind; since
            // it sat at the last position, the other folders' positions stay dense.
            folderRoomRepository.deleteByFolderId(folder.getId());
            folderRepository.delete(folder);
            return membershipError;
        }

        connectMetrics.chatFolderCreatedCounter.increment();
        // Membership is read back from the repository, so the response shows the stored rows and
        // their positions.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(toDto(folder, membershipOf(folder)));
    }

    @PatchMapping("/chat-folders/{folderId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Rename a folder, change its rules, or replace its membership")
    public ResponseEntity<Object> updateFolder(@PathVariable UUID folderId,
                                               @RequestBody Map<String, Object> body,
                                               @CurrentUser UserPrincipal currentUser) {
        Optional<ChatFolder> found = folderRepository.findByIdAndUserId(folderId, currentUser.getId());
        if (found.isEmpty()) {
            return FOLDER_NOT_FOUND;
        }
        ChatFolder folder = found.get();

        // containsKey separates an absent field, which leaves the value unchanged, from a present
        // one; a present title that is null or invalid gives 400 rather than being ignored.
        if (body.containsKey("title")) {
            String title = readTitle(body.get("title"));
            if (title == null) {
                return badRequest("title must be 1.." + MAX_TITLE_LENGTH + " characters");
            }
            folder.setTitle(title);
        }
        if (body.containsKey("emoji")) {
            // A present but null or blank emoji clears it.
            folder.setEmoji(readEmoji(body.get("emoji")));
        }
        if (body.containsKey("includeTypes")) {
            // A present value with no valid token clears the rule; for example ["dm","x"] stores
            // "DM".
            folder.setIncludeTypes(packTypes(body.get("includeTypes"), INCLUDE_TYPES));
        }
        if (body.containsKey("excludeTypes")) {
            folder.setExcludeTypes(packTypes(body.get("excludeTypes"), EXCLUDE_TYPES));
        }

        // Non-strict, so inaccessible rooms are dropped silently; on a malformed list or limit
        // error this method returns before the save below, so the field changes above are not
        // saved here.
        ResponseEntity<Object> membershipError =
                replaceMembership(folder, body, currentUser.getId(), false);
        if (membershipError != null) {
            return membershipError;
        }

        // Updated on every successful PATCH, even when the body changed nothing.
        folder.setUpdatedAt(new Date());
        folderRepository.save(folder);
        return ResponseEntity.ok(toDto(folder, membershipOf(folder)));
    }

    @DeleteMapping("/chat-folders/{folderId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete a folder (its chats are untouched)")
    public ResponseEntity<Object> deleteFolder(@PathVariable UUID folderId,
                                               @CurrentUser UserPrincipal currentUser) {
        Optional<ChatFolder> found = folderRepository.findByIdAndUserId(folderId, currentUser.getId());
        if (found.isEmpty()) {
            return FOLDER_NOT_FOUND;
        }
        // Membership rows go first, then the folder, and then positions are closed up: deleting
        // the folder at 1 out of 0,1,2 leaves 0,1.
        folderRoomRepository.deleteByFolderId(folderId);
        folderRepository.delete(found.get());
        normalizePositions(currentUser.getId());
        connectMetrics.chatFolderDeletedCounter.increment();
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    @PutMapping("/chat-folders/order")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reorder my folder tabs")
    public ResponseEntity<Object> reorderFolders(@RequestBody Map<String, Object> body,
                                                 @CurrentUser UserPrincipal currentUser) {
        // A missing or null folderIds yields an empty list, which still re-densifies positions;
        // only a non-array value is rejected, and malformed ids are dropped.
        List<UUID> orderedIds = readUuidList(body.get("folderIds"));
        if (orderedIds == null) {
            return badRequest("folderIds must be an array of folder ids");
        }

        List<ChatFolder> mine = folderRepository.findByUserIdOrderByPositionAsc(currentUser.getId());
        // Insertion order follows current positions, so leftover folders keep their relative
        // order.
        Map<UUID, ChatFolder> byId = new LinkedHashMap<>();
        mine.forEach(folder -> byId.put(folder.getId(), folder));

        List<ChatFolder> ordered = new ArrayList<>();
        for (UUID id : orderedIds) {
            // Removing from the map means a duplicated id is placed once, and ids that are not the
            // caller's are never found, so they are ignored.
            ChatFolder folder = byId.remove(id);
            if (folder != null) {
                ordered.add(folder);
            }
        }
        // Folders the request did not name go after the named ones; with A0, B1, C2 and request
        // [C], the result is C0, A1, B2.
        ordered.addAll(byId.values());

        Date now = new Date();
        for (int index = 0; index < ordered.size(); index++) {
            ChatFolder folder = ordered.get(index);
            // Only folders whose position moves get a new updatedAt, though saveAll writes every
            // folder in the list.
            if (folder.getPosition() != index) {
                folder.setPosition(index);
                folder.setUpdatedAt(now);
            }
        }
        folderRepository.saveAll(ordered);
        return ResponseEntity.ok(toDtoList(ordered));
    }

    @PostMapping("/chat-folders/{folderId}/rooms/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Put one chat into a folder (or pin an explicit exclusion), idempotent")
    public ResponseEntity<Object> addRoom(@PathVariable UUID folderId,
                                          @PathVariable UUID roomId,
                                          @RequestBody(required = false) Map<String, Object> body,
                                          @CurrentUser UserPrincipal currentUser) {
        // Folder ownership is checked before room access, so a foreign folder answers the folder
        // error whatever the room is.
        Optional<ChatFolder> folder = folderRepository.findByIdAndUserId(folderId, currentUser.getId());
        if (folder.isEmpty()) {
            return FOLDER_NOT_FOUND;
        }
        if (!liveKitService.canAccessRoom(currentUser.getId(), roomId)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
        }

        // The body is optional; any mode other than "exclude" (case-insensitive, trimmed),
        // including none at all, means INCLUDE.
        ChatFolderRoom.Mode mode = readMode(body == null ? null : body.get("mode"));
        Optional<ChatFolderRoom> existing =
                folderRoomRepository.findByFolderIdAndRoomId(folderId, roomId);
        // Repeating the call is idempotent: an existing row keeps its position, only its mode may
        // change, the answer is 200 rather than 201, and the room cap is not checked because the
        // count does not grow.
        if (existing.isPresent()) {
            ChatFolderRoom row = existing.get();
            if (row.getMode() != mode) {
                row.setMode(mode);
                folderRoomRepository.save(row);
            }
            return ResponseEntity.ok(toRoomDto(row));
        }

        // The cap applies only when a new row would be added.
        if (folderRoomRepository.countByFolderId(folderId) >= MAX_ROOMS_PER_FOLDER) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "At most " + MAX_ROOMS_PER_FOLDER + " chats per folder",
                            "CHAT_FOLDER_ROOM_LIMIT"));
        }
        List<ChatFolderRoom> current = folderRoomRepository.findByFolderIdOrderByPositionAsc(folderId);
        // The next position is taken from the last row's position rather than the row count, so
        // gaps left by removeRoom stay and the new row still sorts last; positions 0,1,4 give 5.
        int nextPosition = current.isEmpty() ? 0 : current.get(current.size() - 1).getPosition() + 1;
        ChatFolderRoom row = ChatFolderRoom.builder()
                .folderId(folderId)
                .roomId(roomId)
                .mode(mode)
                .position(nextPosition)
                .createdAt(new Date())
                .build();
        folderRoomRepository.save(row);
        connectMetrics.chatFolderRoomAddedCounter.increment();
        return ResponseEntity.status(HttpStatus.CREATED).body(toRoomDto(row));
    }

    @DeleteMapping("/chat-folders/{folderId}/rooms/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Take one chat out of a folder, idempotent")
    public ResponseEntity<Object> removeRoom(@PathVariable UUID folderId,
                                             @PathVariable UUID roomId,
                                             @CurrentUser UserPrincipal currentUser) {
        Optional<ChatFolder> folder = folderRepository.findByIdAndUserId(folderId, currentUser.getId());
        if (folder.isEmpty()) {
            return FOLDER_NOT_FOUND;
        }
        // The lookup first decides both the counter and the success flag; removing a room that is
        // not in the folder still answers 200 with success false.
        boolean removed = folderRoomRepository.findByFolderIdAndRoomId(folderId, roomId).isPresent();
        if (removed) {
            folderRoomRepository.deleteByFolderIdAndRoomId(folderId, roomId);
            connectMetrics.chatFolderRoomRemovedCounter.increment();
        }
        return ResponseEntity.ok(Map.of("success", removed));
    }

    /**
     * Replaces the folder's membership wholesale when the body carries
     * {@code roomIds} and/or {@code excludedRoomIds}. Returns an error
     * response, or {@code null} when membership was updated (or left alone).
     * Rooms the caller cannot access answer {@code 404} in strict mode and
     * are skipped otherwise.
     */
    private ResponseEntity<Object> replaceMembership(ChatFolder folder,
                                                     Map<String, Object> body,
                                                     UUID userId,
                                                     boolean strictAccess) {
        // With neither key present, existing membership is left untouched.
        boolean hasIncluded = body.containsKey("roomIds");
        boolean hasExcluded = body.containsKey("excludedRoomIds");
        if (!hasIncluded && !hasExcluded) {
            return null;
        }
        // When only one key is present, the other list is empty, so that mode's rows are removed
        // as well; a key present with null also yields an empty list and clears that mode.
        List<UUID> included = hasIncluded ? readUuidList(body.get("roomIds")) : List.of();
        List<UUID> excluded = hasExcluded ? readUuidList(body.get("excludedRoomIds")) : List.of();
        // null here comes only from readUuidList receiving a value that is not a list.
        if (included == null || excluded == null) {
            return badRequest("roomIds and excludedRoomIds must be arrays of room ids");
        }
        // Counted before duplicates and inaccessible rooms are removed, so 150 included plus 60
        // excluded ids are rejected even if some repeat.
        if (included.size() + excluded.size() > MAX_ROOMS_PER_FOLDER) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "At most " + MAX_ROOMS_PER_FOLDER + " chats per folder",
                            "CHAT_FOLDER_ROOM_LIMIT"));
        }

        List<ChatFolderRoom> rows = new ArrayList<>();
        // One set serves both modes, so an id listed under both is kept only under whichever Mode
        // constant is declared first.
        Set<UUID> seen = new LinkedHashSet<>();
        Date now = new Date();
        for (ChatFolderRoom.Mode mode : ChatFolderRoom.Mode.values()) {
            // Every mode other than INCLUDE reads from the excluded list.
            List<UUID> source = mode == ChatFolderRoom.Mode.INCLUDE ? included : excluded;
            for (UUID roomId : source) {
                if (!seen.add(roomId)) {
                    continue;
                }
                // In strict mode the method returns before the delete below, so the stored
                // membership stays as it was.
                if (!liveKitService.canAccessRoom(userId, roomId)) {
                    if (strictAccess) {
                        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                                .body(new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));
                    }
                    continue;
                }
                // rows.size() gives one dense sequence across both modes: two included and one
                // excluded room get positions 0, 1 and 2.
                rows.add(ChatFolderRoom.builder()
                        .folderId(folder.getId())
                        .roomId(roomId)
                        .mode(mode)
                        .position(rows.size())
                        .createdAt(now)
                        .build());
            }
        }
        // All old rows are dropped, including rooms absent from the new lists, and then the new
        // set is written.
        folderRoomRepository.deleteByFolderId(folder.getId());
        folderRoomRepository.saveAll(rows);
        return null;
    }

    /** Keeps positions dense after one folder leaves the tab row. */
    private void normalizePositions(UUID userId) {
        List<ChatFolder> folders = folderRepository.findByUserIdOrderByPositionAsc(userId);
        Date now = new Date();
        boolean dirty = false;
        for (int index = 0; index < folders.size(); index++) {
            ChatFolder folder = folders.get(index);
            // Positions 0, 2 and 3 become 0, 1 and 2, and each moved folder gets the same
            // timestamp.
            if (folder.getPosition() != index) {
                folder.setPosition(index);
                folder.setUpdatedAt(now);
                dirty = true;
            }
        }
        // When positions are already dense, no write happens.
        if (dirty) {
            folderRepository.saveAll(folders);
        }
    }

    private List<ChatFolderRoom> membershipOf(ChatFolder folder) {
        return folderRoomRepository.findByFolderIdOrderByPositionAsc(folder.getId());
    }

    private List<Map<String, Object>> toDtoList(List<ChatFolder> folders) {
        // Returning early avoids a repository query with an empty id set.
        if (folders.isEmpty()) {
            return List.of();
        }
        // Each folder is seeded with an empty list so folders without rows still map to a list,
        // and every row fetched for these ids finds its bucket; one query serves all the folders.
        Map<UUID, List<ChatFolderRoom>> rooms = new LinkedHashMap<>();
        folders.forEach(folder -> rooms.put(folder.getId(), new ArrayList<>()));
        folderRoomRepository.findByFolderIdInOrderByPositionAsc(rooms.keySet())
                .forEach(row -> rooms.get(row.getFolderId()).add(row));
        // Sorted by position, whatever order the input list has.
        return folders.stream()
                .sorted(Comparator.comparingInt(ChatFolder::getPosition))
                .map(folder -> toDto(folder, rooms.get(folder.getId())))
                .toList();
    }

    private Map<String, Object> toDto(ChatFolder folder, List<ChatFolderRoom> folderRooms) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", folder.getId().toString());
        dto.put("title", folder.getTitle());
        dto.put("emoji", folder.getEmoji());
        dto.put("position", folder.getPosition());
        dto.put("includeTypes", unpackTypes(folder.getIncludeTypes()));
        dto.put("excludeTypes", unpackTypes(folder.getExcludeTypes()));
        // A null membership list is shown as an empty array.
        dto.put("rooms", folderRooms == null ? List.of() : folderRooms.stream().map(this::toRoomDto).toList());
        // Sent as epoch milliseconds, or null when it is unset.
        dto.put("updatedAt", folder.getUpdatedAt() == null ? null : folder.getUpdatedAt().getTime());
        return dto;
    }

    private Map<String, Object> toRoomDto(ChatFolderRoom row) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("roomId", row.getRoomId().toString());
        // Sent as the enum constant's name.
        dto.put("mode", row.getMode().name());
        dto.put("position", row.getPosition());
        return dto;
    }

    /**
     * Every validation failure shares this error code and differs only in its message.
     */
    private static ResponseEntity<Object> badRequest(String message) {
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, message, "ERR_BAD_REQUEST"));
    }

    private static String readTitle(Object value) {
        if (value instanceof String raw) {
            String trimmed = raw.trim();
            // "  Work  " becomes "Work", while a 49-char title or a whitespace-only one gives
            // null.
            return !trimmed.isEmpty() && trimmed.length() <= MAX_TITLE_LENGTH ? trimmed : null;
        }
        return null;
    }

    private static String readEmoji(Object value) {
        if (value instanceof String raw) {
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                return null;
            }
            // Truncating with substring counts UTF-16 chars, in the same way as the length check.
            return trimmed.length() > MAX_EMOJI_LENGTH ? trimmed.substring(0, MAX_EMOJI_LENGTH) : trimmed;
        }
        return null;
    }

    private static ChatFolderRoom.Mode readMode(Object value) {
        if (value instanceof String raw && "EXCLUDE".equalsIgnoreCase(raw.trim())) {
            return ChatFolderRoom.Mode.EXCLUDE;
        }
        return ChatFolderRoom.Mode.INCLUDE;
    }

    /** Packs a type list to the canonical CSV; unknown tokens are dropped. */
    private static String packTypes(Object value, Set<String> vocabulary) {
        // A value that is not a list gives null, meaning no rule, and so does a list whose tokens
        // all fail to match.
        if (!(value instanceof List<?> list)) {
            return null;
        }
        // The TreeSet sorts and removes duplicates, and non-string elements are skipped, so
        // ["group","dm","DM"] packs to "DM,GROUP".
        Set<String> clean = new TreeSet<>();
        for (Object element : list) {
            if (element instanceof String raw) {
                String token = raw.trim().toUpperCase(Locale.ROOT);
                if (vocabulary.contains(token)) {
                    clean.add(token);
                }
            }
        }
        return clean.isEmpty() ? null : String.join(",", clean);
    }

    private static List<String> unpackTypes(String packed) {
        // Null or blank gives an empty list, which is the inverse of packTypes returning null.
        if (packed == null || packed.isBlank()) {
            return List.of();
        }
        return Arrays.stream(packed.split(","))
                .map(String::trim)
                .filter(token -> !token.isEmpty())
                .toList();
    }

    private static List<UUID> readUuidList(Object value) {
        // A null or absent value counts as an empty list, so callers treat it as clearing rather
        // than as an error; only a non-list value gives null.
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            return null;
        }
        List<UUID> out = new ArrayList<>();
        for (Object element : list) {
            // Elements that are not strings are skipped silently, just as unparsable ids are.
            if (element instanceof String raw) {
                try {
                    out.add(UUID.fromString(raw.trim()));
                } catch (IllegalArgumentException ignored) {
                    // Drop an invalid id; it can never match a room anyway.
                }
            }
        }
        return out;
    }
}
