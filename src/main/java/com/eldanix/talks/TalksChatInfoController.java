/*
 * Serves the chat-info HTTP endpoints: setting a group description, paging through a chat's
 * members with word-start search, a person card with that person's mutual groups, and rotating or
 * inspecting a group invite link. Room endpoints load the room through LiveKitService. They answer
 * 404 for a missing, deleted or wrong-type room and 403 when the caller lacks access or moderation
 * rights, then read or write through the room, member and user repositories. Member lists and
 * cards batch-load profiles and add presence from optional beans; an absent bean contributes
 * nothing. Member paging uses an opaque Base64 cursor that holds a plain offset into a freshly
 * sorted list, so the sort order must stay fully deterministic between requests.
 */
package com.eldanix.talks;

import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.controller.LiveKitController;
import com.eldanix.device.ClientKind;
import com.eldanix.device.PresenceDevices;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.GroupMembershipSource;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LastSeenService;
import com.eldanix.service.LiveKitService;
import com.eldanix.socket.OnlineUserService;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Информация о чате и его участниках: описание группы, список участников с поиском по началу слова,
 * карточка человека «как видно мне», общие группы с собеседником и управление ссылкой-приглашением.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: chat info")
public class TalksChatInfoController {

    /** Максимальная длина описания (в кодовых точках). */
    static final int MAX_DESCRIPTION = 255;

    /** Предельный размер страницы участников. */
    static final int MAX_PAGE = 100;

    /**
     * The slug alphabet has 26 upper-case letters, 26 lower-case letters and 10 digits, so each of
     * the 16 drawn characters has 62 equally likely values.
     */
    private static final String SLUG_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * A single SecureRandom is shared by all requests and draws every slug character.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The main controller is used only by about, to build its response after the description is
     * saved.
     */
    private final LiveKitController liveKitController;
    private final LiveKitService liveKitService;
    private final LiveKitRoomRepository rooms;
    private final GroupMemberRepository members;
    private final UserRepository users;

    /**
     * These four beans are injected with required=false and may stay null, and every use checks
     * for that. Without them, users show as offline, last-seen is null, event-bus devices are
     * empty and invite URLs have an empty base.
     */
    @Autowired(required = false) private OnlineUserService onlineUserService;
    @Autowired(required = false) private LastSeenService lastSeenService;
    @Autowired(required = false) private LiveKitEventBus eventBus;
    @Autowired(required = false) private FrontendEnvConfigService frontendEnvConfigService;

    /**
     * Mandatory collaborators come through the constructor; only the four optional beans above use
     * field injection.
     */
    public TalksChatInfoController(
            LiveKitController liveKitController,
            LiveKitService liveKitService,
            LiveKitRoomRepository rooms,
            GroupMemberRepository members,
            UserRepository users) {
        this.liveKitController = liveKitController;
        this.liveKitService = liveKitService;
        this.rooms = rooms;
        this.members = members;
        this.users = users;
    }

    // ---------------------------------------------------------------- description

    /**
     * PATCH /v1/livekit/chats/{roomId}/about — задать/очистить описание группы (админ/владелец).
     * Тело: { "description": "…" } (или пусто/null — очистить). Поле пишется здесь, затем ответ
     * отдаёт главный контроллер через {@code updateGroup} с пустым телом.
     */
    @PatchMapping("/{roomId}/about")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Group description (≤255), owner or admin")
    public ResponseEntity<Object> about(
            @PathVariable UUID roomId,
            @RequestBody(required = false) Map<String, Object> body,
            @CurrentUser UserPrincipal me) {
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // Только неудалённая группа.
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.GROUP) {
            return notFound("Room not found", "ROOM_NOT_FOUND");
        }
        // Правит тот, кто может модерировать комнату.
        if (!liveKitService.canModerateRoom(me.getId(), room)) {
            return forbidden();
        }
        // A missing body, a missing key and an explicit null all clear the description. Any
        // non-string value, such as a number or an object, is rejected with 400 before anything
        // changes.
        Object raw = body != null ? body.get("description") : null;
        if (raw != null && !(raw instanceof String)) {
            return bad("description must be a string", "ERR_BAD_REQUEST");
        }
        // strip trims Unicode whitespace at both ends, so "  hi  " is stored as "hi", and an
        // all-space value becomes null just below.
        String description = raw == null ? null : ((String) raw).strip();
        if (description != null && description.isEmpty()) {
            description = null; // пусто/пробелы → очистить
        }
        // Length is counted in code points, not UTF-16 chars: 255 emoji outside the BMP take 510
        // chars and still pass, while 256 of them fail.
        if (description != null && description.codePointCount(0, description.length()) > MAX_DESCRIPTION) {
            return bad("Description is too long (max " + MAX_DESCRIPTION + ")", "DESCRIPTION_TOO_LONG");
        }
        // updatedAt is bumped together with the description and saved before delegating, so the
        // group that updateGroup returns already carries the new text.
        room.setDescription(description);
        room.setUpdatedAt(new Date());
        rooms.save(room);

        // Пустое обновление: описание уже сохранено, главный контроллер отдаёт актуальную группу.
        return liveKitController.updateGroup(roomId, new LinkedHashMap<>(), me);
    }

    // ----------------------------------------------------------------- members

    /**
     * GET /v1/livekit/chats/{roomId}/members — список участников по страницам. Порядок: владелец →
     * админы → остальные; внутри — по имени. Поиск {@code q} — по началу слова в имени,
     * {@code username} или email.
     */
    @GetMapping("/{roomId}/members")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Chat members page by page: owner, admins, then by name; search by word start")
    public ResponseEntity<Object> listMembers(
            @PathVariable UUID roomId,
            @RequestParam(name = "q", required = false) String q,
            @RequestParam(name = "cursor", required = false) String cursor,
            @RequestParam(name = "limit", required = false, defaultValue = "50") int limit,
            @CurrentUser UserPrincipal me) {
        UUID meId = me.getId();
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) {
            return notFound("Room not found", "ROOM_NOT_FOUND");
        }
        // Access is checked before the channel-reader rule, so a non-member gets the generic 403
        // and a reader gets ERR_CHANNEL_READ_ONLY.
        if (!liveKitService.canAccessRoom(meId, room)) {
            return forbidden();
        }
        // Читатель канала список участников не получает.
        if (room.getType() == LiveKitRoomType.GROUP && liveKitService.isChannelReader(roomId, meId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
                    new ApiErrorResponse(false, "Only the channel author can do this", "ERR_CHANNEL_READ_ONLY"));
        }

        // Участники группы или обе стороны личного чата.
        List<Member> all = new ArrayList<>();
        // Only GROUP rooms have member rows with role, join time and inviter. DM and SELF rooms
        // take both sides from the room itself, with no role and the room creation time as join
        // time. Any other room type gets 400.
        if (room.getType() == LiveKitRoomType.GROUP) {
            for (GroupMember gm : members.findByRoomId(roomId)) {
                all.add(new Member(gm.getUserId(), gm.getRole(), gm.getJoinedAt(), gm.getAddedBy()));
            }
        } else if (room.getType() == LiveKitRoomType.DM || room.getType() == LiveKitRoomType.SELF) {
            if (room.getDmUserA() != null) {
                all.add(new Member(room.getDmUserA(), null, room.getCreatedAt(), null));
            }
            // In a SELF chat both sides can be the same user, and this equality check keeps that
            // user from being listed twice.
            if (room.getDmUserB() != null && !Objects.equals(room.getDmUserA(), room.getDmUserB())) {
                all.add(new Member(room.getDmUserB(), null, room.getCreatedAt(), null));
            }
        } else {
            return bad("Members are listed for groups and personal chats", "ERR_BAD_REQUEST");
        }

        // Профили разом.
        Map<UUID, User> byId = new HashMap<>();
        // All profiles come from one batch query. Users that are not found are simply absent from
        // byId and are later rendered with a null name and avatar.
        users.findAllById(all.stream().map(Member::userId).filter(Objects::nonNull).toList())
                .forEach(u -> byId.put(u.getId(), u));

        // With no query, match is null and every member passes. With a query, a member without a
        // loaded profile is dropped; any other member needs a word-start hit in name, email or
        // username.
        Pattern match = wordStart(q);
        List<Member> filtered = new ArrayList<>();
        for (Member m : all) {
            User u = byId.get(m.userId());
            if (match != null) {
                if (u == null || (!matches(match, u.getName())
                        && !matches(match, u.getEmail())
                        && !matches(match, u.getUsername()))) {
                    continue;
                }
            }
            filtered.add(m);
        }
        // владелец → админы → остальные; стабильно по имени.
        filtered.sort(Comparator
                .comparingInt((Member m) -> roleRank(m.role()))
                .thenComparing(m -> nameOf(byId.get(m.userId())), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(m -> m.userId().toString()));

        // The sort above ends on the user id string, which makes the order total so offset cursors
        // neither repeat nor skip members between requests. limit is clamped to 1..100, so 0 or a
        // negative value gives 1 and 500 gives 100.
        int size = Math.max(1, Math.min(MAX_PAGE, limit));
        int from = decodeOffset(cursor);
        // The cursor offset may lie past the list. The long addition keeps a huge offset from
        // overflowing int, and subList caps the start so such an offset gives an empty page.
        // Example: 120 members, offset 100, limit 50 → to = 120, 20 items, hasMore false.
        int to = (int) Math.min(filtered.size(), (long) from + size);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Member m : filtered.subList(Math.min(from, filtered.size()), to)) {
            User u = byId.get(m.userId());
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("userId", m.userId().toString());
            d.put("name", u != null ? u.getName() : null);
            d.put("avatar", avatarOf(u));
            d.put("role", m.role() != null ? m.role().name() : null);
            d.put("joinedAt", m.joinedAt());
            // Кто добавил участника (null — пришёл сам).
            d.put("addedBy", m.addedBy() != null ? m.addedBy().toString() : null);
            // online is false whenever the online service bean is absent.
            d.put("online", onlineUserService != null && onlineUserService.isUserOnline(m.userId()));
            // Основное активное устройство участника.
            d.put("device", ClientKind.apiValueOf(
                    PresenceDevices.primary(devicesOf(m.userId(), u))));
            items.add(d);
        }
        // total counts all filtered members, not the page. Example: 120 members, no cursor, limit
        // 50 → to = 50, hasMore true, and nextCursor encodes offset 50 for the next call.
        boolean hasMore = to < filtered.size();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        out.put("total", filtered.size());
        out.put("hasMore", hasMore);
        out.put("nextCursor", hasMore ? encodeOffset(to) : null);
        return ResponseEntity.ok(out);
    }

    // ---------------------------------------------- mutual groups (person card)

    /**
     * GET /v1/livekit/chats/users/{userId}/mutual-groups — группы, где есть и я, и он. Показываем
     * только те, где я сам состою.
     */
    @GetMapping("/users/{userId}/mutual-groups")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Groups I share with this person (only groups I am in)")
    public ResponseEntity<Object> mutualGroups(
            @PathVariable UUID userId,
            @CurrentUser UserPrincipal me) {
        // mutual returns an empty list for my own id, so my own card lists no mutual groups.
        List<LiveKitRoom> shared = mutual(me.getId(), userId);
        List<Map<String, Object>> items = new ArrayList<>();
        for (LiveKitRoom r : shared) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("roomId", r.getId().toString());
            d.put("name", r.getName());
            d.put("icon", r.getIcon());
            // The thumbnail is preferred; the full avatar URL is used only when no thumbnail is
            // set.
            d.put("avatarUrl", r.getAvatarThumbUrl() != null ? r.getAvatarThumbUrl() : r.getAvatarUrl());
            // Each listed group costs one extra count query.
            d.put("memberCount", members.countByRoomId(r.getId()));
            items.add(d);
        }
        return ResponseEntity.ok(Map.of("items", items, "total", items.size()));
    }

    /** Карточка человека — то, как его видно мне. */
    @GetMapping("/users/{userId}/card")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Person card: name, username, avatar, last seen (as visible to me)")
    public ResponseEntity<Object> card(@PathVariable UUID userId, @CurrentUser UserPrincipal me) {
        UUID meId = me.getId();
        User u = users.findById(userId).orElse(null);
        // Deleted or access-disabled accounts look exactly like missing ones.
        if (u == null || u.isDeletedOrAccessDisabled()) {
            return notFound("User not found", "USER_NOT_FOUND");
        }
        // Карточку видят только свои: сам, собеседник в личке или участник общей группы.
        if (!meId.equals(userId) && !sharesAChat(meId, userId)) {
            return notFound("User not found", "USER_NOT_FOUND");
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("userId", userId.toString());
        d.put("name", u.getName());
        d.put("username", u.getUsername());
        d.put("avatar", avatarOf(u));
        d.put("online", onlineUserService != null && onlineUserService.isUserOnline(userId));
        Object lastSeen = null;
        if (lastSeenService != null) {
            // A RuntimeException from the last-seen service only leaves lastSeenAt null; the rest
            // of the card is still returned.
            try {
                lastSeen = lastSeenService.visibleLastSeen(meId, u);
            } catch (RuntimeException ignored) {
                // last-seen необязателен — карточку не ломаем.
                lastSeen = null;
            }
        }
        // The value is sent as its toString form, or null when hidden, failed or the service is
        // absent.
        d.put("lastSeenAt", lastSeen != null ? lastSeen.toString() : null);
        // Активные устройства пользователя.
        PresenceDevices.putInto(d, devicesOf(userId, u));
        return ResponseEntity.ok(d);
    }

    /** Активные устройства {@code userId} — либо пусто, если пользователь скрывает устройство.
     * Объединение двух источников: event bus и {@code OnlineUserService}. */
    private List<PresenceDevices.Entry> devicesOf(UUID userId, User u) {
        // A missing profile or a user who hides their device yields no devices at all, before
        // either presence source is queried.
        if (u == null || LastSeenService.hidesDeviceOf(u)) {
            return List.of();
        }
        // The event bus and the online service are merged, and an absent source contributes an
        // empty list.
        return PresenceDevices.merge(
                eventBus != null ? eventBus.devicesOf(userId) : List.of(),
                onlineUserService != null ? onlineUserService.devicesOf(userId) : List.of());
    }

    // --------------------------------------------------- invite link management

    /**
     * POST /v1/livekit/chats/{roomId}/invite-link/rotate — перевыпустить ссылку приглашения
     * (админ/владелец): новая случайная строка, {@code publicLinkEnabled=true}. Возвращает новый
     * слаг и url.
     */
    @PostMapping("/{roomId}/invite-link/rotate")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Revoke the group invite link and issue a new one (owner or admin)")
    public ResponseEntity<Object> rotateInviteLink(@PathVariable UUID roomId, @CurrentUser UserPrincipal me) {
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.GROUP) {
            return notFound("Room not found", "ROOM_NOT_FOUND");
        }
        // Ротирует админ/владелец группы.
        if (!liveKitService.canModerateRoom(me.getId(), room)) {
            return forbidden();
        }
        // The new slug replaces the old one, so the previous link stops matching this room.
        // Rotating also always turns the public link on, even if it was off.
        String slug = newUniqueSlug();
        room.setPublicSlug(slug);
        room.setPublicLinkEnabled(true);
        room.setUpdatedAt(new Date());
        rooms.save(room);

        Map<String, Object> d = new LinkedHashMap<>();
        d.put("slug", slug);
        // url отдаём сразу готовым, с базовым адресом фронтенда.
        String base = frontendEnvConfigService != null ? frontendEnvConfigService.getFrontendAppBaseUrl() : "";
        d.put("url", base + "/group-link/" + slug);
        return ResponseEntity.ok(d);
    }

    /** GET /v1/livekit/chats/{roomId}/invite-link/joined — кто присоединился по ссылке: участники без
     * пригласившего ({@code addedBy = null}), не владелец и не из синхронизации рабочего пространства. */
    @GetMapping("/{roomId}/invite-link/joined")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Who joined the group by its invite link")
    public ResponseEntity<Object> joinedByLink(@PathVariable UUID roomId, @CurrentUser UserPrincipal me) {
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.GROUP) {
            return notFound("Room not found", "ROOM_NOT_FOUND");
        }
        // Кто пришёл по ссылке, видит админ/владелец.
        if (!liveKitService.canModerateRoom(me.getId(), room)) {
            return forbidden();
        }
        List<GroupMember> joined = new ArrayList<>();
        // The owner, members with a recorded inviter and workspace-sync members are excluded;
        // whoever remains is treated as having joined by link.
        for (GroupMember gm : members.findByRoomId(roomId)) {
            // Пришёл по ссылке = не владелец, без пригласившего и не добавлен синхронизацией
            // ({@code WORKSPACE_SYNC}).
            if (gm.getAddedBy() == null && gm.getRole() != GroupMemberRole.OWNER
                    && gm.getMembershipSource() != GroupMembershipSource.WORKSPACE_SYNC) {
                joined.add(gm);
            }
        }
        // Newest joins come first, and members with no join time go last.
        joined.sort(Comparator.comparing(GroupMember::getJoinedAt,
                Comparator.nullsLast(Comparator.<java.util.Date>reverseOrder()))); // новые сверху
        Map<UUID, User> byId = new HashMap<>();
        // Profiles for the joined members are loaded in one batch; a missing profile gives a null
        // name and avatar.
        users.findAllById(joined.stream().map(GroupMember::getUserId).toList())
                .forEach(u -> byId.put(u.getId(), u));
        List<Map<String, Object>> items = new ArrayList<>();
        for (GroupMember gm : joined) {
            User u = byId.get(gm.getUserId());
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("userId", gm.getUserId().toString());
            d.put("name", u != null ? u.getName() : null);
            d.put("avatar", avatarOf(u));
            d.put("joinedAt", gm.getJoinedAt());
            items.add(d);
        }
        return ResponseEntity.ok(Map.of("items", items));
    }

    // ================================================================ helpers

    record Member(UUID userId, GroupMemberRole role, java.util.Date joinedAt, UUID addedBy) {
    }

    /** Общие группы между {@code me} и {@code other}: только где я сам состою, не удалённые,
     * кроме тех, где оба лишь читатели канала. Сортировка по имени. */
    List<LiveKitRoom> mutual(UUID me, UUID other) {
        // Null ids, or the same id on both sides, give no mutual groups.
        if (me == null || other == null || me.equals(other)) {
            return List.of();
        }
        // Группы, где состоит собеседник.
        Set<UUID> theirs = new HashSet<>();
        // The other user's room ids go into a set, so each of my groups is checked in constant
        // time.
        for (GroupMember gm : members.findByUserId(other)) {
            theirs.add(gm.getRoomId());
        }
        List<LiveKitRoom> out = new ArrayList<>();
        for (LiveKitRoom r : liveKitService.listGroupsForUser(me)) {
            if (r == null || r.isDeleted() || !theirs.contains(r.getId())) {
                continue;
            }
            // Канал, где оба только читатели, общим не считается.
            if (liveKitService.isChannelReader(r.getId(), me)
                    && liveKitService.isChannelReader(r.getId(), other)) {
                continue;
            }
            out.add(r);
        }
        // Groups with a null name sort as an empty string and therefore come first.
        out.sort(Comparator.comparing(r -> r.getName() == null ? "" : r.getName(), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Я вообще знаю этого человека — мы в личке либо в общей группе. */
    private boolean sharesAChat(UUID me, UUID other) {
        // DMs are checked first. Failing that, the check falls back to mutual, so a channel where
        // both users only read does not make the card visible.
        for (LiveKitRoom r : liveKitService.listDmsForUser(me)) {
            if (r != null && (other.equals(r.getDmUserA()) || other.equals(r.getDmUserB()))) {
                return true;
            }
        }
        return !mutual(me, other).isEmpty();
    }

    /**
     * A null role, as for DM sides, ranks with ordinary members at 2.
     */
    private static int roleRank(GroupMemberRole role) {
        if (role == GroupMemberRole.OWNER) return 0;
        if (role == GroupMemberRole.ADMIN) return 1;
        return 2;
    }

    private static String nameOf(User u) {
        // Missing users and missing names both sort as an empty string, ahead of any real name.
        return u != null && u.getName() != null ? u.getName() : "";
    }

    /** Аватар пользователя; для удалённых или заблокированных — null. */
    private static String avatarOf(User u) {
        // UserAvatarUrl is called only for live accounts; deleted or disabled ones and missing
        // profiles give null.
        return u != null && !u.isDeletedOrAccessDisabled() ? UserAvatarUrl.of(u) : null;
    }

    /** Поиск по началу слова (не середине). null → нет условия. */
    static Pattern wordStart(String q) {
        // A null or blank query means no filter at all.
        if (q == null || q.isBlank()) {
            return null;
        }
        // The negative lookbehind requires that no letter or digit comes before the hit, and quote
        // makes the query literal. Example: "ann" matches "Anna" and "Mary-Ann" but not "Joanna".
        return Pattern.compile(
                "(?<![\\p{L}\\p{N}])" + Pattern.quote(q.strip()),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static boolean matches(Pattern p, String s) {
        // The subject is lowercased with Locale.ROOT, and the pattern is case-insensitive with
        // Unicode case folding; null fields never match.
        return s != null && p.matcher(s.toLowerCase(Locale.ROOT)).find();
    }

    /**
     * The cursor is "o:" plus the decimal offset, encoded as URL-safe Base64 without padding, so
     * offset 50 encodes the text "o:50".
     */
    static String encodeOffset(int offset) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("o:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any cursor that cannot be read restarts at offset 0 instead of failing the request.
     */
    static int decodeOffset(String cursor) {
        if (cursor == null || cursor.isBlank()) {
            return 0;
        }
        try {
            // Bad Base64 throws IllegalArgumentException, and a non-numeric tail throws
            // NumberFormatException, which is its subclass; both are caught below and give 0.
            String raw = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            if (!raw.startsWith("o:")) {
                return 0;
            }
            // Negative offsets are clamped to 0, so "o:-5" starts from the first page.
            return Math.max(0, Integer.parseInt(raw.substring(2)));
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private String newUniqueSlug() {
        // Up to 10 random candidates are tried, and each is checked against existing public slugs
        // before it is returned.
        for (int attempt = 0; attempt < 10; attempt++) {
            StringBuilder b = new StringBuilder(16);
            for (int i = 0; i < 16; i++) {
                b.append(SLUG_ALPHABET.charAt(RANDOM.nextInt(SLUG_ALPHABET.length())));
            }
            String candidate = b.toString();
            if (rooms.findByPublicSlug(candidate).isEmpty()) {
                return candidate;
            }
        }
        // After ten collisions the request fails with IllegalStateException instead of reusing a
        // slug.
        throw new IllegalStateException("failed to generate a unique invite slug");
    }

    /**
     * Every error body goes through these three helpers: ApiErrorResponse with false, a message
     * and a machine-readable code.
     */
    private static ResponseEntity<Object> notFound(String message, String code) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, message, code));
    }

    private static ResponseEntity<Object> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Access denied", "ERR_FORBIDDEN"));
    }

    private static ResponseEntity<Object> bad(String message, String code) {
        return ResponseEntity.badRequest().body(new ApiErrorResponse(false, message, code));
    }
}
