/*
 * Runs a two-party review room around one stored DOCX, XLSX or PPTX attachment. The owner creates
 * the room for a guest address and gets a random link token. The guest enters through that token;
 * a browser other than the bound one also needs a six-digit emailed code. Both sides then comment,
 * pass turns, save tracked edits and agree, and the owner freezes the document, a PDF, the audit
 * trail and a manifest into one zip that both sides sign. The link token, guest session, browser
 * id and codes are stored only as SHA-256 hex, so every lookup hashes the incoming value first.
 * Most state changes lock the room row, check owner id or session hash and status, save the entity
 * and then append an audit event. Mail goes through the optional GuestMail surface when present
 * and the notification outbox otherwise; passports, object-context hooks and the loop are each
 * skipped when absent.
 */
package com.eldanix.externalroom;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.esign.ESignClient;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.util.InMemoryMultipartFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.HtmlUtils;

/** The two-sided room: invitation, access, tracked-change loop and frozen package. */
@Service
@RequiredArgsConstructor
@Slf4j
public class ExternalRoomService {

    /** How long a freshly requested code is valid. */
    static final java.time.Duration CODE_TTL = java.time.Duration.ofMinutes(10);
    /** Five attempts at one code. After that the link is dead, not the code. */
    static final int MAX_CODE_ATTEMPTS = 5;
    /** A code may be *requested* at most once a minute. Protects the mailbox. */
    static final java.time.Duration CODE_RESEND_PAUSE = java.time.Duration.ofSeconds(60);
    /** Sentinel. A real expiry is never the epoch, so the field tells two stories. */
    static final Instant USED_CODE = Instant.EPOCH;

    /** Largest document a guest may save back into the room. */
    static final long MAX_DOCUMENT_BYTES = 50L * 1024 * 1024;
    /** Bounds the invitation email body. */
    public static final int MAX_MESSAGE_CHARS = 1_000;

    /**
     * One extension per ExternalRoomFormat constant, in declaration order; create checks the
     * format through ExternalRoomFormat.of rather than through this list.
     */
    public static final List<String> SUPPORTED_EXTENSIONS = java.util.Arrays.stream(ExternalRoomFormat.values())
            .map(ExternalRoomFormat::extension)
            .toList();

    /**
     * Every zip entry gets this same timestamp, so zipping the same files twice yields the same
     * bytes and the package hash depends only on content and names.
     */
    private static final long ZIP_TIME = 0L;

    /**
     * Room persistence: findLockedById gives the row-locked reads behind lockedOwner and
     * lockedGuest, and the token and session hash finders resolve guests.
     */
    private final ExternalRoomRepository rooms;
    /**
     * Audit trail written by event; history reads it back in creation order, and freeze embeds it
     * in the package.
     */
    private final ExternalRoomAuditRepository audit;
    /**
     * Attachment lookups, content loads, view checks and the content replacement that guest saves
     * go through.
     */
    private final AttachmentService attachments;
    /**
     * Consulted only in create, where the owner must hold EDIT on the attachment.
     */
    private final AccessManager access;
    /**
     * Outbox used when GuestMail is absent or when a direct GuestMail send throws.
     */
    private final EmailNotificationService email;
    /**
     * verify is used by addSignature and sign by signFrozen; a RuntimeException from either
     * becomes a 502 RoomException.
     */
    private final ESignClient esign;
    /**
     * Serialises the audit list and the manifest with the default pretty printer.
     */
    private final ObjectMapper json;
    /**
     * Empty when no passport service bean exists; each use checks presence and enabled before
     * calling it.
     */
    private final java.util.Optional<com.eldanix.passport.DocumentPassportService> passports;
    /** Optional object-context notifications for shares and guest visits. */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.objectcontext.ObjectContextHooks objectContextHooks;

    /**
     * Null when no ExternalRoomLoop bean exists, and each call site checks for null first.
     */
    private ExternalRoomLoop loop;

    /**
     * Setter injection with required=false, so a missing bean leaves loop null instead of failing
     * startup.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setLoop(ExternalRoomLoop loop) {
        this.loop = loop;
    }

    /** Optional mail surface: owner identity, unsubscribes, previews and sending. */
    public interface GuestMail {
        /**
         * True means the guest address opted out; issueInvitation then refuses with 409 before any
         * token is stored.
         */
        boolean suppressed(String email);

        /**
         * The result is passed into the rendered invitation letter.
         */
        String unsubscribeUrl(String email);

        /**
         * Handed to ExternalRoomInvitationLetter.render together with the letter.
         */
        SendLinkMail.Brand brand();

        /**
         * Callers treat a RuntimeException from this lookup the same as an empty result.
         */
        Optional<Owner> owner(UUID ownerId);

        /** The language the recipient chose for her account, if known. */
        default String recipientLang(String email) {
            // The default null makes recipientLanguage fall through to the address and then the
            // owner.
            return null;
        }

        /** A read-only preview link for the attachment, if available. */
        default String previewUrl(UUID attachmentId) {
            // The default null makes the invitation go out without a preview link.
            return null;
        }

        /**
         * Direct send; sendCode and sendFromOwner catch its RuntimeException and queue the letter
         * in the outbox instead.
         */
        void send(String to, String subject, String html,
                  String text, Map<String, String> headers);
    }

    /**
     * name, email and confirmed become the letter's Sender; lang is used by ownerLanguage when the
     * guest's own language cannot be found.
     */
    public record Owner(String name, String email, boolean confirmed, String lang) {}

    /**
     * Read only for the email language in letterLanguage and guestEditorLanguage; both tolerate a
     * null config.
     */
    private final ExternalConfig config;
    /**
     * One SecureRandom shared by link tokens, sessions, salts and six-digit codes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Every time check goes through now(), so replacing this clock through setClock moves
     * expiries, pauses and timestamps together.
     */
    private Clock clock = Clock.systemUTC();

    // Content hashes keyed by storage location, as a bounded access-ordered cache.
    private final Map<String, String> contentSha256 = Collections.synchronizedMap(
            new LinkedHashMap<>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                // With access order on, returning true once a 4097th entry is added drops the
                // least recently read hash, so the map holds at most 4096 entries.
                return size() > 4096;
            }
        });

    /**
     * Carries an HTTP status and a machine-readable code next to the message; error and notFound
     * are the only builders in this class.
     */
    public static class RoomException extends RuntimeException {
        private final HttpStatus status;
        private final String code;

        RoomException(HttpStatus status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public HttpStatus status() { return status; }
        public String code() { return code; }
    }

    /**
     * invitationMail is INVITATION_MAIL_SENT or INVITATION_MAIL_MANUAL as returned by
     * issueInvitation.
     */
    public record Created(ExternalRoom room, String invitationUrl, String invitationMail) {
        public Created(ExternalRoom room, String invitationUrl) {
            // The short form assumes the letter was sent.
            this(room, invitationUrl, INVITATION_MAIL_SENT);
        }

        /** The invitation was not mailed; the owner has to deliver the link herself. */
        public boolean manual() {
            // Compared from the constant side, so a null invitationMail counts as not manual.
            return INVITATION_MAIL_MANUAL.equals(invitationMail);
        }
    }

    /**
     * Returned when the letter was sent directly or queued in the outbox.
     */
    public static final String INVITATION_MAIL_SENT = "sent";
    /**
     * The guest was NOT emailed. The invitation is a link the owner is meant to
     * deliver by another channel.
     */
    public static final String INVITATION_MAIL_MANUAL = "manual";

    /**
     * The link URL and the mail outcome, returned together by issueInvitation.
     */
    private record Invitation(String url, String mail) {}

    /** Optional; rooms work without it. */
    private GuestMail guestMail;

    /**
     * Same optional setter injection as setLoop; without a bean, invitations and codes use the
     * outbox.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setGuestMail(GuestMail guestMail) {
        this.guestMail = guestMail;
    }

    /**
     * session is the raw token, handed out once by enter; the room stores only its hash.
     */
    public record GuestSession(UUID roomId, String session) {}

    /**
     * Where a link click lands: a guest session, or, when another browser already
     * holds the room, the masked guest address and organization.
     */
    public record LinkOpen(GuestSession entered, String guestEmail, String guestOrganization) {
        /** The link was opened in a browser other than the one bound to the room. */
        public boolean otherBrowser() {
            // openByLink fills guestEmail and guestOrganization only on this null branch and a
            // session only on the other.
            return entered == null;
        }
    }

    /**
     * The document rendered as HTML for reading.
     *
     * <p>{@code revisions} tells the page whether there are tracked changes to show.
     */
    public record Reading(String name, String html, boolean revisions) {}

    /**
     * A downloadable file.
     *
     * <p>The media type is derived from the name and only from the name:
     * this value ends up as the Content-Type of a response.
     */
    public record Document(String name, byte[] bytes) {
        /**
         * Names that ExternalRoomFormat.of does not recognise get the generic binary type.
         */
        public String mediaType() {
            return ExternalRoomFormat.of(name)
                    .map(ExternalRoomFormat::mediaType)
                    .orElse("application/octet-stream");
        }
    }

    @Transactional
    public Created create(
            UUID attachmentId,
            UUID ownerId,
            String ownerOrganization,
            String guestEmail,
            String guestOrganization,
            ExternalRoom.Permission permission,
            Instant expiresAt,
            String publicBaseUrl
    ) {
        // Each shorter overload fills one more default on its way to the full form: here no
        // message.
        return create(attachmentId, ownerId, ownerOrganization, guestEmail,
                guestOrganization, permission, expiresAt, publicBaseUrl, null);
    }

    /**
     * Create with an optional {@code message} from the owner to the guest.
     *
     * <p>The message goes only into the invitation letter, not into the frozen package.
     */
    @Transactional
    public Created create(
            UUID attachmentId,
            UUID ownerId,
            String ownerOrganization,
            String guestEmail,
            String guestOrganization,
            ExternalRoom.Permission permission,
            Instant expiresAt,
            String publicBaseUrl,
            String message
    ) {
        // Delegates with the owner keeping the first turn.
        return create(attachmentId, ownerId, ownerOrganization, guestEmail,
                guestOrganization, permission, expiresAt, publicBaseUrl, message, false);
    }

    /**
     * Create, with an explicit choice of who opens first.
     *
     * <p>{@code guestTurnFirst} gives the first turn to the guest. It only means
     * something in tracked-change mode, because view-only has no turn to give.
     */
    @Transactional
    public Created create(
            UUID attachmentId,
            UUID ownerId,
            String ownerOrganization,
            String guestEmail,
            String guestOrganization,
            ExternalRoom.Permission permission,
            Instant expiresAt,
            String publicBaseUrl,
            String message,
            boolean guestTurnFirst
    ) {
        // Delegates without an owner user agent for the loop.
        return create(attachmentId, ownerId, ownerOrganization, guestEmail,
                guestOrganization, permission, expiresAt, publicBaseUrl, message,
                guestTurnFirst, null);
    }

    /**
     * Create, passing the owner's user agent on to the room loop.
     */
    @Transactional
    public Created create(
            UUID attachmentId,
            UUID ownerId,
            String ownerOrganization,
            String guestEmail,
            String guestOrganization,
            ExternalRoom.Permission permission,
            Instant expiresAt,
            String publicBaseUrl,
            String message,
            boolean guestTurnFirst,
            String ownerUa
    ) {
        // A missing, deleted or unviewable attachment and a missing EDIT right all answer 404, so
        // a caller cannot tell which check failed.
        Attachment firstFile = visibleFile(attachmentId, ownerId);
        if (!access.hasPermission(ownerId.toString(), attachmentId, AccessRight.EDIT)) {
            throw error(HttpStatus.NOT_FOUND, "ERR_ITEM_NOT_FOUND", "Attachment not found");
        }
        // A null original name becomes empty so the format check always gets a string.
        String fileName = firstFile.getOriginalFileName() == null ? "" : firstFile.getOriginalFileName();
        if (ExternalRoomFormat.of(fileName).isEmpty()) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_FORMAT",
                    "Для комнаты нужен документ DOCX, XLSX или PPTX");
        }
        // All later time checks use this one instant.
        Instant now = now();
        // The expiry must lie strictly after now and at most 90 days ahead: exactly now plus 90
        // days passes, one second more is rejected.
        if (expiresAt == null || !expiresAt.isAfter(now) || expiresAt.isAfter(now.plus(Duration.ofDays(90)))) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_EXPIRY",
                    "Срок должен быть от текущего времени до 90 дней");
        }
        // Trimmed, lowercased and pattern-checked; a bad address is a 400.
        String safeGuestEmail = normalizeEmail(guestEmail);
        // Blank becomes null; more than MAX_MESSAGE_CHARS after stripping is a 400.
        String safeMessage = optionalMessage(message);
        // Best effort: a security passport for the document being delivered.
        issuePassportForDelivery(firstFile);
        // A null permission defaults to VIEW; blank organizations throw IllegalArgumentException
        // from required.
        ExternalRoom room = ExternalRoom.builder()
                .attachmentId(attachmentId)
                .ownerUserId(ownerId)
                .ownerOrganization(required(ownerOrganization, "ownerOrganization"))
                .guestEmail(safeGuestEmail)
                .guestOrganization(required(guestOrganization, "guestOrganization"))
                .permission(permission == null ? ExternalRoom.Permission.VIEW : permission)
                .expiresAt(expiresAt)
                .build();
        // The guest-first flag only takes effect in TRACKED_EDIT; in VIEW the owner keeps the
        // default turn.
        boolean guestFirst = guestTurnFirst && room.getPermission() == ExternalRoom.Permission.TRACKED_EDIT;
        if (guestFirst) {
            room.setActiveTurn(ExternalRoom.Side.GUEST);
        }
        // The room is first saved inside issueInvitation; a suppressed guest address throws 409
        // before that save.
        Invitation invitation = issueInvitation(room, fileName, publicBaseUrl, safeMessage, "external-room-invite:");
        // Events follow issueInvitation, which has already saved the room.
        event(room, ExternalRoom.Side.OWNER, "ROOM_CREATED", room.getPermission().name());
        if (guestFirst) {
            event(room, ExternalRoom.Side.OWNER, "TURN_PASSED", ExternalRoom.Side.GUEST.name());
        }
        // Optional notification that the owner shared this attachment through a room.
        if (objectContextHooks != null) {
            objectContextHooks.sharedAttachment(ownerId, firstFile, "external_room");
        }
        // The loop gets the owner's user agent passed in by the caller.
        if (loop != null) {
            loop.roomCreated(room, ownerUa);
        }
        // invitation.mail() tells the caller whether she has to deliver the link herself.
        return new Created(room, invitation.url(), invitation.mail());
    }

    /**
     * Best-effort passport for the delivered document.
     *
     * <p>Skipped when the passport service is absent or disabled, or when the
     * content cannot be loaded; any failure is logged and does not stop the room.
     */
    private void issuePassportForDelivery(Attachment file) {
        if (passports.isEmpty()) {
            return;
        }
        if (!passports.get().enabled()) {
            log.info("Delivery passport skipped: attachmentId={} reason=PASSPORT_DISABLED", file.getId());
            return;
        }
        try {
            var content = attachments.loadAttachmentContent(file.getId());
            // An empty array is treated like missing content and skips the passport.
            if (content.isEmpty() || content.get().length == 0) {
                log.info("Delivery passport skipped: attachmentId={} reason=CONTENT_UNAVAILABLE",
                        file.getId());
                return;
            }
            passports.get().issueCurrent(file, content.get());
        } catch (Exception failure) {
            // Logged by class name only, so storage messages stay out of the log.
            log.warn("Delivery passport not issued: attachmentId={} reason={}",
                    file.getId(), failure.getClass().getSimpleName());
        }
    }

    /** Owner-only: issues a new link while the guest has not entered yet. */
    @Transactional
    public Created resendInvitation(UUID roomId, UUID ownerId, String publicBaseUrl) {
        // Row lock first; a room of another owner answers 404.
        ExternalRoom room = lockedOwner(roomId, ownerId);
        // Only OPEN rooms that have not expired accept a resend.
        requireOpen(room);
        // Once the guest has entered, linkConsumedAt is set and a new link is refused with 409.
        if (room.getLinkConsumedAt() != null) {
            throw error(HttpStatus.CONFLICT, "ERR_EXTERNAL_ROOM_GUEST_ENTERED",
                    "Контрагент уже вошёл в комнату");
        }
        // A deleted attachment makes the resend a 404.
        Attachment file = attachments.findAttachmentById(room.getAttachmentId())
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(this::notFound);
        // The resend carries no owner message, and the current millis in the dedup prefix make
        // each resend a distinct outbox key rather than a repeat of the first invite.
        Invitation invitation = issueInvitation(room,
                file.getOriginalFileName() == null ? "" : file.getOriginalFileName(),
                publicBaseUrl, null, "external-room-reinvite:" + now().toEpochMilli() + ":");
        // Audit records only the fact of the resend.
        event(room, ExternalRoom.Side.OWNER, "INVITATION_RESENT", null);
        return new Created(room, invitation.url(), invitation.mail());
    }

    /**
     * Store a new link fingerprint, then send that one link to the guest.
     */
    private Invitation issueInvitation(
            ExternalRoom room,
            String fileName,
            String publicBaseUrl,
            String message,
            String dedupPrefix
    ) {
        // Trailing slashes are stripped, so a base ending in one or more slashes builds the same
        // link as one without.
        String publicBase = required(publicBaseUrl, "publicBaseUrl").replaceAll("/+$", "");
        // Checked before any room state changes, so a refusal leaves the previous link working.
        if (guestMail != null && guestMail.suppressed(room.getGuestEmail())) {
            throw error(HttpStatus.CONFLICT, "ERR_EXTERNAL_ROOM_GUEST_UNSUBSCRIBED",
                    "Контрагент отказался от писем со ссылками на документы");
        }
        // 32 random bytes as unpadded URL-safe Base64 give a 43-character token.
        String invitation = randomUrlToken(32);
        // Only the hash is stored and overwrites the previous one, so an older link stops
        // resolving in byToken.
        room.setInviteTokenHash(sha256(invitation.getBytes(StandardCharsets.UTF_8)));
        // The attempt counter restarts for the new link; this is the reset that lifts the
        // five-attempt lock.
        room.setInviteAttempts(0);
        // Invalidate any earlier code; the guest has to request a fresh one.
        noCode(room);
        // Clearing the binding lets the next human browser that opens the new link become the
        // room's browser.
        room.setGuestBrowserHash(null);
        room.setUpdatedAt(now());
        rooms.save(room);
        // The raw token appears only in this URL and never in storage.
        String invitationUrl = publicBase + "/external-room/" + invitation;
        // With GuestMail present, sendFromOwner decides between sent and manual.
        if (guestMail != null) {
            return new Invitation(invitationUrl,
                    sendFromOwner(room, fileName, invitationUrl, message, dedupPrefix));
        }
        // No guest-mail surface: queue the plain invitation letter.
        String lang = recipientLanguage(room.getGuestEmail(), null);
        // The dedup key is the caller's prefix plus the room id; with guestMail null,
        // recipientLanguage ends at the address TLD or the configured language.
        email.enqueueNotificationEmail(room.getGuestEmail(),
                ReminderTexts.safeSubject(ExternalRoomInvitationLetter.subject(lang), null),
                invitationLetter(room, fileName, invitationUrl, message, lang),
                dedupPrefix + room.getId());
        // The outbox path never reports manual.
        return new Invitation(invitationUrl, INVITATION_MAIL_SENT);
    }

    /** Replace the code with an unusable random one and mark it as used. */
    private void noCode(ExternalRoom room) {
        // A fresh 16-byte salt, stored as 32 hex characters.
        byte[] salt = randomBytes(16);
        room.setInviteCodeSalt(HexFormat.of().formatHex(salt));
        // The code must hash to SOMETHING it can never be typed as: a random
        // token, not a constant. With a random one every reissue is a fresh
        // value nobody can guess even knowing the previous.
        room.setInviteCodeHash(codeHash(salt, randomUrlToken(16)));
        // The sentinel expiry is what checkCode, exchangeInvitation and requirePauseSinceLastCode
        // test to see that no live code exists.
        room.setInviteCodeExpiresAt(USED_CODE);
    }

    private void sendCode(ExternalRoom room, String name, String idempotencyOwner, CodePurpose purpose) {
        byte[] salt = randomBytes(16);
        // Each issue replaces the single stored code, so an entry code and a signing code cannot
        // be live at the same time.
        String code = sixDigitCode();
        room.setInviteCodeSalt(HexFormat.of().formatHex(salt));
        // Stored as SHA-256 of the salt bytes followed by the ASCII digits; the code itself is
        // kept only in the letter.
        room.setInviteCodeHash(codeHash(salt, code));
        // Ten minutes from now; requirePauseSinceLastCode derives the issue time back from this
        // expiry.
        room.setInviteCodeExpiresAt(now().plus(CODE_TTL));
        room.setUpdatedAt(now());
        // Saved before sending, so a failed send still leaves the code live and the resend pause
        // in force.
        rooms.save(room);
        // The code goes only to the stored guest address.
        String lang = recipientLanguage(room.getGuestEmail(), null);
        String subject = codeSubject(code, purpose, lang);
        String[] letter = codeLetter(name, code, purpose, lang);
        // Direct sending first; a success returns and skips the outbox.
        if (guestMail != null) {
            try {
                guestMail.send(room.getGuestEmail(), subject, letter[0], letter[1], java.util.Map.of());
                return;
            } catch (RuntimeException sendFailed) {
                // The failure is logged and control falls through to the outbox.
                log.warn("[ExternalRoom] code letter failed room={}: {}",
                        room.getId(), sendFailed.toString());
            }
        }
        // The outbox key is the caller's prefix plus room id; callers put the current millis in
        // the prefix so repeated requests are not collapsed into one.
        email.enqueueNotificationEmail(room.getGuestEmail(), subject, letter[0],
                idempotencyOwner + room.getId());
    }

    /** Check a guest's code against the stored hash, counting failed attempts. */
    private void checkCode(ExternalRoom room, String supplied) {
        // An issued link carries no code until one is requested; a guessed
        // "000000" must not match the placeholder. The guest has to request one.
        if (USED_CODE.equals(room.getInviteCodeExpiresAt())) {
            // Refused before the attempt counter is touched, so probing without a code costs
            // nothing.
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_CODE_NEEDED",
                    "Сначала запросите код");
        }
        // After five wrong codes this answers 404, as does requestNewCode, until issueInvitation
        // resets the counter.
        if (room.getInviteAttempts() >= MAX_CODE_ATTEMPTS) {
            throw notFound();
        }
        // Expiry is exclusive: a code checked at exactly its expiry instant is already stale.
        if (!now().isBefore(room.getInviteCodeExpiresAt())) {
            throw error(HttpStatus.GONE, "ERR_EXTERNAL_ROOM_CODE_EXPIRED",
                    "Код устарел — запросите новый");
        }
        // The supplied code is rehashed with the stored salt so both sides are comparable.
        byte[] salt = HexFormat.of().parseHex(room.getInviteCodeSalt());
        byte[] stored = HexFormat.of().parseHex(room.getInviteCodeHash());
        // Whitespace is removed, so "123 456" matches 123456; a null code is hashed as empty text.
        byte[] provided = HexFormat.of().parseHex(codeHash(salt, supplied == null ? "" : supplied.replaceAll("\\s", "")));
        // Constant-time comparison of the two digests.
        if (!MessageDigest.isEqual(stored, provided)) {
            // The failure is counted and saved; the methods calling checkCode use noRollbackFor
            // RoomException, so this save survives the 401 thrown next.
            room.setInviteAttempts(room.getInviteAttempts() + 1);
            room.setUpdatedAt(now());
            rooms.save(room);
            throw error(HttpStatus.UNAUTHORIZED, "ERR_EXTERNAL_ROOM_INVITE",
                    "Ссылка или код недействительны");
        }
        // One code, one use. A replay of the same code must not be valid twice.
        room.setInviteCodeExpiresAt(USED_CODE);
        // Success changes are not saved here; enter and signFrozen save the room afterwards.
        room.setInviteAttempts(0);
    }

    private String sendFromOwner(ExternalRoom room, String fileName,
                                 String invitationUrl, String message, String idempotencyOwner) {
        Optional<Owner> resolved;
        try {
            // A failing owner lookup is treated as an unknown owner rather than a failed
            // invitation.
            resolved = guestMail.owner(room.getOwnerUserId());
        } catch (RuntimeException sourceUnavailable) {
            resolved = Optional.empty();
        }
        ReminderTexts.Letter letter;
        try {
            // A null owner renders the letter without a sender.
            letter = invitation(room, fileName, invitationUrl, message, resolved.orElse(null));
        } catch (ReminderTexts.ManualOnly unconfirmed) {
            log.info("[ExternalRoom] owner not confirmed, invitation is manual room={}", room.getId());
            // No mail goes out, but the new link token is already stored, so the owner's copy of
            // the URL is the only way in.
            return INVITATION_MAIL_MANUAL;
        }
        try {
            // The letter sends itself through GuestMail.send, carrying its own headers.
            letter.send(guestMail::send, room.getGuestEmail());
        } catch (RuntimeException sendFailed) {
            // Direct sending failed: queue the same letter in the outbox instead.
            log.warn("[ExternalRoom] letter with headers failed room={}: {}",
                    room.getId(), sendFailed.toString());
            // The fallback keeps subject, both bodies, sender name, reply-to and unsubscribe link
            // of the same letter.
            email.enqueueLetter(room.getGuestEmail(),
                    letter.subject(), letter.html(), letter.text(),
                    letter.fromName(), letter.replyTo(), letter.unsubscribeUrl(),
                    idempotencyOwner + room.getId());
        }
        // Reached both after a direct send and after queueing.
        return INVITATION_MAIL_SENT;
    }

    ReminderTexts.Letter invitation(ExternalRoom room, String fileName,
                                    String invitationUrl, String message, Owner owner) {
        // The owner is passed so her language can serve as a fallback.
        String lang = recipientLanguage(room.getGuestEmail(), owner);
        // Optional read-only preview link; its absence makes a plainer letter,
        // never a failed invitation.
        String readUrl = null;
        try {
            readUrl = guestMail.previewUrl(room.getAttachmentId());
        } catch (RuntimeException downstreamIsDown) {
            // The letter goes out without the preview.
        }
        // An unknown owner yields a null Sender.
        ReminderTexts.Sender sender = owner == null ? null
                : new ReminderTexts.Sender(owner.name(), owner.email(), owner.confirmed());
        // The letter is written in the recipient's language, not the sender's.
        return ExternalRoomInvitationLetter.render(
                new ExternalRoomInvitationLetter.Letter(lang, sender,
                        room.getOwnerOrganization(), fileName, room.getPermission(),
                        room.getExpiresAt(), message, invitationUrl, readUrl,
                        guestMail.unsubscribeUrl(room.getGuestEmail())),
                guestMail.brand());
    }

    /**
     * Which language to write to the recipient in: her declared account
     * language first, then the country of her address, then the owner's
     * language or the configured one.
     */
    String recipientLanguage(String recipientEmail, Owner owner) {
        String declared = null;
        try {
            // Without GuestMail the declared language is skipped entirely.
            declared = guestMail == null ? null : guestMail.recipientLang(recipientEmail);
        } catch (RuntimeException downstreamIsDown) {
            // Optional enrichment; fall through to the other sources.
        }
        if (declared != null && !declared.isBlank()) {
            // Normalised by ExternalRoomInvitationLetter.lang; for example a guest with no
            // declared language at an address under ".es" gets "es" before the owner's language is
            // looked at.
            return ExternalRoomInvitationLetter.lang(declared);
        }
        String fromAddress = languageByAddress(recipientEmail);
        if (fromAddress != null) {
            return fromAddress;
        }
        return ownerLanguage(owner);
    }

    /** ccTLD -> language. Only where the country actually implies it. */
    private static final Set<String> RU_TLD = Set.of("ru", "xn--p1ai", "su", "by", "kz", "kg");
    private static final Set<String> ES_TLD = Set.of("es", "mx", "ar", "co", "cl", "pe", "ve",
            "ec", "uy", "py", "bo", "cr", "gt", "hn", "ni", "pa", "sv", "do", "cu");
    private static final Set<String> EN_TLD = Set.of("uk", "us", "au", "ca", "nz", "ie", "ph", "sg", "za", "in");

    /**
     * The language behind an address, when its TLD names one.
     *
     * <p>Deliberately conservative. {@code .com} and {@code .de} are not in
     * here: an address is evidence, not proof, so it only decides a language
     * where the country strongly implies it. Everything else returns null and
     * the decision moves down the list.
     */
    static String languageByAddress(String email) {
        if (email == null) {
            return null;
        }
        // The domain is taken after the last '@'.
        int at = email.lastIndexOf('@');
        // No '@' or nothing after it gives null, so the caller moves to the owner's language.
        if (at < 0 || at == email.length() - 1) {
            return null;
        }
        // Trimmed and lowercased with the root locale so table lookups are case-insensitive.
        String domain = email.substring(at + 1).trim().toLowerCase(java.util.Locale.ROOT);
        if (domain.endsWith(".\u0440\u0444")) {
            return "ru";                                  // Cyrillic .рф domain
        }
        int dot = domain.lastIndexOf('.');
        // Only the last label counts: a domain ending ".co.uk" gives "uk" and so "en", not the
        // "co" before it; a domain with no dot is taken whole.
        String tld = dot < 0 ? domain : domain.substring(dot + 1);
        if (RU_TLD.contains(tld)) {
            return "ru";
        }
        if (ES_TLD.contains(tld)) {
            return "es";
        }
        if (EN_TLD.contains(tld)) {
            return "en";
        }
        // Any domain outside the three tables, such as one under ".com", decides nothing.
        return null;
    }

    private String ownerLanguage(Owner owner) {
        // A blank owner language counts as none.
        if (owner != null && owner.lang() != null && !owner.lang().isBlank()) {
            return ExternalRoomInvitationLetter.lang(owner.lang());
        }
        // Falls back to the configured letter language, which is "ru" or "en".
        return letterLanguage();
    }

    /** Sends the guest a fresh six-digit code for opening the room in a new browser. */
    @Transactional
    public void requestNewCode(String token, String publicBaseUrl) {
        // byToken hashes the token and re-reads the room under a row lock.
        ExternalRoom room = byToken(token);
        // Frozen rooms still accept code requests; closed, revoked or expired ones answer 404.
        requireOpenOrFrozen(room);
        // Same five-attempt lock as checkCode, so a locked link cannot request more codes.
        if (room.getInviteAttempts() >= MAX_CODE_ATTEMPTS) {
            throw notFound();
        }
        // Rate limit, so the guest's mailbox is not flooded.
        requirePauseSinceLastCode(room);
        // fileName answers 404 if the attachment was deleted; the millis in the prefix keep each
        // request a separate outbox entry.
        sendCode(room, fileName(room), "external-room-code:" + now().toEpochMilli() + ":", CodePurpose.NEW_BROWSER);
        // The request is audited on the guest side.
        event(room, ExternalRoom.Side.GUEST, "CODE_REQUESTED", null);
    }

    /**
     * At most one code per {@link #CODE_RESEND_PAUSE}.
     *
     * <p>The issue time is derived from expiry, so this needs no column.
     */
    private void requirePauseSinceLastCode(ExternalRoom room) {
        // With no live code the issue time counts as the epoch, so the pause always passes; after
        // a code is used the guest may request another at once.
        Instant lastIssued = room.getInviteCodeExpiresAt() == null
                || USED_CODE.equals(room.getInviteCodeExpiresAt())
                ? Instant.EPOCH
                : room.getInviteCodeExpiresAt().minus(CODE_TTL);
        // Example: a code expiring at 12:10:00 was issued at 12:00:00, so the next request is
        // allowed from 12:01:00 and earlier ones get 429.
        if (now().isBefore(lastIssued.plus(CODE_RESEND_PAUSE))) {
            throw error(HttpStatus.TOO_MANY_REQUESTS, "ERR_EXTERNAL_ROOM_CODE_TOO_SOON",
                    "Код уже отправлен — подождите минуту");
        }
    }

    /** The original name of the room's attachment, or empty. */
    private String fileName(ExternalRoom room) {
        // A deleted attachment is a 404 even though the room exists.
        Attachment file = attachments.findAttachmentById(room.getAttachmentId())
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(this::notFound);
        return file.getOriginalFileName() == null ? "" : file.getOriginalFileName();
    }

    private ExternalRoom byToken(String token) {
        // required trims the token, so whitespace around it does not change the hash.
        String tokenHash = sha256(required(token, "token").getBytes(StandardCharsets.UTF_8));
        // Unlocked lookup by hash; an unknown or replaced token answers 404.
        ExternalRoom found = rooms.findByInviteTokenHash(tokenHash).orElseThrow(this::notFound);
        // Re-read by id under a row lock, so the state checks that follow run against the locked
        // row.
        return locked(found.getId());
    }

    /**
     * Enter the room through the invitation link.
     *
     * <p>The first human browser to open the link is bound to the room. Another
     * browser gets no session, only the masked guest address, and has to
     * confirm with a code.
     */
    @Transactional
    public LinkOpen openByLink(String token, String browserId, String userAgent) {
        ExternalRoom room = byToken(token);
        requireOpenOrFrozen(room);
        // The browser id is required and trimmed; more than 200 characters throws
        // IllegalArgumentException.
        String browser = required(browserId, "browser");
        if (browser.length() > 200) {
            throw new IllegalArgumentException("browser");
        }
        // Only the hash of the browser id is stored and compared.
        String hash = sha256(browser.getBytes(StandardCharsets.UTF_8));
        // Detection of automated user agents such as link scanners.
        boolean automated = com.eldanix.sendlink.SendLinkAnalytics.automated(userAgent);
        // An unbound room binds the first non-automated browser; an automated opener still enters
        // below but leaves the room unbound.
        if (room.getGuestBrowserHash() == null) {
            // A link scanner may be the first thing to touch the link; it must
            // not decide which browser belongs to the room.
            if (!automated) {
                room.setGuestBrowserHash(hash);
            }
        } else if (!MessageDigest.isEqual(
                room.getGuestBrowserHash().getBytes(StandardCharsets.US_ASCII),
                hash.getBytes(StandardCharsets.US_ASCII))) {
            // The other-browser visit is audited, and no session is created.
            event(room, ExternalRoom.Side.GUEST, "OTHER_BROWSER", null);
            // Masked address, so the recipient can tell which mailbox to check.
            return new LinkOpen(null, maskEmail(room.getGuestEmail()), room.getGuestOrganization());
        }
        // The bound browser, or one that has just been bound, enters and gets a fresh session.
        return new LinkOpen(enter(room, userAgent), null, null);
    }

    /**
     * The owner's name, looked up through the guest-mail surface.
     *
     * <p>Best effort: the page still works when the lookup is unavailable.
     */
    public Optional<String> ownerName(ExternalRoom room) {
        // Without GuestMail there is no way to look up the owner.
        if (guestMail == null) {
            return Optional.empty();
        }
        try {
            // A blank name is dropped so callers fall back to the organization.
            return guestMail.owner(room.getOwnerUserId())
                    .map(Owner::name)
                    .filter(name -> name != null && !name.isBlank());
        } catch (RuntimeException sourceUnavailable) {
            return Optional.empty();
        }
    }

    /**
     * Her own address, first letter and domain kept \u2014 exactly enough for the
     * recipient to place the mail.
     */
    static String maskEmail(String email) {
        // Anything without an '@' masks to empty text.
        if (email == null || !email.contains("@")) {
            return "";
        }
        // Uses the first '@', unlike languageByAddress.
        int at = email.indexOf('@');
        return email.charAt(0) + "\u2022\u2022\u2022" + email.substring(at);
    }

    @Transactional(noRollbackFor = RoomException.class)
    public GuestSession exchangeInvitation(String token, String code) {
        // No user agent and no browser id, so the browser binding is left unchanged.
        return exchangeInvitation(token, code, null, null);
    }

    /** The user agent is passed on to the room loop. */
    @Transactional(noRollbackFor = RoomException.class)
    public GuestSession exchangeInvitation(String token, String code, String userAgent) {
        // No browser id, so the browser binding is left unchanged.
        return exchangeInvitation(token, code, userAgent, null);
    }

    @Transactional(noRollbackFor = RoomException.class)
    public GuestSession exchangeInvitation(String token, String code, String userAgent, String browserId) {
        // Token lookup and row lock, as in openByLink.
        ExternalRoom room = byToken(token);
        // Frozen rooms still let the guest enter with a code.
        requireOpenOrFrozen(room);
        if (USED_CODE.equals(room.getInviteCodeExpiresAt())) {
            // No code was requested: answered before the attempt counter is touched.
            throw notFound();
        }
        // Throws on a wrong, stale or locked code; the counted failure is kept by noRollbackFor.
        checkCode(room, code);
        // The code proves the guest, so this browser becomes the room's browser.
        if (browserId != null && !browserId.isBlank() && browserId.length() <= 200) {
            room.setGuestBrowserHash(sha256(browserId.getBytes(StandardCharsets.UTF_8)));
        }
        // enter saves the room, which also persists the consumed code from checkCode.
        return enter(room, userAgent);
    }

    private GuestSession enter(ExternalRoom room, String userAgent) {
        // A new random session on every entry.
        String session = randomUrlToken(32);
        // linkConsumedAt is set only on the first entry; from then on resendInvitation refuses.
        boolean reEntry = room.getLinkConsumedAt() != null;
        if (!reEntry) {
            room.setLinkConsumedAt(now());
        }
        // Replacing the hash ends any earlier guest session, since lockedGuest and bySession
        // compare against this value.
        room.setGuestSessionHash(sha256(session.getBytes(StandardCharsets.UTF_8)));
        room.setUpdatedAt(now());
        rooms.save(room);
        // First entry and return visits are audited under different actions.
        event(room, ExternalRoom.Side.GUEST, reEntry ? "GUEST_RETURNED" : "GUEST_ENTERED", null);
        if (loop != null) {
            // The loop learns whether this was a return visit and which user agent entered.
            loop.guestEntered(room, reEntry, userAgent);
        }
        if (objectContextHooks != null) {
            // The hook gets the attachment whenever it exists, without the deleted filter used
            // elsewhere.
            attachments.findAttachmentById(room.getAttachmentId()).ifPresent(objectContextHooks::guestOpened);
        }
        return new GuestSession(room.getId(), session);
    }

    /** Sends the guest a code for signing the frozen package; returns the masked address. */
    @Transactional
    public String requestSignCode(UUID roomId, String guestSession) {
        // Row lock plus session check; there is no expiry or status check before the frozen test.
        ExternalRoom room = lockedGuest(roomId, guestSession);
        // Only a frozen room with a stored package can be signed, so anything else answers 404.
        if (room.getStatus() == ExternalRoom.Status.FROZEN && room.getFrozenPackage() != null) {
            // The same one-minute pause as entry codes, because both share the single stored code.
            requirePauseSinceLastCode(room);
            // The signing code replaces any pending entry code.
            sendCode(room, fileName(room), "external-room-sign-code:" + now().toEpochMilli() + ":",
                    CodePurpose.SIGN);
            event(room, ExternalRoom.Side.GUEST, "SIGN_CODE_REQUESTED", null);
            // Only the masked address leaves the service: the dialog has to say
            // which mailbox to open.
            return maskEmail(room.getGuestEmail());
        }
        throw notFound();
    }

    @Transactional(readOnly = true)
    public ExternalRoom ownerRoom(UUID roomId, UUID ownerId) {
        // Read without a row lock.
        ExternalRoom room = rooms.findById(roomId).orElseThrow(this::notFound);
        // Another owner's room answers 404, the same as a missing one; no status check follows, so
        // closed rooms stay readable to the owner.
        if (!room.getOwnerUserId().equals(ownerId)) {
            throw notFound();
        }
        return room;
    }

    @Transactional(readOnly = true)
    public ExternalRoom guestRoom(UUID roomId, String guestSession) {
        // The room is found through the session hash, not the id.
        ExternalRoom room = bySession(guestSession);
        // A session for a different room answers 404.
        if (!room.getId().equals(roomId)) {
            throw notFound();
        }
        // Closed, revoked and expired rooms are hidden from the guest.
        requireOpenOrFrozen(room);
        return room;
    }

    @Transactional(readOnly = true)
    public List<ExternalRoomAuditEvent> history(ExternalRoom room) {
        // Oldest event first.
        return audit.findByRoomIdOrderByCreatedAtAsc(room.getId());
    }

    @Transactional(readOnly = true)
    public Document documentForGuest(UUID roomId, String guestSession) throws Exception {
        // Session, room id and status are validated before any content is read.
        ExternalRoom room = guestRoom(roomId, guestSession);
        Attachment file = attachments.findAttachmentById(room.getAttachmentId())
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(this::notFound);
        // Missing stored content answers 404.
        byte[] content = attachments.loadAttachmentContent(file.getId()).orElseThrow(this::notFound);
        ExternalRoomFormat format = formatOf(file);
        // For tracked-change formats the delivered copy passes through
        // ExternalRoomDocx.withTrackRevisions; the stored attachment is not replaced here.
        if (format.trackedChanges()) {
            content = ExternalRoomDocx.withTrackRevisions(content);
        }
        // safeName swaps slashes and supplies the format's fallback name when the original name is
        // blank.
        return new Document(safeName(file.getOriginalFileName(), format.fallbackName()), content);
    }

    /**
     * The document rendered as HTML for reading, and whether it has revisions.
     * A document that cannot be rendered yields empty HTML.
     */
    @Transactional(readOnly = true)
    public Reading readingForGuest(UUID roomId, String guestSession) throws Exception {
        ExternalRoom room = guestRoom(roomId, guestSession);
        Attachment file = attachments.findAttachmentById(room.getAttachmentId())
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(this::notFound);
        byte[] content = attachments.loadAttachmentContent(file.getId()).orElseThrow(this::notFound);
        ExternalRoomFormat format = formatOf(file);
        String name = safeName(file.getOriginalFileName(), format.fallbackName());
        try {
            // Both calls parse the content; a BadDocument from either yields empty HTML, while
            // other exceptions propagate.
            return new Reading(name, ExternalRoomPdf.readingHtml(format, content),
                    ExternalRoomPdf.hasRevisions(format, content));
        } catch (ExternalRoomPdf.BadDocument damaged) {
            // Unreadable document: show nothing rather than fail.
            return new Reading(name, "", false);
        }
    }

    /** The format of the room's document, if it still exists and is supported. */
    @Transactional(readOnly = true)
    public java.util.Optional<ExternalRoomFormat> formatOf(ExternalRoom room) {
        // Empty when the attachment is gone, deleted or its name maps to no supported format.
        return attachments.findAttachmentById(room.getAttachmentId())
                .filter(candidate -> !candidate.isDeleted())
                .flatMap(file -> ExternalRoomFormat.of(file.getOriginalFileName()));
    }

    /**
     * The latest passport of the room's document with its verification status
     * against the stored content; CONTENT_UNAVAILABLE when it cannot be checked.
     */
    public java.util.Optional<Map<String, Object>> securityPassport(ExternalRoom room) {
        // Empty means passports are off or no room was given; NOT_ISSUED and the status map are
        // the two other outcomes.
        if (passports.isEmpty() || !passports.get().enabled() || room == null) {
            return java.util.Optional.empty();
        }
        // Only the latest passport of the attachment is checked.
        return passports.get().latestForAttachment(room.getAttachmentId())
                .map(passport -> {
                    // This status stays when the stored content cannot be hashed or the check
                    // throws.
                    String status = "CONTENT_UNAVAILABLE";
                    try {
                        // Hashes the stored content, not the copy handed to the guest.
                        String contentSha256 = carriedSha256(room);
                        if (contentSha256 != null) {
                            var verification = passports.get().verify(passport, contentSha256);
                            // A failed check reports the verifier's reason instead of VALID.
                            status = verification.valid() ? "VALID" : verification.reason();
                        }
                    } catch (Exception e) {
                        // Best effort; the status stays CONTENT_UNAVAILABLE.
                    }
                    return Map.of("passport", passport, "status", status);
                })
                .or(() -> java.util.Optional.of(Map.of("status", "NOT_ISSUED")));
    }

    /**
     * SHA-256 of the stored content, cached by storage type and stored file name.
     * Null when the attachment or its content is unavailable.
     */
    private String carriedSha256(ExternalRoom room) throws IOException {
        // Unlike most lookups here, a deleted attachment is still hashed.
        Attachment file = attachments.findAttachmentById(room.getAttachmentId()).orElse(null);
        if (file == null || file.getFileName() == null) {
            return null;
        }
        // The cache key is storage type plus stored file name, not the attachment id or original
        // name.
        String identity = file.getStorageType() + ":" + file.getFileName();
        String cached = contentSha256.get(identity);
        // A cache hit skips loading the content.
        if (cached != null) {
            return cached;
        }
        java.util.Optional<byte[]> content = attachments.loadAttachmentContent(file.getId());
        if (content.isEmpty()) {
            return null;
        }
        String computed = sha256(content.get());
        // The synchronized map locks on itself, so this block takes the same monitor as its own
        // get and put.
        synchronized (contentSha256) {
            contentSha256.put(identity, computed);
        }
        return computed;
    }

    private static ExternalRoomFormat formatOf(Attachment file) {
        // create rejects unsupported formats; DOCX is only a fallback.
        return ExternalRoomFormat.of(file.getOriginalFileName()).orElse(ExternalRoomFormat.DOCX);
    }

    /**
     * WOPI file info for the guest's editor session, after room, session and
     * status validation.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> guestWopiInfo(UUID roomId, String guestSession) throws Exception {
        // Validates the session; documentForGuest below repeats the same check.
        ExternalRoom room = guestRoom(roomId, guestSession);
        // The delivered copy, after withTrackRevisions for tracked formats.
        Document document = documentForGuest(roomId, guestSession);
        // Only the party whose turn it is may write \u2014 the same rule that
        // saveGuestDocument enforces.
        boolean canWrite = room.getPermission() == ExternalRoom.Permission.TRACKED_EDIT
                && room.getActiveTurn() == ExternalRoom.Side.GUEST;
        // Insertion order is kept in the map.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("BaseFileName", document.name());
        // Size and Version describe the delivered bytes, so Version changes with every saved edit.
        info.put("Size", document.bytes().length);
        info.put("Version", sha256(document.bytes()));
        // A stable user id per room, with no guest address in it.
        info.put("UserId", "external-room-guest:" + room.getId());
        info.put("UserFriendlyName", room.getGuestOrganization());
        if (room.getPermission() == ExternalRoom.Permission.TRACKED_EDIT) {
            // Present only in tracked-change rooms.
            info.put("A4ForceTrackChanges", true);
        }
        // The write flags all follow canWrite; locking is advertised whatever the turn.
        info.put("UserCanWrite", canWrite);
        info.put("ReadOnly", !canWrite);
        info.put("SupportsLocks", true);
        info.put("SupportsUpdate", canWrite);
        info.put("SupportsRename", false);
        info.put("DisablePrint", false);
        info.put("DisableExport", false);
        // Hash of the stored content, read through the shared cache.
        String storedSha256 = carriedSha256(room);
        // Passport fields are added only when the service is present, enabled and has a passport
        // for the attachment.
        passports
                .filter(com.eldanix.passport.DocumentPassportService::enabled)
                .flatMap(service -> service.latestForAttachment(room.getAttachmentId()))
                .ifPresent(passport -> {
            info.put("SecurityPassport", passport);
            var verification = passports.get().verify(passport, storedSha256);
            info.put("SecurityPassportStatus",
                    verification.valid() ? "VALID" : verification.reason());
        });
        return info;
    }

    /** Persist edits from the guest's editor session back to the document. */
    @Transactional
    public void saveGuestDocument(UUID roomId, String guestSession, byte[] edited, boolean trackedChanges)
            throws Exception {
        // Row lock and session check before anything is read.
        ExternalRoom room = lockedGuest(roomId, guestSession);
        // Closed, revoked, frozen or expired rooms refuse saves with 404.
        requireOpen(room);
        Attachment file = attachments.findAttachmentById(room.getAttachmentId())
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(this::notFound);
        ExternalRoomFormat format = formatOf(file);
        // Three refusals share one 409: a room not in TRACKED_EDIT, a turn held by the owner, or a
        // tracked-change format saved without the tracked flag.
        if (room.getPermission() != ExternalRoom.Permission.TRACKED_EDIT
                || room.getActiveTurn() != ExternalRoom.Side.GUEST
                || (format.trackedChanges() && !trackedChanges)) {
            throw error(HttpStatus.CONFLICT, "ERR_EXTERNAL_ROOM_TURN",
                    format.trackedChanges()
                            ? "Правка вне хода или без режима исправлений"
                            : "Правка вне хода");
        }
        // One byte up to MAX_DOCUMENT_BYTES (52,428,800 bytes) is accepted; empty or larger is a
        // 400.
        if (edited == null || edited.length == 0 || edited.length > MAX_DOCUMENT_BYTES) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_DOCUMENT",
                    "Недопустимый документ");
        }
        // The bytes must match the format's own signature check.
        if (!format.looksLike(edited)) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_DOCUMENT",
                    "Файл не похож на " + format.extension().toUpperCase(java.util.Locale.ROOT));
        }
        if (format.trackedChanges()) {
            // Only formats with tracked changes are checked for untracked edits.
            byte[] original = attachments.loadAttachmentContent(file.getId()).orElse(null);
            // The stored original and the edit are compared, and the returned text names the first
            // untracked change.
            java.util.Optional<String> untracked = ExternalRoomDocx.untrackedChange(original, edited);
            if (untracked.isPresent()) {
                // An edit with untracked changes is refused with 403, and its description is put
                // into the message.
                throw error(HttpStatus.FORBIDDEN, "ERR_EXTERNAL_ROOM_UNTRACKED",
                        "Правка без режима исправлений не сохраняется: включите «Записывать исправления» (" + untracked.get() + ")");
            }
        }
        // The edited bytes replace the attachment content under its cleaned original name and
        // content type, passing the room owner's id.
        Attachment saved = attachments.replaceAttachmentContent(
                file, new InMemoryMultipartFile("file", safeName(file.getOriginalFileName(), format.fallbackName()),
                        file.getContentType(), edited), room.getOwnerUserId(), null);
        // Any saved edit withdraws both agreements, so freeze needs a fresh agree from each side.
        room.setOwnerAgreed(false);
        room.setGuestAgreed(false);
        room.setUpdatedAt(now());
        rooms.save(room);
        if (format.trackedChanges()) {
            // Tracked formats are audited with the content hash of the edit.
            event(room, ExternalRoom.Side.GUEST, "DOCUMENT_SAVED_TRACKED", "sha256=" + sha256(edited));
        } else {
            // Formats without tracked changes are recorded by version.
            Long versionNumber = saved == null ? null : saved.getVersion();
            event(room, ExternalRoom.Side.GUEST, "DOCUMENT_SAVED_VERSION",
                    (versionNumber == null ? "" : "version=" + versionNumber + " ")
                            + "sha256=" + sha256(edited));
        }
    }

    @Transactional
    public void comment(UUID roomId, ExternalRoom.Side side, UUID ownerId,
                        String guestSession, String text) {
        // The owner side reads the room without a row lock; the guest side locks it and checks the
        // session.
        ExternalRoom room = side == ExternalRoom.Side.OWNER
                ? ownerRoom(roomId, ownerId) : lockedGuest(roomId, guestSession);
        requireOpen(room);
        // Guests in VIEW rooms cannot comment; owners can under any permission.
        if (side == ExternalRoom.Side.GUEST && room.getPermission() == ExternalRoom.Permission.VIEW) {
            throw error(HttpStatus.FORBIDDEN, "ERR_EXTERNAL_ROOM_PERMISSION",
                    "Комментарии не разрешены");
        }
        // Trimmed; blank text throws IllegalArgumentException.
        String comment = required(text, "text");
        // At most 4000 characters after trimming.
        if (comment.length() > 4000) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_COMMENT",
                    "Комментарий слишком длинный");
        }
        // The comment text itself is the event detail, so it ends up in the frozen audit.
        event(room, side, "COMMENT", comment);
    }

    @Transactional
    public ExternalRoom passTurn(UUID roomId, ExternalRoom.Side side, UUID ownerId, String guestSession) {
        ExternalRoom room = side == ExternalRoom.Side.OWNER
                ? lockedOwner(roomId, ownerId) : lockedGuest(roomId, guestSession);
        requireOpen(room);
        // Only the side holding the turn may pass it, and only in TRACKED_EDIT.
        if (room.getPermission() != ExternalRoom.Permission.TRACKED_EDIT || room.getActiveTurn() != side) {
            throw error(HttpStatus.CONFLICT, "ERR_EXTERNAL_ROOM_TURN",
                    "Сейчас ход другой стороны");
        }
        // The turn flips to the other side.
        room.setActiveTurn(side == ExternalRoom.Side.OWNER ? ExternalRoom.Side.GUEST : ExternalRoom.Side.OWNER);
        room.setUpdatedAt(now());
        rooms.save(room);
        // The detail names the side that now holds the turn.
        event(room, side, "TURN_PASSED", room.getActiveTurn().name());
        return room;
    }

    @Transactional
    public void review(UUID roomId, ExternalRoom.Side side, UUID ownerId,
                       String guestSession, boolean accepted, String comment) {
        ExternalRoom room = side == ExternalRoom.Side.OWNER
                ? lockedOwner(roomId, ownerId) : lockedGuest(roomId, guestSession);
        requireOpen(room);
        // Acceptance or rejection is only recorded as an event; no room field changes.
        event(room, side, accepted ? "CHANGES_ACCEPTED" : "CHANGES_REJECTED", comment);
    }

    @Transactional
    public ExternalRoom agree(UUID roomId, ExternalRoom.Side side, UUID ownerId, String guestSession) {
        ExternalRoom room = side == ExternalRoom.Side.OWNER
                ? lockedOwner(roomId, ownerId) : lockedGuest(roomId, guestSession);
        requireOpen(room);
        // Each side sets only its own flag; freeze needs both, and a guest save clears both.
        if (side == ExternalRoom.Side.OWNER) {
            room.setOwnerAgreed(true);
        } else {
            room.setGuestAgreed(true);
        }
        room.setUpdatedAt(now());
        rooms.save(room);
        // Agreeing again records another event and leaves the flag true.
        event(room, side, "AGREED", null);
        return room;
    }

    @Transactional
    public ExternalRoom freeze(UUID roomId, UUID ownerId, byte[] pdf) throws Exception {
        // Only the owner freezes, under a row lock.
        ExternalRoom room = lockedOwner(roomId, ownerId);
        requireOpen(room);
        // Both agreements must still stand, so no guest save may have happened since.
        if (!room.isOwnerAgreed() || !room.isGuestAgreed()) {
            throw error(HttpStatus.CONFLICT, "ERR_EXTERNAL_ROOM_NOT_AGREED",
                    "Обе стороны должны согласовать документ");
        }
        // Only a real PDF is accepted as the fixed version.
        if (pdf == null || pdf.length < 5 || !new String(pdf, 0, Math.min(pdf.length, 5),
                StandardCharsets.US_ASCII).startsWith("%PDF")) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_PDF",
                    "Нужен PDF зафиксированной версии");
        }
        Attachment currentFile = attachments.findAttachmentById(room.getAttachmentId())
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(this::notFound);
        // Falls back to DOCX only if the stored name lost its extension.
        ExternalRoomFormat editedFormat = formatOf(currentFile);
        String editedName = safeName(currentFile.getOriginalFileName(), editedFormat.fallbackName());
        byte[] editedBytes = attachments.loadAttachmentContent(currentFile.getId())
                .orElseThrow(this::notFound);
        // The audit is taken before PACKAGE_FROZEN is written, so the package does not contain its
        // own freezing event.
        List<ExternalRoomAuditEvent> events = history(room);
        byte[] auditJson = json.writerWithDefaultPrettyPrinter().writeValueAsBytes(
                events.stream().map(this::auditDto).toList());
        // The manifest ties the three hashes to the room and both organizations.
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("schema", "layers.external-room.package.v1");
        manifest.put("roomId", room.getId().toString());
        manifest.put("document", editedName);
        manifest.put("format", editedFormat.extension());
        manifest.put("trackedChanges", editedFormat.trackedChanges());
        // documentSha256 is the stored content, not the withTrackRevisions copy the guest
        // downloads.
        manifest.put("documentSha256", sha256(editedBytes));
        manifest.put("pdfSha256", sha256(pdf));
        manifest.put("auditSha256", sha256(auditJson));
        manifest.put("ownerOrganization", room.getOwnerOrganization());
        manifest.put("guestOrganization", room.getGuestOrganization());
        // frozenAt is read from the same clock as every other timestamp.
        manifest.put("frozenAt", now().toString());
        byte[] manifestJson = json.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest);
        // zip sorts entries by name, so the order does not depend on Map.of iteration.
        byte[] packageBytes = zip(Map.of(
                editedName, editedBytes,
                "document.pdf", pdf,
                "manifest.json", manifestJson,
                "audit.json", auditJson,
                "VERIFY.txt", verificationInstructions().getBytes(StandardCharsets.UTF_8)));
        // Package, hash, time and FROZEN are stored together; from here requireOpen refuses edits,
        // comments, turns and agreements.
        room.setFrozenPackage(packageBytes);
        room.setFrozenSha256(sha256(packageBytes));
        room.setFrozenAt(now());
        room.setStatus(ExternalRoom.Status.FROZEN);
        room.setUpdatedAt(now());
        rooms.save(room);
        // The audit detail carries the package hash.
        event(room, ExternalRoom.Side.OWNER, "PACKAGE_FROZEN", "sha256=" + room.getFrozenSha256());
        return room;
    }

    @Transactional
    public ExternalRoom freeze(UUID roomId, UUID ownerId) throws Exception {
        ExternalRoom room = lockedOwner(roomId, ownerId);
        requireOpen(room);
        Attachment file = attachments.findAttachmentById(room.getAttachmentId())
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(this::notFound);
        // The PDF is rendered from the current stored content.
        ExternalRoomFormat format = formatOf(file);
        byte[] content = attachments.loadAttachmentContent(file.getId()).orElseThrow(this::notFound);
        byte[] pdf;
        try {
            // Rendering happens before the agreement check, which the delegated freeze repeats.
            pdf = ExternalRoomPdf.render(format, content,
                    safeName(file.getOriginalFileName(), format.fallbackName()));
        } catch (ExternalRoomPdf.BadDocument damaged) {
            // 400, not 500: the document is damaged, nothing is wrong with the service.
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_DOCUMENT", damaged.getMessage());
        }
        // The delegated freeze locks the row again and repeats owner, status and agreement checks.
        return freeze(roomId, ownerId, pdf);
    }

    @Transactional
    public ExternalRoom addSignature(UUID roomId, ExternalRoom.Side side, UUID ownerId,
                                     String guestSession, byte[] signature) {
        ExternalRoom room = side == ExternalRoom.Side.OWNER
                ? lockedOwner(roomId, ownerId) : lockedGuest(roomId, guestSession);
        // Only a frozen room with a package accepts signatures; there is no expiry check here.
        if (room.getStatus() != ExternalRoom.Status.FROZEN || room.getFrozenPackage() == null) {
            throw notFound();
        }
        // An empty or missing signature is a 400 before the signature service is called.
        if (signature == null || signature.length == 0) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_SIGNATURE",
                    "Пустая подпись");
        }
        Map<String, Object> result;
        try {
            // The signature is checked against the exact frozen package bytes.
            result = esign.verify(room.getFrozenPackage(), signature);
        } catch (RuntimeException serviceUnavailable) {
            throw error(HttpStatus.BAD_GATEWAY, "ERR_EXTERNAL_ROOM_SIGNATURE_SERVICE",
                    "Сервис проверки подписи недоступен");
        }
        // Only Boolean.TRUE counts; a missing or non-boolean "valid" fails.
        if (!Boolean.TRUE.equals(result.get("valid"))) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_SIGNATURE_INVALID",
                    "Подпись не прошла проверку");
        }
        // A later valid signature from the same side overwrites the earlier one.
        if (side == ExternalRoom.Side.OWNER) {
            room.setOwnerSignature(signature);
            room.setOwnerSignatureVerified(true);
        } else {
            room.setGuestSignature(signature);
            room.setGuestSignatureVerified(true);
        }
        room.setUpdatedAt(now());
        rooms.save(room);
        event(room, side, "PACKAGE_SIGNED", "verified=true");
        // Only guest signatures are reported to the loop.
        if (loop != null && side == ExternalRoom.Side.GUEST) {
            loop.guestSigned(room);
        }
        return room;
    }

    @Transactional(noRollbackFor = RoomException.class)
    public ExternalRoom signFrozen(UUID roomId, ExternalRoom.Side side, UUID ownerId,
                                   String guestSession) {
        // Without a code, so only the owner path can succeed through this overload.
        return signFrozen(roomId, side, ownerId, guestSession, null);
    }

    /**
     * Produce a detached signature of the frozen package and store it.
     *
     * <p>The guest uses an unexpired six-digit code from her email. The code is
     * consumed even when signing fails, so one code is never a replayable
     * signing oracle.
     */
    @Transactional(noRollbackFor = RoomException.class)
    public ExternalRoom signFrozen(UUID roomId, ExternalRoom.Side side, UUID ownerId,
                                   String guestSession, String signCode) {
        ExternalRoom room = side == ExternalRoom.Side.OWNER
                ? lockedOwner(roomId, ownerId) : lockedGuest(roomId, guestSession);
        // Same frozen-package precondition as addSignature.
        if (room.getStatus() != ExternalRoom.Status.FROZEN || room.getFrozenPackage() == null) {
            throw notFound();
        }
        // Only the guest needs a code; the owner is authorised by her id.
        if (side == ExternalRoom.Side.GUEST) {
            // Consume before the engine call: a failure is not a second oracle.
            checkCode(room, signCode);
            // Saving now keeps the consumed code or the counted failure even if signing throws a
            // RoomException afterwards.
            rooms.save(room);
        }
        // The guest account id is a name-based UUID of room id and guest address, so the same
        // guest in the same room always maps to the same id.
        UUID accountId = side == ExternalRoom.Side.OWNER
                ? ownerId : UUID.nameUUIDFromBytes(("external-room-guest:" + room.getId()
                        + ":" + room.getGuestEmail()).getBytes(StandardCharsets.UTF_8));
        String signerName = side == ExternalRoom.Side.OWNER
                ? room.getOwnerOrganization() : room.getGuestOrganization();
        // The owner signs with an empty email.
        String signerEmail = side == ExternalRoom.Side.GUEST ? room.getGuestEmail() : "";
        Map<String, Object> signed;
        try {
            signed = esign.sign(accountId, signerName, signerEmail, room.getFrozenPackage());
        } catch (RuntimeException serviceUnavailable) {
            throw error(HttpStatus.BAD_GATEWAY, "ERR_EXTERNAL_ROOM_SIGNATURE_SERVICE",
                    "Сервис подписи недоступен");
        }
        Object encoded = signed.get("signatureBase64");
        // A missing, non-text or blank signature is treated like an unavailable service.
        if (!(encoded instanceof String rawSignature) || rawSignature.isBlank()) {
            throw error(HttpStatus.BAD_GATEWAY, "ERR_EXTERNAL_ROOM_SIGNATURE_SERVICE",
                    "Сервис подписи не вернул подпись");
        }
        byte[] signature;
        try {
            // Invalid Base64 is reported as damaged data from the service.
            signature = Base64.getDecoder().decode(rawSignature);
        } catch (IllegalArgumentException malformed) {
            throw error(HttpStatus.BAD_GATEWAY, "ERR_EXTERNAL_ROOM_SIGNATURE_SERVICE",
                    "Сервис подписи вернул повреждённые данные");
        }
        // addSignature relocks the room and verifies this fresh signature before storing it.
        return addSignature(roomId, side, ownerId, guestSession, signature);
    }

    @Transactional(readOnly = true)
    public Document finalPackage(UUID roomId, ExternalRoom.Side side, UUID ownerId, String guestSession)
            throws Exception {
        ExternalRoom room = side == ExternalRoom.Side.OWNER
                ? ownerRoom(roomId, ownerId) : guestRoom(roomId, guestSession);
        // The final package exists only once both signatures are stored and verified.
        if (room.getFrozenPackage() == null || !room.isOwnerSignatureVerified()
                || !room.isGuestSignatureVerified()) {
            throw notFound();
        }
        // SHA256SUMS holds one line, the package hash, two spaces and the file name, the layout
        // "sha256sum -c" reads.
        byte[] finalZip = zip(Map.of(
                "agreed-package.zip", room.getFrozenPackage(),
                "owner-signature.sig", room.getOwnerSignature(),
                "guest-signature.sig", room.getGuestSignature(),
                "SHA256SUMS", (room.getFrozenSha256() + "  agreed-package.zip\n").getBytes(StandardCharsets.US_ASCII),
                "VERIFY.txt", verificationInstructions().getBytes(StandardCharsets.UTF_8)));
        // The download name carries the room id.
        return new Document("external-room-" + room.getId() + ".zip", finalZip);
    }

    @Transactional(readOnly = true)
    public Document frozenPackage(UUID roomId, ExternalRoom.Side side, UUID ownerId, String guestSession) {
        ExternalRoom room = side == ExternalRoom.Side.OWNER
                ? ownerRoom(roomId, ownerId) : guestRoom(roomId, guestSession);
        // The package alone is available as soon as the room is frozen, before any signature.
        if (room.getStatus() != ExternalRoom.Status.FROZEN || room.getFrozenPackage() == null) {
            throw notFound();
        }
        return new Document("agreed-package.zip", room.getFrozenPackage());
    }

    @Transactional
    public void close(UUID roomId, UUID ownerId, boolean revoke) {
        ExternalRoom room = lockedOwner(roomId, ownerId);
        // Closing an already closed or revoked room is a no-op with no new event; frozen rooms can
        // still be closed.
        if (room.getStatus() == ExternalRoom.Status.CLOSED
                || room.getStatus() == ExternalRoom.Status.REVOKED) {
            return;
        }
        // revoke only picks the status and the audit action; both paths end the guest session.
        room.setStatus(revoke ? ExternalRoom.Status.REVOKED : ExternalRoom.Status.CLOSED);
        // With no session hash, lockedGuest and bySession answer 404 for the guest.
        room.setGuestSessionHash(null);
        room.setUpdatedAt(now());
        rooms.save(room);
        event(room, ExternalRoom.Side.OWNER, revoke ? "ACCESS_REVOKED" : "ROOM_CLOSED", null);
    }

    private ExternalRoom lockedOwner(UUID roomId, UUID ownerId) {
        // A locked read that answers 404 when the room is missing.
        ExternalRoom room = locked(roomId);
        // A foreign owner answers 404, the same as a missing room.
        if (!room.getOwnerUserId().equals(ownerId)) {
            throw notFound();
        }
        return room;
    }

    private ExternalRoom lockedGuest(UUID roomId, String guestSession) {
        ExternalRoom room = locked(roomId);
        // A blank session throws IllegalArgumentException before the comparison.
        String sessionHash = sha256(required(guestSession, "session").getBytes(StandardCharsets.UTF_8));
        // No stored hash, after close or before entry, also answers 404.
        if (room.getGuestSessionHash() == null || !MessageDigest.isEqual(
                room.getGuestSessionHash().getBytes(StandardCharsets.US_ASCII),
                sessionHash.getBytes(StandardCharsets.US_ASCII))) {
            throw notFound();
        }
        return room;
    }

    private ExternalRoom bySession(String guestSession) {
        String sessionHash = sha256(required(guestSession, "session").getBytes(StandardCharsets.UTF_8));
        // Unlocked lookup by session hash, used by the read-only guest paths.
        return rooms.findByGuestSessionHash(sessionHash).orElseThrow(this::notFound);
    }

    private ExternalRoom locked(UUID roomId) {
        // The row-locked read behind lockedOwner, lockedGuest and byToken.
        return rooms.findLockedById(roomId).orElseThrow(this::notFound);
    }

    private Attachment visibleFile(UUID attachmentId, UUID ownerId) {
        Attachment file = attachments.findAttachmentById(attachmentId)
                .filter(candidate -> !candidate.isDeleted())
                .orElseThrow(this::notFound);
        // Not viewable by this user answers 404, not 403.
        if (!attachments.canViewAttachment(file, ownerId)) {
            throw notFound();
        }
        return file;
    }

    private void requireOpen(ExternalRoom room) {
        // Expiry is exclusive: at exactly expiresAt the room is already closed to changes.
        if (room.getStatus() != ExternalRoom.Status.OPEN || !now().isBefore(room.getExpiresAt())) {
            throw notFound();
        }
    }

    private void requireOpenOrFrozen(ExternalRoom room) {
        // Lets frozen rooms through for entry, reading and downloads; expiry is still enforced.
        if (!(room.getStatus() == ExternalRoom.Status.OPEN
                || room.getStatus() == ExternalRoom.Status.FROZEN)
                || !now().isBefore(room.getExpiresAt())) {
            throw notFound();
        }
    }

    private void event(ExternalRoom room, ExternalRoom.Side side, String action, String detail) {
        // Each event gets its time from the shared clock.
        audit.save(ExternalRoomAuditEvent.builder()
                .roomId(room.getId())
                .actorSide(side)
                .action(action)
                .detail(detail)
                .createdAt(now())
                .build());
    }

    private Map<String, Object> auditDto(ExternalRoomAuditEvent event) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Ids and times become strings, and the keys keep this order in the frozen JSON.
        result.put("id", event.getId().toString());
        result.put("side", event.getActorSide().name());
        result.put("action", event.getAction());
        result.put("detail", event.getDetail());
        result.put("at", event.getCreatedAt().toString());
        return result;
    }

    private byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Entry names are written as UTF-8.
        try (ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
            // Sorting by name makes the archive layout independent of map order.
            files.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                try {
                    ZipEntry zipEntry = new ZipEntry(entry.getKey());
                    zipEntry.setTime(ZIP_TIME);
                    zip.putNextEntry(zipEntry);
                    zip.write(entry.getValue());
                    zip.closeEntry();
                } catch (Exception e) {
                    // Checked exceptions cannot leave the lambda, so they are wrapped here.
                    throw new ZipFailure(e);
                }
            });
        } catch (ZipFailure failure) {
            // Rethrows the original exception that occurred while writing the entries.
            throw (Exception) failure.getCause();
        }
        // Read only after try-with-resources has closed the stream and finished the archive.
        return output.toByteArray();
    }

    private Instant now() {
        // The single time source for every check and timestamp here.
        return clock.instant();
    }

    /**
     * Test seam: drive time without sleeping. The default remains
     * {@code Clock.systemUTC()}.
     */
    void setClock(Clock clock) {
        // Package-private, so only code in this package can replace the clock.
        this.clock = clock;
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomUrlToken(int bytes) {
        // Unpadded URL-safe Base64: 16 bytes give 22 characters, 32 bytes give 43.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(bytes));
    }

    private String sixDigitCode() {
        // Uniform over 0 to 999999 and zero-padded: 4217 becomes "004217".
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private String codeHash(byte[] salt, String code) {
        // Characters with no ASCII form are encoded as '?', so they can never match the six
        // digits.
        byte[] codeBytes = code.getBytes(StandardCharsets.US_ASCII);
        byte[] joined = new byte[salt.length + codeBytes.length];
        System.arraycopy(salt, 0, joined, 0, salt.length);
        System.arraycopy(codeBytes, 0, joined, salt.length, codeBytes.length);
        // Salt first, code second, matching the stored order.
        return sha256(joined);
    }

    private static String sha256(byte[] bytes) {
        try {
            // Lowercase hex, 64 characters; all stored hashes here use this form.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this path should not be reached.
            throw new IllegalStateException(e);
        }
    }

    private String normalizeEmail(String email) {
        // Trimmed by required and lowercased with the root locale.
        String safeEmail = required(email, "guestEmail").toLowerCase(java.util.Locale.ROOT);
        // Exactly one '@', no whitespace, and at least one dot after the '@'.
        if (!safeEmail.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_EMAIL",
                    "Некорректная почта");
        }
        return safeEmail;
    }

    private static String required(String value, String field) {
        // Throws IllegalArgumentException, not RoomException, so callers surface it differently
        // from room errors.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
        // The trimmed value is returned.
        return value.trim();
    }

    private static String safeName(String value, String fallback) {
        if (value == null || value.isBlank()) {
            // Blank names get the format's fallback name.
            return fallback;
        }
        // Slashes become underscores so a name cannot add path levels: "a/b\c.docx" becomes
        // "a_b_c.docx".
        return value.replace('\\', '_').replace('/', '_');
    }

    private RoomException notFound() {
        // One answer for a missing room, a foreign room, a bad session and a wrong state.
        return error(HttpStatus.NOT_FOUND, "ERR_EXTERNAL_ROOM_NOT_FOUND",
                "Комната не найдена");
    }

    private static RoomException error(HttpStatus status, String code, String message) {
        return new RoomException(status, code, message);
    }

    private static String optionalMessage(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // strip removes Unicode whitespace as well, and the length limit applies after stripping.
        String clean = value.strip();
        if (clean.length() > MAX_MESSAGE_CHARS) {
            throw error(HttpStatus.BAD_REQUEST, "ERR_EXTERNAL_ROOM_MESSAGE",
                    "Сообщение длиннее " + MAX_MESSAGE_CHARS + " символов");
        }
        return clean;
    }

    /** The configured letter language: ru, otherwise en. */
    private String letterLanguage() {
        String configured = config == null ? null : config.getEmailLanguage();
        // " ru ", "RU-ru" and "russian" give "ru"; anything else, including null, gives "en".
        return configured != null && configured.trim().toLowerCase(java.util.Locale.ROOT).startsWith("ru")
                ? "ru" : "en";
    }

    /** The language to open the guest's editor in: her browser's, then the configured one, then en. */
    String guestEditorLanguage(String acceptLanguageHeader) {
        // The browser's first acceptable supported language wins; for "de-DE, es;q=0.8" that is
        // "es".
        String guestLanguage = firstSupportedLanguage(acceptLanguageHeader);
        if (guestLanguage != null) {
            return guestLanguage;
        }
        // The configured language is used only if it is one the editor supports.
        String configured = supportedLanguage(config == null ? null : config.getEmailLanguage());
        return configured != null ? configured : "en";
    }

    /** Editor languages the room supports. */
    static final List<String> EDITOR_LANGUAGES = List.of("ru", "en", "es");

    /**
     * The first Accept-Language range the guest actually asked for.
     *
     * <p>Not "the first matching tag": {@code ru;q=0} means "not Russian",
     * and a parser that ignores quality hands a refused language to the
     * editor.
     */
    static String firstSupportedLanguage(String acceptLanguage) {
        if (acceptLanguage == null || acceptLanguage.isBlank()) {
            return null;
        }
        // Ranges are tried in header order; higher q values do not reorder them.
        for (String range : acceptLanguage.split(",")) {
            String[] parts = range.split(";");
            boolean refused = false;
            // Parameters after the first ';' are scanned, and a later q= overrides an earlier one.
            for (int i = 1; i < parts.length; i++) {
                String parameter = parts[i].trim().toLowerCase(java.util.Locale.ROOT);
                if (parameter.startsWith("q=")) {
                    try {
                        // q of zero or less refuses the range, and an unparsable q refuses it too:
                        // for "ru;q=0, en" the result is "en".
                        refused = Double.parseDouble(parameter.substring(2).trim()) <= 0;
                    } catch (NumberFormatException ignored) {
                        refused = true;
                    }
                }
            }
            if (refused) {
                continue;
            }
            // The range's primary subtag must be a supported editor language.
            String language = supportedLanguage(parts[0]);
            if (language != null) {
                return language;
            }
        }
        return null;
    }

    private static String supportedLanguage(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Only the primary subtag before '-' or '_' counts: "en_GB" gives "en" and "*" gives null.
        String normalized = value.trim().split("[-_]")[0].toLowerCase(java.util.Locale.ROOT);
        return EDITOR_LANGUAGES.contains(normalized) ? normalized : null;
    }

    /** The owner's name is shown only when one is known. */
    static String sender(ExternalRoom room, String ownerName) {
        // Gives "Name (Organization)" when a name is known, the organization alone otherwise.
        return ownerName == null || ownerName.isBlank()
                ? room.getOwnerOrganization()
                : ownerName + " (" + room.getOwnerOrganization() + ")";
    }

    /**
     * Returns raw text; letterBody escapes it.
     */
    private static String askLine(String who, String fileName, boolean russian) {
        return russian
                ? who + " просит вас согласовать: «" + fileName + "»"
                : who + " asks you to review and approve “" + fileName + "”";
    }

    private static final java.util.Locale RU = java.util.Locale.forLanguageTag("ru");

    private static String personalLine(ExternalRoom room, boolean russian) {
        // The expiry is formatted in UTC with Russian or English month names.
        String until = DateTimeFormatter.ofPattern(
                        russian ? "d MMMM yyyy" : "MMMM d, yyyy",
                        russian ? RU : java.util.Locale.ENGLISH)
                .withZone(ZoneOffset.UTC)
                .format(room.getExpiresAt());
        return russian
                ? "Ссылка ваша личная, действует до " + until + "."
                : "This link is just for you and works until " + until + ".";
    }

    /** The plain invitation body, with a simple link instead of a styled button. */
    static String invitationLetter(ExternalRoom room, String fileName,
                                   String invitationUrl, String message, String lang) {
        // The outbox letter: no owner name and a plain link.
        return letterBody(room, fileName, invitationUrl, message, lang, null, false);
    }

    private static String letterBody(ExternalRoom room, String fileName,
                                     String invitationUrl, String message, String lang,
                                     String ownerName, boolean styledButton) {
        // Any language other than "ru", including "es", gets the English text.
        boolean russian = "ru".equals(lang);
        StringBuilder html = new StringBuilder("<p style=\"margin:0 0 16px\">");
        // The sender, organization and file name are HTML-escaped as one line.
        html.append(HtmlUtils.htmlEscape(askLine(sender(room, ownerName), fileName, russian), "UTF-8"))
                .append("</p>");
        if (message != null && !message.isBlank()) {
            // Escaped and quoted, so the owner's text cannot reformat the letter
            // and stays visibly hers.
            html.append("<blockquote style=\"margin:0 0 16px;padding-left:12px;")
                    .append("border-left:3px solid #ccc\">")
                    .append(HtmlUtils.htmlEscape(message, "UTF-8")
                            .replace("\r\n", "\n")
                            .replace("\n", "<br>"))
                    .append("</blockquote>");
        }
        String open = russian ? "Открыть документ" : "Open the document";
        if (styledButton) {
            html.append(SendLinkMail.button(invitationUrl, open));
        } else {
            // The URL is escaped for the attribute.
            html.append("<p><a href=\"")
                    .append(HtmlUtils.htmlEscape(invitationUrl, "UTF-8"))
                    .append("\">").append(open).append("</a></p>");
        }
        // The personal line is built from fixed text and a formatted date.
        html.append("<p style=\"margin:16px 0 0;color:#555555;font-size:13px\">")
                .append(personalLine(room, russian)).append("</p>");
        return html.toString();
    }

    /**
     * The subject carries the code, so it can be read from a notification
     * preview without opening the letter.
     */
    static String codeSubject(String code, CodePurpose purpose, String lang) {
        // Any language other than "ru" gets English.
        boolean russian = "ru".equals(lang);
        return purpose == CodePurpose.SIGN
                ? (russian ? code + " \u2014 код для подписи" : code + " is your signing code")
                : (russian ? code + " \u2014 код для входа" : code + " is your sign-in code");
    }

    static String[] codeLetter(String fileName, String code, CodePurpose purpose, String lang) {
        // Element 0 is the HTML body and element 1 the plain text.
        boolean russian = "ru".equals(lang);
        String what = purpose == CodePurpose.SIGN
                ? (russian ? "Код для подписи «" + fileName + "»:" : "Your code to sign “" + fileName + "”:")
                : (russian ? "Код, чтобы открыть «" + fileName + "» в этом браузере:" : "Your code to open “" + fileName + "” in this browser:");
        // The ten minutes are written out here and match CODE_TTL only while that stays ten
        // minutes.
        String ttl = russian
                ? "Код действует 10 минут. Если вы его не запрашивали — ничего не делайте."
                : "The code is valid for 10 minutes. If you didn’t ask for it, ignore this email.";
        // The file name is escaped; the code is inserted raw as six digits.
        String html = "<div style=\"font-family:Arial,Helvetica,sans-serif;font-size:15px;"
                + "line-height:1.5;color:#111111;max-width:560px\">"
                + "<p>" + HtmlUtils.htmlEscape(what, "UTF-8") + "</p>"
                + "<p style=\"font-size:28px;letter-spacing:6px\"><b>" + code + "</b></p>"
                + "<p style=\"color:#555555;font-size:13px\">" + ttl + "</p></div>";
        // The text part repeats the same line, code and validity note.
        return new String[] {html, what + " " + code + "\n\n" + ttl + "\n"};
    }

    /** What a code is requested for. */
    enum CodePurpose {
        /** A fresh browser may open the room. */
        NEW_BROWSER,
        /** Only a signature may be produced. */
        SIGN
    }

    /** The external, standard-tool verification contract for the frozen package. */
    public static String verificationInstructions() {
        // Written into VERIFY.txt of both the frozen and the final zip, so changing this text
        // changes the frozen package hash.
        return """
                Проверка вне системы:
                1. Распакуйте архив.
                2. Сверьте SHA-256: sha256sum -c SHA256SUMS.
                3. КриптоАРМ: Проверить подпись -> detached .sig -> agreed-package.zip.
                4. cryptcp проверяет файловую подпись командой -vsignf. Для владельца: cp owner-signature.sig agreed-package.zip.sgn && cryptcp -vsignf -detached agreed-package.zip. Затем замените agreed-package.zip.sgn на guest-signature.sig и повторите команду.
                """;
    }

    /** Carries a checked zip failure out of the stream lambda. */
    private static final class ZipFailure extends RuntimeException {
        ZipFailure(Throwable cause) {
            super(cause);
        }
    }

}
