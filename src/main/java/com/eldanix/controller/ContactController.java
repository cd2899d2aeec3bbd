/*
 * Serves the signed-in user's address book over REST, where each relationship is a pair of
 * owner-scoped Contact rows, one per direction, whose status moves between REQUESTED, PENDING,
 * ACCEPTED, BLOCKED and REJECTED. Request, accept, reject, cancel and block handlers also read or
 * rewrite the counterparty's reverse row. Closed requests are soft-deleted, while live rows carry
 * deletedAt at epoch zero. Responses go through toDto for one row, or through toDtoBatch or
 * toSearchDtoBatch for lists; these resolve linked users, email visibility, presence, block flags,
 * own photos and workspace-invite eligibility, and withCallability must run last on them to
 * finalise counterpartyCanCall. Beans injected with required=false may be null, and every use
 * checks for that and skips the feature.
 */
package com.eldanix.controller;

import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Contact;
import com.eldanix.model.ContactStatus;
import com.eldanix.model.Invitation;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.payload.request.BatchContactsRequest;
import com.eldanix.payload.request.CreateContactRequest;
import com.eldanix.payload.request.EmailInviteRequest;
import com.eldanix.payload.request.UpdateContactRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.BatchContactsResponse;
import com.eldanix.payload.response.BlockedUserDto;
import com.eldanix.payload.response.ContactDto;
import com.eldanix.payload.response.ContactSearchResponse;
import com.eldanix.payload.response.EmailInvitePayload;
import com.eldanix.payload.response.EmailInviteResponse;
import com.eldanix.payload.response.GlobalUserDto;
import com.eldanix.payload.response.InviteableWorkspaceDto;
import com.eldanix.payload.response.InviteableWorkspacesResponse;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.InvitationRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.EmailInviteOutcome;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.socket.OnlineUserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.transaction.Transactional;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Personal address book — owner-scoped (Contact.ownerId).
 * Contact links to a Layers user (linkedUserId is required) so contact info,
 * presence and reachability resolve against the canonical users table.
 */
@RestController
@RequestMapping("/v1/me")
@Tag(name = "Contacts", description = "Personal address book — owner-scoped contacts referencing Layers users.")
public class ContactController {

    /**
     * Used only to log the outcome of email invites; no other handler logs.
     */
    private static final Logger log = LoggerFactory.getLogger(ContactController.class);

    /** Basic RFC-ish email validator for the cold email-invite flow. */
    private static final Pattern EMAIL_REGEX = Pattern.compile("^[A-Za-z0-9_.+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    /**
     * Batch requests with more ids than this are refused with 400 rather than truncated.
     */
    private static final int MAX_BATCH_IDS = 100;
    /**
     * Shared clamp for list page size, search limit and recommendation limit: for example,
     * size=500 becomes 100 and size=0 becomes 1.
     */
    private static final int MAX_PAGE_SIZE = 100;
    private static final int DEFAULT_SEARCH_LIMIT = 20;
    /**
     * Global user search runs only for queries of at least this many characters, so a
     * one-character query returns only my own contacts.
     */
    private static final int MIN_GLOBAL_SEARCH_LENGTH = 2;
    /**
     * normalizeDisplayName cuts owner labels to this many chars, stepping back one when the cut
     * would split a surrogate pair.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 120;

    private final ContactRepository contactRepository;
    private final UserRepository userRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    /**
     * Optional mailer for the invitation letter; when no bean exists the field stays null and
     * emailInvite falls back to EmailNotificationService.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    com.eldanix.accountmail.AccountMailer accountMailer;
    /**
     * Optional meeting-participation history; when null, recommendations skip the shared-meetings
     * signal and score only workspaces and mutual contacts.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.repository.LiveKitParticipantEventRepository participantEventRepository;
    private final InvitationRepository invitationRepository;
    private final AccessManager accessManager;
    private final EmailNotificationService emailNotificationService;
    private final FrontendEnvConfigService frontendEnvConfigService;
    private final OnlineUserService onlineUserService;
    /**
     * Receives push calls for new contact requests and for accepted ones; every call site checks
     * it for null first.
     */
    private final com.eldanix.mobilepush.MobilePushService mobilePushService;
    /**
     * Optional call service; when present, blockUser asks it to end an active direct call between
     * the two users.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.service.LiveKitService liveKitService;
    /** Видимость last-seen («скрывать время захода»); бин опционален. */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.service.LastSeenService lastSeenService;
    /** Sender-домен для «Приглашения друга» — берём из настроек почты (нет конфигурации → null). */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.config.ExternalConfig externalConfig;
    /** Discoverability by @username: the cold global search also matches the handle, honouring each user's privacy. */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.username.UsernameService usernameService;
    /** Owner photos for contacts — the repository bean is optional. */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private org.springframework.beans.factory.ObjectProvider<com.eldanix.carddav.ContactPhotoRepository> contactPhotoRepositoryProvider;

    /** Each contact has its OWN photo ("моё фото") + the real one — derived from the contact-photo store. */
    private void applyOwnPhoto(ContactDto dto, Map<UUID, java.util.Date> ownPhotoAt) {
        // The map is keyed by contact id; a contact with no stored photo keeps whatever avatar
        // ContactDto.of already set.
        java.util.Date updatedAt = ownPhotoAt.get(dto.getId());
        if (updatedAt != null) {
            // The v parameter carries the photo's update time in millis. A replaced photo
            // therefore gets a new URL, which is what lets photo() send a year-long private cache
            // header without clients seeing stale images.
            dto.setAvatar("/v1/me/contacts/" + dto.getId() + "/photo?v=" + updatedAt.getTime());
        }
    }

    private Map<UUID, java.util.Date> ownPhotoTimestamps(List<UUID> contactIds) {
        // Either the provider field or the bean behind it may be missing, and either case yields
        // an empty map, so no contact gets an own-photo URL.
        var photos = contactPhotoRepositoryProvider == null ? null : contactPhotoRepositoryProvider.getIfAvailable();
        if (photos == null || contactIds.isEmpty()) return Map.of();
        Map<UUID, java.util.Date> out = new HashMap<>();
        // Photo rows are looked up by contact id, the same key photo() uses; contact ids without a
        // photo are simply absent from the returned map.
        photos.findAllById(contactIds).forEach(photo -> out.put(photo.getContactId(), photo.getUpdatedAt()));
        return out;
    }

    /** last-seen контакту с учётом «скрывать время захода» — null, если режет эта настройка или сервис недоступен. */
    private java.time.Instant visibleLastSeen(UUID viewerId, User target) {
        // Null when the service bean is absent; otherwise whatever value the service allows this
        // viewer to see, which may also be null.
        return lastSeenService == null ? null : lastSeenService.visibleLastSeen(viewerId, target);
    }

    /**
     * Required collaborators arrive through this constructor; the optional ones are field-injected
     * afterwards and may remain null.
     */
    public ContactController(ContactRepository contactRepository,
                             UserRepository userRepository,
                             WorkspaceRepository workspaceRepository,
                             UserWorkspaceMembershipRepository membershipRepository,
                             InvitationRepository invitationRepository,
                             AccessManager accessManager,
                             EmailNotificationService emailNotificationService,
                             FrontendEnvConfigService frontendEnvConfigService,
                             OnlineUserService onlineUserService,
                             com.eldanix.mobilepush.MobilePushService mobilePushService) {
        this.contactRepository = contactRepository;
        this.userRepository = userRepository;
        this.workspaceRepository = workspaceRepository;
        this.membershipRepository = membershipRepository;
        this.invitationRepository = invitationRepository;
        this.accessManager = accessManager;
        this.emailNotificationService = emailNotificationService;
        this.frontendEnvConfigService = frontendEnvConfigService;
        this.onlineUserService = onlineUserService;
        this.mobilePushService = mobilePushService;
    }

    // ─── List + search ─────────────────────────────────────────────────────

    @GetMapping("/contacts")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List my contacts (paged, sorted by linked user's name)")
    public ResponseEntity<Page<ContactDto>> list(@RequestParam(required = false) String query,
                                                 @RequestParam(defaultValue = "false") boolean favoritesOnly,
                                                 @RequestParam(defaultValue = "0") int page,
                                                 @RequestParam(defaultValue = "50") int size,
                                                 @CurrentUser UserPrincipal currentUser) {
        UUID ownerId = currentUser.getId();
        // Example: size=0 gives 1 and size=250 gives 100; there is no error for out-of-range
        // sizes.
        int safeSize = Math.min(Math.max(size, 1), MAX_PAGE_SIZE);
        // A negative page is treated as page 0, and the pageable asks for rows sorted by
        // createdAt, oldest first.
        Pageable pageable = PageRequest.of(Math.max(page, 0), safeSize, Sort.by("createdAt").ascending());

        Page<Contact> result;
        // favoritesOnly wins over the text: with it set, the query is ignored; a blank query
        // counts as no query.
        if (favoritesOnly) {
            result = contactRepository.findMyFavorites(ownerId, pageable);
        } else if (query != null && !query.isBlank()) {
            result = contactRepository.searchMyContacts(ownerId, query.trim(), pageable);
        } else {
            result = contactRepository.findMyContacts(ownerId, pageable);
        }

        // Enrichment runs in bulk over the page content only, so the cost scales with the page
        // size, not the whole book.
        List<ContactDto> dtos = toDtoBatch(result.getContent(), ownerId);
        // The page is rebuilt with the same pageable and the repository's total, so paging
        // metadata matches the query even though the content is now DTOs.
        return ResponseEntity.ok(new PageImpl<>(dtos, pageable, result.getTotalElements()));
    }

    @GetMapping("/contacts/search")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Combined search: my contacts, global Layers users, email-invite hint")
    public ResponseEntity<ContactSearchResponse> search(@RequestParam String query,
                                                        @RequestParam(defaultValue = "20") int limit,
                                                        @CurrentUser UserPrincipal currentUser) {
        UUID ownerId = currentUser.getId();
        // A null query is treated as empty, and surrounding whitespace is trimmed, so a query of
        // spaces also takes the empty-result path below.
        String q = query == null ? "" : query.trim();
        int safeLimit = Math.min(Math.max(limit, 1), MAX_PAGE_SIZE);
        // Search always reads the first page; limit is the only size control and there is no
        // paging beyond it.
        Pageable pageable = PageRequest.of(0, safeLimit);

        // An empty query answers with three empty sections without touching any repository.
        if (q.isEmpty()) {
            return ResponseEntity.ok(ContactSearchResponse.builder()
                    .myContacts(List.of())
                    .globalUsers(List.of())
                    .emailInvite(null)
                    .build());
        }

        // 1) My contacts matching the query.
        List<Contact> mine = contactRepository.searchMyContacts(ownerId, q, pageable).getContent();
        // The slim mapper leaves canInviteToWorkspace false for every search hit, which saves the
        // workspace and invitation queries.
        List<ContactDto> myContactsDto = toSearchDtoBatch(mine, ownerId);

        // 2) Global Layers users — excluding users I'm connected to or have blocked, and myself.
        Set<UUID> excluded = new HashSet<>(contactRepository.findLinkedUserIdsConnectedOrBlocked(ownerId));
        excluded.add(ownerId);
        // Global discovery matches the name OR the @username; handle privacy is applied below.
        LinkedHashMap<UUID, User> globalMatches = new LinkedHashMap<>();
        // The query is lowercased with the root locale before the repository call, so "Al"
        // searches as "al" regardless of server locale.
        if (q.length() >= MIN_GLOBAL_SEARCH_LENGTH) {
            // putIfAbsent plus the LinkedHashMap keeps the first hit per user and preserves
            // repository order for the stable sort below.
            userRepository.searchContactCandidatesByNameOrHandle(q.toLowerCase(Locale.ROOT), excluded, pageable)
                    .forEach(u -> globalMatches.putIfAbsent(u.getId(), u));
        }
        // An exact email query also looks the user up by email.
        if (EMAIL_REGEX.matcher(q).matches()) {
            // The same exclusion set applies, so a user found by address who is me, connected or
            // blocked is dropped; a user the name search already returned is not added twice.
            userRepository.findByEmailIgnoreCase(q)
                    .filter(u -> !excluded.contains(u.getId()))
                    .ifPresent(u -> globalMatches.putIfAbsent(u.getId(), u));
        }
        // Computed once for all candidates; it is used both to filter them and to decide whether
        // each result shows its handle.
        Set<UUID> handleVisible = discoverableAmong(ownerId, globalMatches.values());
        // Order matters: the filter drops users matched only through a hidden handle, the stable
        // sort moves exact handle matches first (false sorts before true), and the limit runs last
        // so an exact match is never cut off. The email hit can push the candidate count past the
        // limit, which the limit trims.
        List<GlobalUserDto> globalUsersDto = globalMatches.values().stream()
                .filter(u -> visibleInSearch(handleVisible, u, q))
                .sorted(Comparator.comparing((User u) -> !isExactUsername(u, q)))   // exact handle hit floats to the top
                .limit(safeLimit)
                .map(u -> GlobalUserDto.of(u, handleVisible.contains(u.getId())))
                .collect(Collectors.toList());

        // 3) Email invite hint — when query is an email and nothing matched above
        EmailInvitePayload emailInvite = null;
        // The hint is offered only when both result lists are empty and the query is a
        // syntactically valid address; valid is always true because the regex has just matched.
        if (myContactsDto.isEmpty() && globalUsersDto.isEmpty() && EMAIL_REGEX.matcher(q).matches()) {
            emailInvite = EmailInvitePayload.builder().valid(true).email(q).build();
        }

        return ResponseEntity.ok(ContactSearchResponse.builder()
                .myContacts(myContactsDto)
                .globalUsers(globalUsersDto)
                .emailInvite(emailInvite)
                .build());
    }

    // ─── People you may know ────────────────────────────────────────────────

    /**
     * «Люди, которых вы можете знать» — пользователи, ещё не связанные со мной, ранжированные
     * по общим контактам, общим встречам и общим пространствам. Ничего не пишет в БД.
     */
    @GetMapping("/contacts/recommendations")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "People you may know — colleagues sharing a workspace, not yet connected")
    public ResponseEntity<?> recommendations(@RequestParam(defaultValue = "12") int limit,
                                             @CurrentUser UserPrincipal currentUser) {
        UUID me = currentUser.getId();
        // Defaults to 12 results and uses the same 1..100 clamp as the other list endpoints.
        int safeLimit = Math.min(Math.max(limit, 1), MAX_PAGE_SIZE);

        // Исключаем уже связанных пользователей и себя.
        Set<UUID> myContacts = new HashSet<>(contactRepository.findLinkedUserIdsForOwner(me));
        // excluded starts as a copy so myContacts remains the pure contact set walked for mutual
        // contacts below.
        Set<UUID> excluded = new HashSet<>(myContacts);
        excluded.add(me);

        // 1) Общие пространства (вес ×2) — соратники, с которыми я работаю бок о бок.
        Map<UUID, Integer> ws = new HashMap<>();
        // Every non-deleted member of each of my alive workspaces, other than me and existing
        // contacts, gets +1 per workspace row, so a colleague sharing 3 workspaces ends with ws=3.
        for (UUID wid : membershipRepository.findAliveWorkspaceIdsForUser(me)) {
            for (UserWorkspaceMembership m : membershipRepository.findByWorkspaceIdAndDeletedFalse(wid)) {
                UUID uid = m.getUserId();
                // Membership rows without a user id are skipped.
                if (uid != null && !excluded.contains(uid)) ws.merge(uid, 1, Integer::sum);
            }
        }

        // 2) Общие контакты (вес ×3) — контакты моих контактов. Обход ограничен 60 контактами.
        Map<UUID, Integer> mut = new HashMap<>();
        int scanned = 0;
        for (UUID c : myContacts) {
            // The post-increment check lets 60 contacts through and breaks on the next one;
            // HashSet iteration decides which 60, so on a large book the sample is arbitrary.
            if (scanned++ >= 60) break;
            // A user found in several of my contacts' books counts once per such contact, e.g.
            // present in 4 books gives mut=4.
            for (UUID x : contactRepository.findLinkedUserIdsForOwner(c)) {
                if (x != null && !excluded.contains(x)) mut.merge(x, 1, Integer::sum);
            }
        }

        // 3) Общие встречи (вес ×1) — свежие комнаты, где я был; считаем не-контактов, участвовавших
        //    вместе. Только последние комнаты, чтобы обход оставался дёшево ограниченным.
        Map<UUID, Integer> mtg = new HashMap<>();
        // With no participant-event repository the whole meetings signal is skipped and mtg stays
        // empty.
        if (participantEventRepository != null) {
            LinkedHashSet<UUID> myRooms = new LinkedHashSet<>();
            // Events come newest first, so the LinkedHashSet collects distinct rooms in recency
            // order.
            for (com.eldanix.model.LiveKitParticipantEvent e : participantEventRepository.findByUserIdOrderByCreatedAtDesc(me)) {
                if (e.getRoomId() != null) myRooms.add(e.getRoomId());
                // The size check runs after each add, so at most 40 distinct rooms are collected.
                if (myRooms.size() >= 40) break; // не больше 40 комнат
            }
            for (UUID rid : myRooms) {
                // seen is reset per room, so a user with many join or leave events in one room
                // still counts once for that room.
                Set<UUID> seen = new HashSet<>();
                for (com.eldanix.model.LiveKitParticipantEvent e : participantEventRepository.findByRoomIdOrderByCreatedAtDesc(rid)) {
                    UUID uid = e.getUserId();
                    // Null user ids and excluded users (me and my contacts) are never counted.
                    if (uid != null && !excluded.contains(uid) && seen.add(uid)) mtg.merge(uid, 1, Integer::sum);
                }
            }
        }

        // The candidate pool is the union of all three signals, so one signal is enough to be
        // considered.
        Set<UUID> candidates = new HashSet<>();
        candidates.addAll(ws.keySet());
        candidates.addAll(mut.keySet());
        candidates.addAll(mtg.keySet());

        // Returns early with the same response shape as the normal path, before any user lookup.
        if (candidates.isEmpty()) return ResponseEntity.ok(Map.of("recommendations", List.of()));

        // Итоговый скор = общие контакты ×3 + общие встречи ×1 + общие пространства ×2.
        Map<UUID, Integer> score = new HashMap<>();
        for (UUID uid : candidates) {
            // Worked example: 2 mutual contacts, 1 shared meeting and 1 shared workspace score 3*2
            // + 1*1 + 2*1 = 9.
            score.put(uid, 3 * mut.getOrDefault(uid, 0) + 1 * mtg.getOrDefault(uid, 0) + 2 * ws.getOrDefault(uid, 0));
        }
        // Sorted by score, highest first; the counts are small, so subtraction cannot overflow.
        // Equal scores keep HashMap iteration order, which is not defined, and the limit is
        // applied before user lookup, so users dropped later are not replaced and fewer than limit
        // rows can come back.
        List<UUID> ranked = score.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .map(Map.Entry::getKey)
                .limit(safeLimit)
                .collect(Collectors.toList());

        Map<UUID, User> byId = new HashMap<>();
        userRepository.findAllById(ranked).forEach(u -> {
            // Deleted and access-disabled users never enter byId, which removes them from the
            // output.
            if (!u.isDeletedOrAccessDisabled()) byId.put(u.getId(), u);
        });
        // Handle visibility is decided only for the users that survived the filter above.
        Set<UUID> handleVisible = discoverableAmong(me, byId.values());

        List<Map<String, Object>> out = new java.util.ArrayList<>();
        // Iterating ranked rather than byId keeps the output in score order.
        for (UUID uid : ranked) {
            User u = byId.get(uid);
            // Skips ids that were filtered out above or not found at all.
            if (u == null) continue;
            int m = mut.getOrDefault(uid, 0);
            int g = mtg.getOrDefault(uid, 0);
            int w = ws.getOrDefault(uid, 0);
            // The reason names the first non-zero signal in the order mutual contacts, meetings,
            // workspaces, so m=0, g=1, w=3 reports one shared meeting even though the workspaces
            // add more points.
            String reason = m > 0
                    ? (m == 1 ? "Общий контакт" : "Общих контактов: " + m)
                    : g > 0
                      ? (g == 1 ? "Общая встреча" : "Общих встреч: " + g)
                      : (w == 1 ? "Общее пространство" : "Общих пространств: " + w);
            // The DTO factory receives whether this user's handle may be shown, so username is
            // filled only for discoverable users.
            GlobalUserDto dto = GlobalUserDto.of(u, handleVisible.contains(uid));
            // A LinkedHashMap keeps the keys in insertion order when the row is serialised.
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            // The id is sent as a string, and as null when the DTO has none.
            row.put("id", dto.getId() == null ? null : dto.getId().toString());
            row.put("name", dto.getName());
            row.put("email", dto.getEmail());
            row.put("avatar", dto.getAvatar());
            row.put("username", dto.getUsername());
            row.put("mutualContacts", m);
            row.put("sharedMeetings", g);
            row.put("sharedWorkspaces", w);
            // score.get never returns null here because every ranked id is a key of score.
            row.put("score", score.get(uid));
            row.put("reason", reason);
            out.add(row);
        }
        return ResponseEntity.ok(Map.of("recommendations", out));
    }

    // ─── Create ────────────────────────────────────────────────────────────

    @PostMapping("/contacts")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Add a Layers user to my contacts (with optional metadata)")
    public ResponseEntity<Object> create(@RequestBody CreateContactRequest request,
                                         @CurrentUser UserPrincipal currentUser) {
        UUID ownerId = currentUser.getId();
        // A missing body or id is rejected before any database access.
        if (request == null || request.getLinkedUserId() == null) {
            return error(HttpStatus.BAD_REQUEST, "linkedUserId is required", "ERR_VALIDATION");
        }
        UUID linkedUserId;
        try {
            // A malformed id becomes a 400 response instead of an exception.
            linkedUserId = UUID.fromString(request.getLinkedUserId());
        } catch (IllegalArgumentException ex) {
            return error(HttpStatus.BAD_REQUEST, "linkedUserId must be a UUID", "ERR_VALIDATION");
        }
        // Adding yourself is refused with its own error code.
        if (linkedUserId.equals(ownerId)) {
            return error(HttpStatus.BAD_REQUEST, "Cannot add yourself as a contact", "ERR_SELF_CONTACT");
        }

        // Validate the target user exists and is not disabled.
        Optional<User> userOpt = userRepository.findById(linkedUserId);
        // Deleted and access-disabled accounts get the same 404 as ids that do not exist.
        if (userOpt.isEmpty() || userOpt.get().isDeletedOrAccessDisabled()) {
            return error(HttpStatus.NOT_FOUND, "User not found", "ERR_USER_NOT_FOUND");
        }

        // Only the live row is examined here; soft-deleted rows for the pair are handled by the
        // reactivation step below.
        Optional<Contact> existing = contactRepository.findByOwnerIdAndLinkedUserIdAndDeletedFalse(ownerId, linkedUserId);
        if (existing.isPresent()) {
            Contact existingContact = existing.get();
            ContactStatus existingStatus = existingContact.getStatus();
            UUID existingId = existingContact.getId();
            // Each 409 below carries the existing row's id in its message.
            if (existingStatus == ContactStatus.ACCEPTED) {
                return error(HttpStatus.CONFLICT, "Contact already exists: " + existingId, "ERR_CONTACT_EXISTS");
            }
            if (existingStatus == ContactStatus.BLOCKED) {
                // Blocked contact — owner must unblock explicitly, not via POST /contacts
                return error(HttpStatus.CONFLICT, "Contact is blocked: " + existingId, "ERR_CONTACT_BLOCKED");
            }
            // REQUESTED is my own unanswered request; the owner has to wait for the reply or
            // cancel it.
            if (existingStatus == ContactStatus.REQUESTED) {
                return error(HttpStatus.CONFLICT, "Contact request is awaiting a reply: " + existingId, "ERR_CONTACT_REQUEST_PENDING");
            }
            // PENDING — the other user invited me; adding them back = mutual accept.
            if (existingStatus == ContactStatus.PENDING
                    && !contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
                    linkedUserId, ownerId, ContactStatus.BLOCKED)) {
                // Metadata from this request overwrites the pending row before acceptance, so the
                // accepted contact carries the caller's labels.
                existingContact.setDisplayName(normalizeDisplayName(request.getDisplayName()));
                existingContact.setPhone(nullToEmpty(request.getPhone()));
                existingContact.setOrganization(nullToEmpty(request.getOrganization()));
                existingContact.setDepartment(nullToEmpty(request.getDepartment()));
                existingContact.setPosition(nullToEmpty(request.getPosition()));
                existingContact.setComment(nullToEmpty(request.getComment()));
                // 200 rather than 201 because an existing row was accepted; acceptPendingContact
                // also makes the reverse row ACCEPTED.
                return ResponseEntity.ok(acceptPendingContact(existingContact));
            }
        }

        // Reactivate a previously soft-deleted row instead of inserting a duplicate.
        java.util.Date now = new java.util.Date();
        // Reached with no live row, with a PENDING row whose sender has blocked me, or with a live
        // status not handled above. The newest row for the pair by createdAt, live or
        // soft-deleted, is reused, otherwise a new one is built; only my direction is written and
        // the reverse row is left as it is.
        Contact c = contactRepository.findFirstByOwnerIdAndLinkedUserIdOrderByCreatedAtDesc(ownerId, linkedUserId)
                .orElseGet(() -> Contact.builder().ownerId(ownerId).linkedUserId(linkedUserId).createdAt(now).build());
        c.setDisplayName(normalizeDisplayName(request.getDisplayName()));
        c.setPhone(nullToEmpty(request.getPhone()));
        c.setOrganization(nullToEmpty(request.getOrganization()));
        c.setDepartment(nullToEmpty(request.getDepartment()));
        c.setPosition(nullToEmpty(request.getPosition()));
        c.setComment(nullToEmpty(request.getComment()));
        // A reactivated row loses any earlier favourite flag.
        c.setFavorite(false);
        c.setStatus(ContactStatus.ACCEPTED);
        // The owner counts as requester even when an older row recorded the other user.
        c.setRequestedBy(ownerId);
        c.setRespondedAt(now);
        c.setDeleted(false);
        // Live rows carry deletedAt at epoch zero, the value every reactivation path in this class
        // writes.
        c.setDeletedAt(new java.util.Date(0L));
        c.setUpdatedAt(now);
        // save returns the persisted entity, whose generated id goes into the response.
        Contact saved = contactRepository.save(c);

        // 201 with the enriched DTO of my row.
        return ResponseEntity.status(HttpStatus.CREATED).body(toDto(saved));
    }

    @PostMapping("/contacts/requests")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Send a contact request to another Layers user")
    public ResponseEntity<Object> requestContact(@RequestBody CreateContactRequest request,
                                                 @CurrentUser UserPrincipal currentUser) {
        UUID ownerId = currentUser.getId();
        if (request == null || request.getLinkedUserId() == null) {
            return error(HttpStatus.BAD_REQUEST, "linkedUserId is required", "ERR_VALIDATION");
        }
        UUID linkedUserId;
        try {
            linkedUserId = UUID.fromString(request.getLinkedUserId());
        } catch (IllegalArgumentException ex) {
            return error(HttpStatus.BAD_REQUEST, "linkedUserId must be a UUID", "ERR_VALIDATION");
        }
        if (linkedUserId.equals(ownerId)) {
            return error(HttpStatus.BAD_REQUEST, "Cannot request yourself as a contact", "ERR_SELF_CONTACT");
        }

        Optional<User> userOpt = userRepository.findById(linkedUserId);
        if (userOpt.isEmpty() || userOpt.get().isDeletedOrAccessDisabled()) {
            return error(HttpStatus.NOT_FOUND, "User not found", "ERR_USER_NOT_FOUND");
        }

        // My live row decides first: PENDING means they already asked me, so requesting back
        // accepts both rows; any other live status gives 409.
        Optional<Contact> existing = contactRepository.findByOwnerIdAndLinkedUserIdAndDeletedFalse(ownerId, linkedUserId);
        if (existing.isPresent()) {
            Contact existingContact = existing.get();
            if (existingContact.getStatus() == ContactStatus.PENDING) {
                // Returns 200 with my accepted row; the reverse row becomes ACCEPTED too.
                return ResponseEntity.ok(acceptPendingContact(existingContact));
            }
            return ResponseEntity.status(HttpStatus.CONFLICT).body(new ApiErrorResponse(
                    false, "Contact or contact request already exists: " + existingContact.getId(), "ERR_CONTACT_EXISTS"));
        }

        java.util.Date now = new java.util.Date();
        // The outgoing row is built here but saved only after the reverse-row checks below pass.
        Contact outgoing = Contact.builder()
                .ownerId(ownerId)
                .linkedUserId(linkedUserId)
                .displayName(normalizeDisplayName(request.getDisplayName()))
                .phone(nullToEmpty(request.getPhone()))
                .organization(nullToEmpty(request.getOrganization()))
                .department(nullToEmpty(request.getDepartment()))
                .position(nullToEmpty(request.getPosition()))
                .comment(nullToEmpty(request.getComment()))
                .favorite(false)
                .status(ContactStatus.REQUESTED)
                .requestedBy(ownerId)
                .createdAt(now)
                .updatedAt(now)
                .build();

        // The reverse row is the other user's own row that points at me.
        Optional<Contact> reverseExisting = contactRepository.findByOwnerIdAndLinkedUserIdAndDeletedFalse(linkedUserId, ownerId);
        // Their block on me is answered with the same 404 as a missing user, so the requester
        // cannot tell they were blocked.
        if (reverseExisting.isPresent() && reverseExisting.get().getStatus() == ContactStatus.BLOCKED) {
            return error(HttpStatus.NOT_FOUND, "User not found", "ERR_USER_NOT_FOUND");
        }
        // When they already hold me as ACCEPTED, my row is saved ACCEPTED at once, with no
        // incoming request and no push.
        if (reverseExisting.isPresent() && reverseExisting.get().getStatus() == ContactStatus.ACCEPTED) {
            outgoing.setStatus(ContactStatus.ACCEPTED);
            outgoing.setRespondedAt(now);
            return ResponseEntity.status(HttpStatus.CREATED).body(toDto(contactRepository.save(outgoing)));
        }

        // Reuses their live reverse row if it exists (never a BLOCKED one), and otherwise builds
        // one. Either way it is forced to PENDING with me as requester, so it appears in their
        // incoming list.
        Contact incoming = reverseExisting.orElseGet(() -> Contact.builder()
                .ownerId(linkedUserId)
                .linkedUserId(ownerId)
                .favorite(false)
                .createdAt(now)
                .build());
        // Whatever status their live row had, it becomes PENDING with me as requester.
        incoming.setStatus(ContactStatus.PENDING);
        incoming.setRequestedBy(ownerId);
        incoming.setDeleted(false);
        // Epoch zero for deletedAt, as on every live row.
        incoming.setDeletedAt(new java.util.Date(0L));
        // respondedAt is cleared because the new request has no answer yet.
        incoming.setRespondedAt(null);
        incoming.setUpdatedAt(now);
        // The incoming row is saved first because its generated id goes into the push payload.
        Contact savedIncoming = contactRepository.save(incoming);

        Contact saved = contactRepository.save(outgoing);
        if (mobilePushService != null) {
            // The recipient is told about the request together with the id of their incoming row,
            // the id they later accept or reject, and my user id.
            mobilePushService.pushContactRequest(linkedUserId, savedIncoming.getId(), ownerId);
        }
        // 201 with my REQUESTED row.
        return ResponseEntity.status(HttpStatus.CREATED).body(toDto(saved));
    }

    @GetMapping("/contacts/{contactId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get a single contact (for the Connect profile pane)")
    public ResponseEntity<Object> getOne(@PathVariable UUID contactId,
                                         @CurrentUser UserPrincipal currentUser) {
        // The owner filter is part of the query, so another user's contact id, or a soft-deleted
        // one, gets the same 404 as an unknown id.
        return contactRepository.findByIdAndOwnerIdAndDeletedFalse(contactId, currentUser.getId())
                .<ResponseEntity<Object>>map(c -> ResponseEntity.ok(toDto(c)))
                .orElseGet(() -> error(HttpStatus.NOT_FOUND, "Contact not found", "ERR_NOT_FOUND"));
    }

    // ─── Update metadata ───────────────────────────────────────────────────

    @PatchMapping("/contacts/{contactId}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update owner-only metadata on a contact")
    public ResponseEntity<Object> update(@PathVariable UUID contactId,
                                         @RequestBody UpdateContactRequest request,
                                         @CurrentUser UserPrincipal currentUser) {
        // The lookup runs before the body check, so an unknown id answers 404 even with an empty
        // body.
        Optional<Contact> opt = contactRepository.findByIdAndOwnerIdAndDeletedFalse(contactId, currentUser.getId());
        if (opt.isEmpty()) {
            return error(HttpStatus.NOT_FOUND, "Contact not found", "ERR_NOT_FOUND");
        }
        if (request == null) {
            return error(HttpStatus.BAD_REQUEST, "Empty body", "ERR_VALIDATION");
        }
        Contact c = opt.get();
        // displayName is the owner's own title for the contact, editable in every status. A blank or
        // missing value resets it to the default, except for contacts without a linked user, which
        // keep their current name.
        String displayName = normalizeDisplayName(request.getDisplayName());
        // Example: "   " normalises to null; a linked contact then stores null and falls back to
        // the user's name, while a contact without a linked user keeps its current name.
        c.setDisplayName(displayName == null && c.getLinkedUserId() == null
                ? c.getDisplayName() : displayName);
        // Each field is replaced by the request value, and null or "" becomes null, so omitting a
        // field clears it: these five fields behave as a full replace.
        c.setPhone(nullToEmpty(request.getPhone()));
        c.setOrganization(nullToEmpty(request.getOrganization()));
        c.setDepartment(nullToEmpty(request.getDepartment()));
        c.setPosition(nullToEmpty(request.getPosition()));
        c.setComment(nullToEmpty(request.getComment()));
        // updatedAt is refreshed even when no value changed.
        c.setUpdatedAt(new java.util.Date());
        return ResponseEntity.ok(toDto(contactRepository.save(c)));
    }

    @GetMapping("/contacts/{contactId}/photo")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Own photo of a contact")
    public ResponseEntity<byte[]> photo(@PathVariable UUID contactId,
                                        @CurrentUser UserPrincipal currentUser) {
        var photos = contactPhotoRepositoryProvider == null ? null : contactPhotoRepositoryProvider.getIfAvailable();
        // Without a photo store every photo request answers 404.
        if (photos == null) return ResponseEntity.notFound().build();
        // A photo stored under another owner answers 404, the same as no photo, instead of 403.
        return photos.findById(contactId)
                .filter(photo -> photo.getOwnerId().equals(currentUser.getId()))
                .map(photo -> ResponseEntity.ok()
                        .contentType(photo.getContentType() == null
                                ? org.springframework.http.MediaType.IMAGE_JPEG
                                : org.springframework.http.MediaType.parseMediaType(photo.getContentType()))
                        .cacheControl(org.springframework.http.CacheControl.maxAge(java.time.Duration.ofDays(365)).cachePrivate())
                        .<byte[]>body(photo.getBytes()))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    // ─── Delete (soft) ─────────────────────────────────────────────────────

    @DeleteMapping("/contacts/{contactId}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Remove a contact (soft delete; can be re-added)")
    public ResponseEntity<Object> delete(@PathVariable UUID contactId,
                                         @CurrentUser UserPrincipal currentUser) {
        // Only live rows in my own book can be deleted; a second delete of the same id gives 404.
        Optional<Contact> opt = contactRepository.findByIdAndOwnerIdAndDeletedFalse(contactId, currentUser.getId());
        if (opt.isEmpty()) {
            return error(HttpStatus.NOT_FOUND, "Contact not found", "ERR_NOT_FOUND");
        }
        Contact c = opt.get();
        // Only my row is marked deleted; the counterparty's row toward me is left as it is. A
        // later create can reactivate this row through
        // findFirstByOwnerIdAndLinkedUserIdOrderByCreatedAtDesc.
        c.setDeleted(true);
        c.setDeletedAt(new java.util.Date());
        c.setUpdatedAt(new java.util.Date());
        contactRepository.save(c);
        // 204 with no body on success.
        return ResponseEntity.noContent().build();
    }

    // ─── Favorites ─────────────────────────────────────────────────────────

    @PutMapping("/contacts/{contactId}/favorite")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Mark a contact as favorite")
    public ResponseEntity<Object> favorite(@PathVariable UUID contactId,
                                           @CurrentUser UserPrincipal currentUser) {
        // PUT sets the flag; both directions share setFavorite and answer 204 on success.
        return setFavorite(contactId, currentUser.getId(), true);
    }

    @DeleteMapping("/contacts/{contactId}/favorite")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Unfavorite a contact")
    public ResponseEntity<Object> unfavorite(@PathVariable UUID contactId,
                                             @CurrentUser UserPrincipal currentUser) {
        // DELETE clears the flag, and clearing it works for a contact in any status.
        return setFavorite(contactId, currentUser.getId(), false);
    }

    /**
     * Returns 404 for rows not live in this owner's book, 409 when favouriting a contact that is
     * not ACCEPTED, otherwise 204.
     */
    private ResponseEntity<Object> setFavorite(UUID contactId, UUID ownerId, boolean value) {
        Optional<Contact> opt = contactRepository.findByIdAndOwnerIdAndDeletedFalse(contactId, ownerId);
        if (opt.isEmpty()) {
            return error(HttpStatus.NOT_FOUND, "Contact not found", "ERR_NOT_FOUND");
        }
        Contact c = opt.get();
        // Only ACCEPTED contacts can be favorited.
        // PENDING = invitation waiting; BLOCKED = owner blacklisted them.
        if (value && c.getStatus() != ContactStatus.ACCEPTED) {
            // Only setting the flag is gated by status; unfavouriting is never refused.
            return error(HttpStatus.CONFLICT, "Only accepted contacts can be favorited", "ERR_NOT_ACCEPTED");
        }
        // No change means no save, and updatedAt is left untouched; the response is still 204.
        if (c.isFavorite() == value) {
            return ResponseEntity.noContent().build();
        }
        c.setFavorite(value);
        c.setUpdatedAt(new java.util.Date());
        contactRepository.save(c);
        return ResponseEntity.noContent().build();
    }

    // ─── Lifecycle actions — requests / accept / reject / cancel ────────────────────

    /** Incoming (PENDING) and/or outgoing (REQUESTED) contact requests, newest first. */
    @GetMapping("/contacts/requests")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List contact requests for the current user")
    public ResponseEntity<List<ContactDto>> contactRequests(@RequestParam(defaultValue = "all") String direction,
                                                            @CurrentUser UserPrincipal currentUser) {
        UUID ownerId = currentUser.getId();
        // A null direction means "all"; matching ignores case and whitespace, and an unknown value
        // such as "sent" yields an empty list rather than 400.
        String normalized = direction == null ? "all" : direction.trim().toLowerCase(Locale.ROOT);
        List<Contact> contacts = new ArrayList<>();
        if ("incoming".equals(normalized) || "all".equals(normalized)) {
            // Incoming requests are my PENDING rows, where the other user asked me.
            contacts.addAll(contactRepository.findByOwnerIdAndStatusAndDeletedFalseOrderByCreatedAtDesc(ownerId, ContactStatus.PENDING));
        }
        if ("outgoing".equals(normalized) || "all".equals(normalized)) {
            contacts.addAll(contactRepository.findByOwnerIdAndStatusAndDeletedFalseOrderByCreatedAtDesc(ownerId, ContactStatus.REQUESTED));
        }
        // The two lists are concatenated, so they are re-sorted newest first; reversing a
        // nullsLast comparator puts rows with a null createdAt at the front.
        contacts.sort(Comparator.comparing(Contact::getCreatedAt, Comparator.nullsLast(java.util.Date::compareTo)).reversed());
        // Request rows get the full enrichment, workspace-invite eligibility included.
        return ResponseEntity.ok(toDtoBatchForRequests(contacts, ownerId));
    }

    @PostMapping("/contacts/requests/{contactId}/accept")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Accept an incoming contact request")
    public ResponseEntity<Object> acceptContactRequest(@PathVariable UUID contactId,
                                                       @CurrentUser UserPrincipal currentUser) {
        // Only my PENDING rows qualify, so my own outgoing REQUESTED rows cannot be accepted by
        // me.
        Optional<Contact> opt = contactRepository.findByIdAndOwnerIdAndStatusAndDeletedFalse(contactId, currentUser.getId(), ContactStatus.PENDING);
        if (opt.isEmpty()) {
            return error(HttpStatus.NOT_FOUND, "Contact request not found", "ERR_NOT_FOUND");
        }
        Contact pending = opt.get();
        // Requester blocked me before I replied → auto-reject instead of accept.
        boolean requesterBlockedMe = contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
                pending.getLinkedUserId(), pending.getOwnerId(), ContactStatus.BLOCKED);
        if (requesterBlockedMe) {
            // Only my row is closed as REJECTED and soft-deleted. The 404 matches an unknown
            // request so the block stays hidden, and because the method returns normally the
            // transaction commits that save.
            markRequestClosed(pending, ContactStatus.REJECTED, new java.util.Date());
            return error(HttpStatus.NOT_FOUND, "Contact request not found", "ERR_NOT_FOUND");
        }
        // Normal path: both rows become ACCEPTED and the requester is notified.
        return ResponseEntity.ok(acceptPendingContact(pending));
    }

    @PostMapping("/contacts/requests/{contactId}/reject")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Reject an incoming contact request")
    public ResponseEntity<Object> rejectContactRequest(@PathVariable UUID contactId,
                                                       @CurrentUser UserPrincipal currentUser) {
        // Only my incoming PENDING rows can be rejected.
        Optional<Contact> opt = contactRepository.findByIdAndOwnerIdAndStatusAndDeletedFalse(contactId, currentUser.getId(), ContactStatus.PENDING);
        if (opt.isEmpty()) {
            return error(HttpStatus.NOT_FOUND, "Contact request not found", "ERR_NOT_FOUND");
        }
        // Closes my row and, when it is still open, the requester's REQUESTED row too.
        rejectPair(opt.get(), ContactStatus.REJECTED);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/contacts/requests/{contactId}/cancel")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Cancel an outgoing contact request")
    public ResponseEntity<Object> cancelContactRequest(@PathVariable UUID contactId,
                                                       @CurrentUser UserPrincipal currentUser) {
        // Only my outgoing REQUESTED rows can be cancelled.
        Optional<Contact> opt = contactRepository.findByIdAndOwnerIdAndStatusAndDeletedFalse(contactId, currentUser.getId(), ContactStatus.REQUESTED);
        if (opt.isEmpty()) {
            return error(HttpStatus.NOT_FOUND, "Contact request not found", "ERR_NOT_FOUND");
        }
        // Cancel also records REJECTED on both rows, so stored status does not tell a cancel from
        // a reject.
        rejectPair(opt.get(), ContactStatus.REJECTED);
        return ResponseEntity.noContent().build();
    }

    // ─── Email invite (cold) ───────────────────────────────────────────────

    @PostMapping("/invitations/email")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a 'Join Layers' email invite. Does NOT create a contact.",
            description = "If the email is already a Layers user, no email is sent and "
                    + "userId is returned so the frontend can offer 'add as contact' instead.")
    public ResponseEntity<Object> emailInvite(@RequestBody EmailInviteRequest request,
                                              @CurrentUser UserPrincipal currentUser) {
        // A missing body or address is a 400.
        if (request == null || request.getEmail() == null) {
            return error(HttpStatus.BAD_REQUEST, "email is required", "ERR_VALIDATION");
        }
        // Trimming happens before validation, so an address with surrounding spaces is accepted.
        String email = request.getEmail().trim();
        // The pattern requires a local part, one '@', a domain containing a dot and an alphabetic
        // ending of at least two letters.
        if (!EMAIL_REGEX.matcher(email).matches()) {
            return error(HttpStatus.BAD_REQUEST, "Invalid email", "ERR_VALIDATION");
        }

        // Already a Layers user? Short-circuit — don't spam, return their userId so UI can suggest contact.
        Optional<User> existing = userRepository.findByEmailIgnoreCase(email);
        // An address that belongs to a deleted or access-disabled account does not short-circuit;
        // the invitation is still sent.
        if (existing.isPresent() && !existing.get().isDeletedOrAccessDisabled()) {
            return ResponseEntity.ok(EmailInviteResponse.builder()
                    .sent(false)
                    .status("ALREADY_ON_LAYERS")
                    .alreadyOnLayers(true)
                    .userId(existing.get().getId())
                    .build());
        }

        // ── «Пригласить друга в Layers» — через AccountMailer, если он доступен.
        String inviterName = userRepository.findById(currentUser.getId())
                .map(User::getName).filter(n -> !n.isBlank()).orElse("Layers user");
        // The mailer bean takes precedence; when it exists the fallback below never runs.
        if (accountMailer != null) {
            com.eldanix.accountmail.AccountMailer.ContactInvite invite =
                    accountMailer.contactInvite(currentUser.getId(), email);
            // This branch logs the sender id and the mailer's status, not the target address.
            log.info("Contacts: 'Join' letter from user {} -> {}", currentUser.getId(), invite.status());
            // sent and status come straight from the mailer result; a non-null link is returned
            // for manual sending and also sets inviteMail to "manual".
            return ResponseEntity.ok(EmailInviteResponse.builder()
                    .sent(invite.sent())
                    .status(invite.status())
                    .senderDomain(senderDomain())
                    .alreadyOnLayers(false).userId(null)
                    // inviteMail = "manual", когда есть ссылка для ручной отправки
                    .inviteMail(invite.link() == null ? null : "manual")
                    .inviteLink(invite.link())
                    .build());
        }
        // Фолбэк без AccountMailer: приглашение через EmailNotificationService.
        EmailInviteOutcome outcome = emailNotificationService.sendInvitationNow(
                email, email, inviterName, "Layers", frontendEnvConfigService.getFrontendAppBaseUrl());
        log.info("Contacts: 'Join Layers' invite from user {} to {} -> {}", currentUser.getId(), email, outcome);
        // sent is true only for the SENT outcome; status always carries the outcome's enum name.
        return ResponseEntity.ok(EmailInviteResponse.builder()
                .sent(outcome == EmailInviteOutcome.SENT)
                .status(outcome.name())
                .senderDomain(senderDomain())
                .alreadyOnLayers(false).userId(null)
                .build());
    }

    /** Домен отправителя — из адреса «От кого» в настройках почты. null, если почта не настроена. */
    private String senderDomain() {
        // No mail configuration bean means no sender domain is reported.
        if (externalConfig == null) return null;
        // A configured flag of false is treated the same as a missing from address.
        String from = externalConfig.isEmailConfigured() ? externalConfig.getSmtpFrom() : null;
        if (from == null || from.isBlank()) return null;
        // lastIndexOf uses the last '@', so any '@' in a display name before the address does not
        // matter; a value without '@' is used whole.
        int at = from.lastIndexOf('@');
        String domain = at >= 0 ? from.substring(at + 1) : from;
        // Example: a from value of the form Name <box@host> leaves "host>" after the '@', and
        // removing '>' gives "host".
        domain = domain.replace(">", "").trim();
        return domain.isEmpty() ? null : domain;
    }

    // ─── Inviteable workspaces ───────────────────────────────────

    @GetMapping("/contacts/{contactId}/inviteable-workspaces")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Workspaces I own/admin where this contact is NOT yet a member",
            description = "Used by the 'Invite to workspace' picker.")
    public ResponseEntity<Object> inviteableWorkspaces(@PathVariable UUID contactId,
                                                       @CurrentUser UserPrincipal currentUser) {
        // The contact must be live in my own book, otherwise 404.
        Optional<Contact> opt = contactRepository.findByIdAndOwnerIdAndDeletedFalse(contactId, currentUser.getId());
        if (opt.isEmpty()) {
            return error(HttpStatus.NOT_FOUND, "Contact not found", "ERR_NOT_FOUND");
        }
        UUID linkedUserId = opt.get().getLinkedUserId();

        // All workspaces I can invite into.
        List<UUID> myWsIds = findInviteableOwnerWorkspaceIds(currentUser.getId());
        if (myWsIds.isEmpty()) {
            return ResponseEntity.ok(InviteableWorkspacesResponse.builder().items(List.of()).build());
        }

        // Already members of contact's Layers userId.
        Set<UUID> excluded = new HashSet<>(membershipRepository.findAliveWorkspaceIdsForUser(linkedUserId));

        // Active pending invitations to this user (matched by their email).
        User contactUser = userRepository.findById(linkedUserId).orElse(null);
        // If the linked user row is gone, only memberships are excluded; a null or blank email
        // also adds nothing.
        if (contactUser != null) {
            excluded.addAll(activeWorkspaceInvitationItemIds(contactUser.getEmail()));
        }

        // Remaining ids keep the order of my workspace list.
        List<UUID> remaining = myWsIds.stream().filter(id -> !excluded.contains(id)).collect(Collectors.toList());
        if (remaining.isEmpty()) {
            return ResponseEntity.ok(InviteableWorkspacesResponse.builder().items(List.of()).build());
        }

        // Deleted workspaces are dropped here, after the id filtering, so they never appear in the
        // picker.
        List<InviteableWorkspaceDto> items = workspaceRepository.findAllById(remaining).stream()
                .filter(w -> !w.isDeleted())
                .map(InviteableWorkspaceDto::of)
                .collect(Collectors.toList());
        return ResponseEntity.ok(InviteableWorkspacesResponse.builder().items(items).build());
    }

    // ─── Batch ─────────────────────────────────────────────────────────────

    @PostMapping("/contacts/batch")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Resolve up to 100 contact ids in one call (for multi-select chips)")
    public ResponseEntity<Object> batch(@RequestBody BatchContactsRequest request,
                                        @CurrentUser UserPrincipal currentUser) {
        // The ids list itself is required; an empty list is allowed and returns no items.
        if (request == null || request.getIds() == null) {
            return error(HttpStatus.BAD_REQUEST, "ids is required", "ERR_VALIDATION");
        }
        // The size check counts raw strings, invalid ones included, so 101 entries are refused
        // even if half are not UUIDs.
        if (request.getIds().size() > MAX_BATCH_IDS) {
            return error(HttpStatus.BAD_REQUEST, "Max " + MAX_BATCH_IDS + " ids", "ERR_BATCH_LIMIT_EXCEEDED");
        }
        List<UUID> ids = new ArrayList<>();
        for (String s : request.getIds()) {
            try {
                // Unparseable ids are dropped; if none parse, the answer is 200 with an empty item
                // list.
                ids.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // skip invalid uuids silently
            }
        }
        if (ids.isEmpty()) {
            return ResponseEntity.ok(BatchContactsResponse.builder().items(List.of()).build());
        }
        // Ids from another user's book or soft-deleted rows simply do not come back; result order
        // is whatever the repository returns.
        List<Contact> contacts = contactRepository.findByIdInAndOwnerIdAndDeletedFalse(ids, currentUser.getId());
        List<ContactDto> items = toDtoBatch(contacts, currentUser.getId());
        return ResponseEntity.ok(BatchContactsResponse.builder().items(items).build());
    }

    // ─── Blocks (Blacklist) ───────────────────────────────────────

    /**
     * Block a user: the owner's live contact row for the pair flips to BLOCKED, or a new BLOCKED
     * row is created when there is none.
     * Body: { "linkedUserId": UUID }. Returns 201 with the block row (or 200 if already blocked).
     */
    @PostMapping("/blocks")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Block a user (blacklist) — hides them from contacts and denies reach")
    public ResponseEntity<Object> blockUser(@RequestBody CreateContactRequest request,
                                            @CurrentUser UserPrincipal currentUser) {
        // Validation mirrors create: missing or malformed id gives 400, blocking yourself has its
        // own code, an unusable target gives 404.
        UUID ownerId = currentUser.getId();
        if (request == null || request.getLinkedUserId() == null) {
            return error(HttpStatus.BAD_REQUEST, "linkedUserId is required", "ERR_VALIDATION");
        }
        UUID linkedUserId;
        try {
            linkedUserId = UUID.fromString(request.getLinkedUserId());
        } catch (IllegalArgumentException ex) {
            return error(HttpStatus.BAD_REQUEST, "linkedUserId must be a UUID", "ERR_VALIDATION");
        }
        if (linkedUserId.equals(ownerId)) {
            return error(HttpStatus.BAD_REQUEST, "Cannot block yourself", "ERR_SELF_BLOCK");
        }

        Optional<User> userOpt = userRepository.findById(linkedUserId);
        if (userOpt.isEmpty() || userOpt.get().isDeletedOrAccessDisabled()) {
            return error(HttpStatus.NOT_FOUND, "User not found", "ERR_USER_NOT_FOUND");
        }

        java.util.Date now = new java.util.Date();

        // Upsert over the live row, whatever its prior status.
        Contact c = contactRepository.findByOwnerIdAndLinkedUserIdAndDeletedFalse(ownerId, linkedUserId)
                .orElseGet(() -> Contact.builder()
                        .ownerId(ownerId)
                        .linkedUserId(linkedUserId)
                        .requestedBy(ownerId)
                        .createdAt(now)
                        .build());
        // A newly built row has no status yet, so it counts as not blocked and the answer is 201.
        boolean alreadyBlocked = c.getStatus() == ContactStatus.BLOCKED;
        // Any previous status, ACCEPTED, REQUESTED or PENDING, is replaced, and the favourite flag
        // is cleared.
        c.setStatus(ContactStatus.BLOCKED);
        c.setFavorite(false);
        c.setDeleted(false);
        c.setDeletedAt(new java.util.Date(0L));
        c.setRespondedAt(now);
        c.setUpdatedAt(now);
        contactRepository.save(c);

        // If the counterparty has an open request row with me — close it as rejected, so it doesn't resurface.
        contactRepository.findByOwnerIdAndLinkedUserIdAndDeletedFalse(linkedUserId, ownerId)
                .filter(r -> r.getStatus() == ContactStatus.PENDING || r.getStatus() == ContactStatus.REQUESTED)
                .ifPresent(r -> {
                    // The counterparty's open request toward me is closed and soft-deleted; their
                    // ACCEPTED or BLOCKED rows stay as they are.
                    r.setStatus(ContactStatus.REJECTED);
                    r.setDeleted(true);
                    r.setDeletedAt(now);
                    r.setUpdatedAt(now);
                    contactRepository.save(r);
                });

        // Если между нами идёт DM-звонок — завершаем его; ошибки игнорируются.
        if (liveKitService != null) {
            // Any exception from the call teardown is swallowed, so the block itself is still
            // saved and answered.
            try { liveKitService.endActiveDmCallOnBlock(ownerId, linkedUserId); } catch (Exception ignored) {}
        }

        // 200 when the row was already BLOCKED, 201 when this call created the block.
        return ResponseEntity.status(alreadyBlocked ? HttpStatus.OK : HttpStatus.CREATED)
                .body(BlockedUserDto.of(c, userOpt.get()));
    }

    /**
     * Unblock a user — the block flag is removed (not soft-deleted): status BLOCKED → ACCEPTED,
     * the row stays alive. If no BLOCKED row exists for the pair — 204 no-op.
     */
    @DeleteMapping("/blocks/{userId}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Unblock a user — removes the block; does NOT restore them as a contact")
    public ResponseEntity<Object> unblockUser(@PathVariable UUID userId,
                                              @CurrentUser UserPrincipal currentUser) {
        // Only a live BLOCKED row in my own book matches.
        Optional<Contact> opt = contactRepository.findByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
                currentUser.getId(), userId, ContactStatus.BLOCKED);
        if (opt.isEmpty()) {
            // Unblocking someone who is not blocked is a silent 204, so repeated calls are
            // idempotent.
            return ResponseEntity.noContent().build();
        }
        java.util.Date now = new java.util.Date();
        Contact c = opt.get();
        // The row stays live and returns to ACCEPTED in my book; the counterparty's row is not
        // touched.
        c.setStatus(ContactStatus.ACCEPTED);
        c.setDeleted(false);
        c.setDeletedAt(new java.util.Date(0L));
        c.setRespondedAt(now);
        c.setUpdatedAt(now);
        contactRepository.save(c);
        return ResponseEntity.noContent().build();
    }

    /** List of blocked users (blacklist) for the current user. */
    @GetMapping("/blocks")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the users I have blocked")
    public ResponseEntity<List<BlockedUserDto>> listBlocked(@CurrentUser UserPrincipal currentUser) {
        // Newest blocks first.
        List<Contact> blocked = contactRepository.findByOwnerIdAndStatusAndDeletedFalseOrderByCreatedAtDesc(
                currentUser.getId(), ContactStatus.BLOCKED);
        if (blocked.isEmpty()) {
            return ResponseEntity.ok(List.of());
        }
        // Distinct ids, so one bulk user lookup covers all blocked rows.
        List<UUID> userIds = blocked.stream().map(Contact::getLinkedUserId).distinct().collect(Collectors.toList());
        Map<UUID, User> userById = new HashMap<>();
        userRepository.findAllById(userIds).forEach(u -> userById.put(u.getId(), u));
        // A blocked user whose row is not found is passed to BlockedUserDto.of as null.
        List<BlockedUserDto> dtos = blocked.stream()
                .map(c -> BlockedUserDto.of(c, userById.get(c.getLinkedUserId())))
                .collect(Collectors.toList());
        return ResponseEntity.ok(dtos);
    }

    // ─── Mapping helpers ──────────────────────────────────────────────────

    private ContactDto toDto(Contact c) {
        // Contacts without a linked user skip the lookup and map with a null user.
        User u = c.getLinkedUserId() == null ? null : userRepository.findById(c.getLinkedUserId()).orElse(null);
        // Each single-contact mapping runs its own queries for the user, email visibility, invite
        // eligibility, block flags, photo and consent.
        boolean emailVisible = isEmailVisibleSingle(c.getOwnerId(), c.getLinkedUserId(), u);
        // The DTO is wrapped in a one-element list so it passes through the same withCallability
        // step as batch results; that step must run after toContactDto has set the block flags.
        return withCallability(List.of(toContactDto(c, u, computeCanInviteSingle(c, u), emailVisible)),
                c.getOwnerId()).get(0);
    }

    /** Sets counterpartyCanCall: no block either way, and a shared workspace or the counterparty has me as an accepted contact. */
    private List<ContactDto> withCallability(List<ContactDto> dtos, UUID ownerId) {
        // An empty list or a null owner returns the list unchanged.
        if (dtos.isEmpty() || ownerId == null) return dtos;
        // One query per call: the owner ids that findAcceptedOwnerIdsLinkedToMe returns for me.
        java.util.Set<UUID> consented = new java.util.HashSet<>(
                contactRepository.findAcceptedOwnerIdsLinkedToMe(ownerId));
        for (ContactDto dto : dtos) {
            // Combined with AND, so a block-derived false can never be raised. Example: no block,
            // no shared workspace, linked user in consented gives true; no block and neither
            // condition gives false.
            dto.setCounterpartyCanCall(dto.isCounterpartyCanCall() && (dto.isInSharedWorkspace()
                    || (dto.getLinkedUserId() != null && consented.contains(dto.getLinkedUserId()))));
        }
        return dtos;
    }

    private List<ContactDto> toDtoBatchForRequests(List<Contact> contacts, UUID ownerId) {
        // Request lists get exactly the same enrichment as the main list.
        return toDtoBatch(contacts, ownerId);
    }

    /**
     * pending is my own row; both it and the reverse row end up ACCEPTED with the same timestamp.
     */
    private ContactDto acceptPendingContact(Contact pending) {
        java.util.Date now = new java.util.Date();
        pending.setStatus(ContactStatus.ACCEPTED);
        pending.setRespondedAt(now);
        pending.setUpdatedAt(now);

        // Any live reverse row is reused and overwritten whatever its status; a new one is built
        // when none exists.
        Contact reverse = contactRepository.findByOwnerIdAndLinkedUserIdAndDeletedFalse(pending.getLinkedUserId(), pending.getOwnerId())
                .orElseGet(() -> Contact.builder()
                        .ownerId(pending.getLinkedUserId())
                        .linkedUserId(pending.getOwnerId())
                        .favorite(false)
                        .createdAt(now)
                        .build());
        reverse.setStatus(ContactStatus.ACCEPTED);
        // Both rows record the same requester; if mine has none, the linked user is taken as the
        // one who asked.
        reverse.setRequestedBy(pending.getRequestedBy() != null ? pending.getRequestedBy() : pending.getLinkedUserId());
        reverse.setDeleted(false);
        reverse.setDeletedAt(new java.util.Date(0L));
        reverse.setRespondedAt(now);
        reverse.setUpdatedAt(now);
        // The reverse row is saved first because its id goes into the push below.
        Contact savedReverse = contactRepository.save(reverse);
        Contact savedPending = contactRepository.save(pending);
        if (mobilePushService != null) {
            // The linked user is told their request was accepted, with the id of their own row and
            // my user id.
            mobilePushService.pushContactAccepted(pending.getLinkedUserId(), savedReverse.getId(), pending.getOwnerId());
        }
        // Returns my row, fully enriched.
        return toDto(savedPending);
    }

    private void rejectPair(Contact contact, ContactStatus finalStatus) {
        java.util.Date now = new java.util.Date();
        markRequestClosed(contact, finalStatus, now);
        // The reverse row is closed only while it is still REQUESTED or PENDING; ACCEPTED or
        // BLOCKED reverse rows stay.
        contactRepository.findByOwnerIdAndLinkedUserIdAndDeletedFalse(contact.getLinkedUserId(), contact.getOwnerId())
                .filter(reverse -> reverse.getStatus() == ContactStatus.REQUESTED || reverse.getStatus() == ContactStatus.PENDING)
                .ifPresent(reverse -> markRequestClosed(reverse, finalStatus, now));
    }

    private void markRequestClosed(Contact contact, ContactStatus finalStatus, java.util.Date now) {
        // The final status is kept even though the row is soft-deleted, so closed rows still
        // record how they ended.
        contact.setStatus(finalStatus);
        // Soft-deleting takes the row out of every live lookup in this class.
        contact.setDeleted(true);
        contact.setDeletedAt(now);
        contact.setRespondedAt(now);
        contact.setUpdatedAt(now);
        // Saved right away, so callers do not have to save the row again.
        contactRepository.save(contact);
    }

    /**
     * Slim batch mapper for the quick-search dropdown: skips the workspace-invite computation
     * that {@link #toDtoBatch} runs, so {@code canInviteToWorkspace} is always false here.
     */
    private List<ContactDto> toSearchDtoBatch(List<Contact> contacts, UUID ownerId) {
        // Empty input returns an immutable empty list without queries.
        if (contacts.isEmpty()) return List.of();
        // Distinct linked ids keep the user, visibility and block queries to one call each.
        List<UUID> linkedUserIds = contacts.stream().map(Contact::getLinkedUserId).distinct().collect(Collectors.toList());
        Map<UUID, User> userById = new HashMap<>();
        userRepository.findAllById(linkedUserIds).forEach(u -> userById.put(u.getId(), u));
        // Batch-resolve email visibility for all contacts at once.
        Set<UUID> emailVisibleUserIds = findEmailVisibleUserIds(ownerId, linkedUserIds);
        // Block flags in both directions.
        Set<UUID> iBlockedSet = findLinkedUserIdsIBlocked(ownerId, linkedUserIds);
        // Both block directions are loaded as sets here, so each contact's flags are
        // set-membership checks.
        Set<UUID> blockedMeSet = findOwnerIdsWhoBlockedMe(ownerId, linkedUserIds);
        // One photo query for all contacts in the list.
        Map<UUID, java.util.Date> ownPhotoAt = ownPhotoTimestamps(contacts.stream()
                .map(Contact::getId).collect(Collectors.toList()));
        return contacts.stream()
                .map(c -> {
                    User u = userById.get(c.getLinkedUserId());
                    // Missing or disabled users show an email only when the linked id is my own.
                    boolean emailVisible = isEmailVisibleFor(emailVisibleUserIds, u, c.getLinkedUserId(), ownerId);
                    // Presence and last activity are filled only when the email is visible;
                    // otherwise they stay false and null.
                    ContactDto dto = ContactDto.of(c, u, false, emailVisible,
                            emailVisible && onlineUserService.isUserOnline(c.getLinkedUserId()),
                            emailVisible ? lastActiveAt(c.getLinkedUserId()) : null,
                            visibleLastSeen(ownerId, u));
                    // Block flags also set a first counterpartyCanCall value that withCallability
                    // then narrows.
                    applyBlockFlags(dto, c.getLinkedUserId(), iBlockedSet, blockedMeSet);
                    // An own photo replaces the avatar after DTO creation.
                    applyOwnPhoto(dto, ownPhotoAt);
                    return dto;
                })
                .collect(java.util.stream.Collectors.collectingAndThen(
                        java.util.stream.Collectors.toList(), l -> withCallability(l, ownerId)));
    }

    /** Single-contact variant of canInviteToWorkspace. */
    private boolean computeCanInviteSingle(Contact c, User u) {
        // A contact without a linked user can never be invited.
        if (c.getLinkedUserId() == null) return false;
        // Starts from workspaces where the owner has EDIT rights, unlike toDtoBatch, which starts
        // from every alive workspace of the owner.
        List<UUID> myWsIds = findInviteableOwnerWorkspaceIds(c.getOwnerId());
        if (myWsIds.isEmpty()) return false;
        // Workspaces the linked user already belongs to are excluded.
        Set<UUID> excluded = new HashSet<>(membershipRepository.findAliveWorkspaceIdsForUser(c.getLinkedUserId()));
        if (u != null && u.getEmail() != null) {
            // Workspaces with an active invitation to the user's email are excluded too.
            excluded.addAll(activeWorkspaceInvitationItemIds(u.getEmail()));
        }
        // can invite if at least one owner workspace is NOT excluded.
        for (UUID wsId : myWsIds) {
            // Example: EDIT workspaces {a,b}, member of a, invited to b gives false; add workspace
            // c and it gives true.
            if (!excluded.contains(wsId)) return true;
        }
        return false;
    }

    /** Batch path used by {@link #list(String, boolean, int, int, UserPrincipal)} and other array callers. */
    private List<ContactDto> toDtoBatch(List<Contact> contacts, UUID ownerId) {
        // Empty input returns an immutable empty list without queries.
        if (contacts.isEmpty()) return List.of();

        List<UUID> linkedUserIds = contacts.stream().map(Contact::getLinkedUserId).distinct().collect(Collectors.toList());
        Map<UUID, User> userById = new HashMap<>();
        // One bulk lookup; linked ids with no user row get a null user in the mapping below.
        userRepository.findAllById(linkedUserIds).forEach(u -> userById.put(u.getId(), u));

        // Compute canInviteToWorkspace per contact in a single pass:
        //   inviteable_workspace_ids = my_alive_workspace_ids
        //                             - activeMemberships(linkedUser)
        //                             - activeInvitations(linkedUser.email)
        List<UUID> myWsIds = membershipRepository.findAliveWorkspaceIdsForUser(ownerId);
        // Reuses myWsIds, so email visibility costs no second workspace query.
        Set<UUID> emailVisibleUserIds = collectEmailVisibleUserIds(ownerId, linkedUserIds, myWsIds);
        Map<UUID, Boolean> canInviteByContactId = new HashMap<>();

        if (myWsIds.isEmpty()) {
            // Without workspaces nobody can be invited, so every contact maps to false.
            for (Contact c : contacts) canInviteByContactId.put(c.getId(), false);
        } else {
            // Bulk fetch active membership pairs for all linkedUsers in our workspaces.
            Map<UUID, Set<UUID>> excludedByUser = new HashMap<>();
            if (!linkedUserIds.isEmpty()) {
                // The pairs are limited to my workspaces, so each excluded set is a subset of
                // myWsIds, which the size comparison below depends on.
                membershipRepository.findActiveUserWorkspacePairs(linkedUserIds, myWsIds)
                        .forEach(row -> {
                            // Each row is an Object[] pair: user id first, then workspace id.
                            UUID userId = (UUID) row[0];
                            UUID wsId = (UUID) row[1];
                            excludedByUser.computeIfAbsent(userId, k -> new HashSet<>()).add(wsId);
                        });
            }

            // Bulk fetch active Workspace invitations per email.
            List<String> emails = userById.values().stream()
                    .filter(u -> u.getEmail() != null)
                    .map(u -> u.getEmail().toLowerCase())
                    .distinct()
                    .collect(Collectors.toList());
            Map<String, Set<UUID>> excludedByEmail = new HashMap<>();
            if (!emails.isEmpty()) {
                // Invitation pairs arrive as email then workspace id and are grouped by that email
                // string.
                invitationRepository.findActiveWorkspaceInvitationPairs(emails, myWsIds)
                        .forEach(row -> {
                            String email = (String) row[0];
                            UUID wsId = (UUID) row[1];
                            excludedByEmail.computeIfAbsent(email, k -> new HashSet<>()).add(wsId);
                        });
            }

            int myWsCount = myWsIds.size();
            for (Contact c : contacts) {
                Set<UUID> excluded = new HashSet<>();
                Set<UUID> mset = excludedByUser.get(c.getLinkedUserId());
                if (mset != null) excluded.addAll(mset);
                User u = userById.get(c.getLinkedUserId());
                if (u != null && u.getEmail() != null) {
                    // The user's email is lowercased before the lookup, the same way the query
                    // emails were prepared.
                    Set<UUID> iset = excludedByEmail.get(u.getEmail().toLowerCase());
                    if (iset != null) excluded.addAll(iset);
                }
                // Example: 3 workspaces, contact is a member of one and invited to another, so
                // excluded has size 2 < 3 and the result is true.
                canInviteByContactId.put(c.getId(), excluded.size() < myWsCount);
            }
        }

        // Сначала собираем оба множества блоков (по направлениям), потом per-contact
        //  мапим в ContactDto с двумя раздельными флагами.
        Set<UUID> iBlockedSet = findLinkedUserIdsIBlocked(ownerId, linkedUserIds);
        // Both directions are loaded once for all linked ids.
        Set<UUID> blockedMeSet = findOwnerIdsWhoBlockedMe(ownerId, linkedUserIds);
        // One photo query for all contacts in the page.
        Map<UUID, java.util.Date> ownPhotoAt = ownPhotoTimestamps(contacts.stream()
                .map(Contact::getId).collect(Collectors.toList()));

        return contacts.stream()
                .map(c -> {
                    User u = userById.get(c.getLinkedUserId());
                    // Missing or disabled users show an email only when the linked id is my own.
                    boolean emailVisible = isEmailVisibleFor(emailVisibleUserIds, u, c.getLinkedUserId(), ownerId);
                    ContactDto dto = ContactDto.of(c, u,
                            canInviteByContactId.getOrDefault(c.getId(), false), emailVisible,
                            emailVisible && onlineUserService.isUserOnline(c.getLinkedUserId()),
                            emailVisible ? lastActiveAt(c.getLinkedUserId()) : null,
                            visibleLastSeen(ownerId, u));
                    // applyBlockFlags also sets counterpartyCanCall, and withCallability runs
                    // after this map step and combines it with the workspace/consent rule, so a
                    // block still reaches the response.
                    applyBlockFlags(dto, c.getLinkedUserId(), iBlockedSet, blockedMeSet);
                    applyOwnPhoto(dto, ownPhotoAt);
                    return dto;
                })
                // counterpartyCanCall is finalised by withCallability.
                .collect(java.util.stream.Collectors.collectingAndThen(
                        java.util.stream.Collectors.toList(), l -> withCallability(l, ownerId)));
    }

    /** Совпадает ли запрос (после нормализации) с username кандидата. */
    private static boolean isExactUsername(User u, String query) {
        if (u == null || query == null) return false;
        // An empty normalised query never counts as an exact match.
        String normalized = com.eldanix.username.UsernameRules.normalize(query);
        // The stored normalised handle is preferred, and the raw username is normalised only when
        // it is absent.
        String own = u.getUsernameNormalized() != null ? u.getUsernameNormalized()
                : com.eldanix.username.UsernameRules.normalize(u.getUsername());
        // Example: a query that normalises to the candidate's normalised handle moves that
        // candidate to the top of global results.
        return !normalized.isEmpty() && normalized.equals(own);
    }

    /** Из кандидатов (не-контактов) — id с видимым @username для запроса от viewer. Без username-сервиса → пусто. */
    private java.util.Set<UUID> discoverableAmong(UUID viewerId, java.util.Collection<User> candidates) {
        // Without the username service, or with no candidates, nobody's handle counts as visible.
        if (usernameService == null || candidates == null || candidates.isEmpty()) return java.util.Set.of();
        return usernameService.discoverableAmong(viewerId, candidates);
    }

    /** Попадает ли кандидат в глобальный поиск: при видимом handle — всегда; иначе — если имя содержит запрос
     *  или email начинается с него (пустой запрос пропускает всех). Без username-сервиса — всегда. */
    private boolean visibleInSearch(java.util.Set<UUID> handleVisible, User candidate, String query) {
        // Without the username service every candidate is kept, as is a null candidate.
        if (usernameService == null || candidate == null) return true;
        // A user whose handle may be shown stays regardless of how they matched.
        if (handleVisible.contains(candidate.getId())) return true;
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty()) return true;
        String name = candidate.getName() == null ? "" : candidate.getName().toLowerCase(java.util.Locale.ROOT);
        String email = candidate.getEmail() == null ? "" : candidate.getEmail().toLowerCase(java.util.Locale.ROOT);
        // Example: query "alp" keeps a user named "Team Alpha" by name, or one whose email starts
        // with "alp"; a user matched only by a hidden handle is dropped.
        return name.contains(q) || email.startsWith(q);
    }

    // ─── Presence (block) helpers ────────────────────────────────────
    /** Apply iBlockedLinkedUser + blockedByLinkedUser flags to a single ContactDto (slim, без extra joins). */
    private static void applyBlockFlags(ContactDto dto, UUID linkedUserId,
                                        Set<UUID> iBlockedSet, Set<UUID> blockedMeSet) {
        boolean counterpartyBlocked = iBlockedSet.contains(linkedUserId);
        boolean blockedByCounterparty = blockedMeSet.contains(linkedUserId);
        dto.setCounterpartyBlocked(counterpartyBlocked);
        dto.setBlockedByCounterparty(blockedByCounterparty);
        // "can they call me": blocked either way → false.
        dto.setCounterpartyCanCall(!counterpartyBlocked && !blockedByCounterparty);
    }

    /** Subset of given linkedUserIds that CURRENT owner has BLOCKED. Empty collection → empty set. */
    private Set<UUID> findLinkedUserIdsIBlocked(UUID ownerId, java.util.Collection<UUID> linkedUserIds) {
        if (linkedUserIds == null || linkedUserIds.isEmpty()) return Set.of();
        // Copied into a HashSet so the per-contact checks are constant-time.
        return new HashSet<>(contactRepository.findLinkedUserIdsIBlocked(ownerId, linkedUserIds));
    }

    /** Subset of given linkedUserIds where counterparty has BLOCKED current owner. Empty collection → empty set. */
    private Set<UUID> findOwnerIdsWhoBlockedMe(UUID ownerId, java.util.Collection<UUID> linkedUserIds) {
        if (linkedUserIds == null || linkedUserIds.isEmpty()) return Set.of();
        // The repository returns owners who hold me as BLOCKED, limited to the given linked ids.
        return new HashSet<>(contactRepository.findOwnerIdsWhoBlockedMe(ownerId, linkedUserIds));
    }

    // ─── Email visibility helpers ──────────────────────────────────────
    /**
     * Bulk-построить множество linkedUserId-ов, чей email может показать owner'у.
     * Условие: self ∪ shared-alive-workspace.
     * Использует уже-вычисленный список myWsIds — нет повторного membership-query.
     */
    private Set<UUID> collectEmailVisibleUserIds(UUID ownerId, java.util.Collection<UUID> linkedUserIds,
                                                  List<UUID> myWsIds) {
        // Empty input skips all queries.
        if (linkedUserIds == null || linkedUserIds.isEmpty()) return Set.of();
        Set<UUID> visible = new HashSet<>();
        // Self — свой email всегда видимый владельцу.
        if (linkedUserIds.contains(ownerId)) visible.add(ownerId);
        // Shared alive workspace — одним bulk-запросом вместо N × per-user.
        if (myWsIds != null && !myWsIds.isEmpty()) {
            // Only the user id of each pair is kept; one shared workspace is enough to make the
            // email visible.
            membershipRepository.findActiveUserWorkspacePairs(linkedUserIds, myWsIds)
                    .forEach(row -> visible.add((UUID) row[0]));
        }
        return visible;
    }

    /**
     * Как collectEmailVisibleUserIds, но сам загружает мои пространства — только если среди
     * linkedUserIds есть кто-то кроме меня.
     */
    private Set<UUID> findEmailVisibleUserIds(UUID ownerId, java.util.Collection<UUID> linkedUserIds) {
        if (linkedUserIds == null || linkedUserIds.isEmpty()) return Set.of();
        // Example: a list holding only my own id skips the workspace query, since my own email is
        // always visible to me.
        boolean needsWorkspaces = linkedUserIds.stream().anyMatch(id -> !id.equals(ownerId));
        List<UUID> myWsIds = needsWorkspaces
                ? membershipRepository.findAliveWorkspaceIdsForUser(ownerId) : List.of();
        return collectEmailVisibleUserIds(ownerId, linkedUserIds, myWsIds);
    }

    /** Single-pair email-visibility — даёт тот же результат, что {@link #findEmailVisibleUserIds} для одного. */
    private boolean isEmailVisibleSingle(UUID ownerId, UUID linkedUserId, User linkedUser) {
        // A missing or disabled user shows an email only for my own id.
        if (linkedUser == null || linkedUser.isDeletedOrAccessDisabled()) {
            return ownerId.equals(linkedUserId);
        }
        // Visible when the one-element result set is not empty.
        return !findEmailVisibleUserIds(ownerId, List.of(linkedUserId)).isEmpty();
    }

    private static boolean isEmailVisibleFor(Set<UUID> emailVisibleUserIds, User linkedUser,
                                              UUID linkedUserId, UUID ownerId) {
        if (linkedUser == null || linkedUser.isDeletedOrAccessDisabled()) {
            // Missing or disabled user — only my own email stays visible.
            return ownerId.equals(linkedUserId);
        }
        // Live users are visible only if the bulk set contains them.
        return emailVisibleUserIds.contains(linkedUserId);
    }

    /** Slim mapping for single-contact paths (create / get / patch); resolves presence inline. */
    private ContactDto toContactDto(Contact c, User u, boolean canInviteToWorkspace, boolean emailVisible) {
        // Presence and last activity follow email visibility, as in the batch mappers.
        ContactDto dto = ContactDto.of(c, u, canInviteToWorkspace, emailVisible,
                emailVisible && onlineUserService.isUserOnline(c.getLinkedUserId()),
                emailVisible ? lastActiveAt(c.getLinkedUserId()) : null,
                visibleLastSeen(c.getOwnerId(), u));
        // Can THEY call ME: derived from each party's block flag toward the other.
        java.util.UUID owner = c.getOwnerId();
        java.util.UUID other = c.getLinkedUserId();
        // Two existence queries per call, one per direction, because this path has no precomputed
        // block sets.
        boolean counterpartyBlocked = contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
                owner, other, ContactStatus.BLOCKED);
        boolean blockedByCounterparty = contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(
                other, owner, ContactStatus.BLOCKED);
        dto.setCounterpartyBlocked(counterpartyBlocked);
        dto.setBlockedByCounterparty(blockedByCounterparty);
        // toDto passes this DTO through withCallability afterwards, which combines this
        // counterpartyCanCall value with the workspace/consent rule.
        dto.setCounterpartyCanCall(!counterpartyBlocked && !blockedByCounterparty);
        // One photo lookup for this single contact.
        applyOwnPhoto(dto, ownPhotoTimestamps(List.of(c.getId())));
        return dto;
    }

    /** lastActiveAt as Instant (the ContactDto field type) — null when no activity is known. */
    private Instant lastActiveAt(UUID userId) {
        // Null when the online service has no activity recorded for the user.
        Long v = onlineUserService.getLastActivityMillis(userId);
        return v == null ? null : java.time.Instant.ofEpochMilli(v);
    }

    private static String nullToEmpty(String s) {
        // Maps both null and "" to null; any other value, whitespace-only included, is returned
        // unchanged, so these fields never store the empty string.
        return (s == null || s.isEmpty()) ? null : s;
    }

    /** Owner's own label for the contact: trim, blank → null (fallback to the user name), cap to title length. */
    private static String normalizeDisplayName(String s) {
        if (s == null) return null;
        String trimmed = s.trim();
        if (trimmed.isEmpty()) return null;
        // Example: a 125-char label is cut to 120; if char 120 is the high half of a surrogate
        // pair, the cut moves to 119 so no lone surrogate remains.
        if (trimmed.length() <= MAX_DISPLAY_NAME_LENGTH) return trimmed;
        int cut = MAX_DISPLAY_NAME_LENGTH;
        if (Character.isHighSurrogate(trimmed.charAt(cut - 1))) cut--;   // не рвём эмодзи-суррогат
        return trimmed.substring(0, cut);
    }

    /** My alive workspaces where I have EDIT rights. */
    private List<UUID> findInviteableOwnerWorkspaceIds(UUID ownerId) {
        // One permission check per alive workspace, with the user id passed as a string.
        return membershipRepository.findAliveWorkspaceIdsForUser(ownerId).stream()
                .filter(wsId -> accessManager.hasPermission(ownerId.toString(), wsId, AccessRight.EDIT))
                .collect(Collectors.toList());
    }

    /** ItemIds of active workspace invitations for the given email. */
    private Set<UUID> activeWorkspaceInvitationItemIds(String email) {
        if (email == null || email.isBlank()) return Set.of();
        // The item id of a workspace invitation is compared with workspace ids wherever this set
        // is used.
        return invitationRepository.findActiveByEmailAndParentTypeCi(email, ParentType.WORKSPACE).stream()
                .map(Invitation::getItemId)
                .collect(Collectors.toSet());
    }

    private static ResponseEntity<Object> error(HttpStatus status, String msg, String code) {
        // Every error body has the same shape: success false, a message and a machine-readable
        // code.
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, msg, code));
    }
}
