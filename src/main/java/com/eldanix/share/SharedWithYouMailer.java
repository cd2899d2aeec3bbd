package com.eldanix.share;

import com.eldanix.calendar.CalendarMailOptOuts;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.preview.DocumentPreviewClient;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.EmailNotificationService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sends the "shared with you" letter for shared pages, files, folders, projects, tasks, forms and
 * flows. The letter is queued with a per-day idempotency key; best-effort and never throws
 * runtime failures to the caller.
 */
@Service
public class SharedWithYouMailer {

    private static final Logger log = LoggerFactory.getLogger(SharedWithYouMailer.class);

    /**
     * Resolved display target for a shared item. {@code previewFile} is set only for a FILE
     * target and drives the optional inline document thumbnail.
     */
    public record Target(UUID id, SharedWithYouLetter.Kind kind, String name, String path,
                         SharedWithYouLetter.Access access, Attachment previewFile) {}

    /** Used for the idempotency date and thumbnail token issue time; UTC system clock by default. */
    private Clock clock = Clock.systemUTC();

    /** Optional opt-out store; without it no letter is sent. */
    private CalendarMailOptOuts optOuts;

    private final EmailNotificationService mail;
    private final UserRepository users;
    private final EntityManager entities;
    private final AttachmentService attachments;
    private final FrontendEnvConfigService frontend;
    private final ExternalConfig external;
    private final ObjectProvider<SendLinkMail.Brand> brand;
    /** Optional document preview client for file thumbnails. */
    private final ObjectProvider<DocumentPreviewClient> previews;
    /** Signer for the public thumbnail URL. */
    private final SharePreviewTokens tokens;

    public SharedWithYouMailer(EmailNotificationService mail,
                               UserRepository users,
                               EntityManager entities,
                               AttachmentService attachments,
                               FrontendEnvConfigService frontend,
                               ExternalConfig external,
                               ObjectProvider<SendLinkMail.Brand> brand,
                               ObjectProvider<DocumentPreviewClient> previews,
                               @Value("${layers.share-mail.secret:${app.jwtSecret}}") String secret) {
        this.mail = mail;
        this.users = users;
        this.entities = entities;
        this.attachments = attachments;
        this.frontend = frontend;
        this.external = external;
        this.brand = brand;
        this.previews = previews;
        this.tokens = new SharePreviewTokens(secret);
    }

    /** Replaces the clock, e.g. for deterministic tests. */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Optional in production wiring. */
    @Autowired(required = false)
    public void setOptOuts(CalendarMailOptOuts optOuts) {
        this.optOuts = optOuts;
    }

    /** Per-grant result; {@code link} is set when the mail has to be delivered manually. */
    public record Outcome(Outcome.Status status, String link) {
        public enum Status {
            SENT, MANUAL, SKIPPED
        }

        /**
         * This is a shared instance for every skip; its link is always null.
         */
        static final Outcome SKIPPED = new Outcome(Status.SKIPPED, null);

        public boolean manual() {
            return this.status == Status.MANUAL;
        }
    }

    /** Exposes the signer so the public thumbnail endpoint uses the same instance. */
    SharePreviewTokens previewTokens() {
        return tokens;
    }

    /**
     * Resolve a FILE target: owning real parent → top workspace → cloud path. An unresolvable
     * target simply skips the mail.
     */
    public Optional<Target> file(Attachment att, AccessRight right) {
        if (att == null) return Optional.empty();
        String ws = null;
        try {
            Optional<WorkspaceItem> parent = attachments.resolveRealParentForAttachment(att);
            // A parent without a top workspace maps to null. That ends in an empty result just
            // like a missing parent.
            ws = parent.map(it -> entities.findTopWorkspaceIdForItem(it))
                    .map(UUID::toString).orElse(null);
        } catch (RuntimeException ignore) {
            // resolver threw → treat as unresolvable
        }
        if (ws == null) return Optional.empty();
        // The original file name is preferred over the stored file name.
        String name = att.getOriginalFileName() != null ? att.getOriginalFileName() : att.getFileName();
        return Optional.of(new Target(att.getId(), SharedWithYouLetter.Kind.FILE, name,
                "/" + ws + "/cloud/file/" + att.getId(), access(right), att));
    }

    /**
     * Resolve a PAGE / FOLDER / PROJECT / TASK / FORM / FLOW target from its id alone. Workspaces,
     * other types, tasks without a project and unresolvable ids skip the mail.
     */
    public Optional<Target> item(UUID itemId, SharedWithYouLetter.Access access) {
        try {
            ParentType type = entities.detectParentType(itemId);
            // Workspaces themselves are never mailed, only items inside one.
            if (type == null || type == ParentType.WORKSPACE) return Optional.empty();
            Optional<WorkspaceItem> found = entities.findWorkspaceItemById(itemId, type);
            if (found.isEmpty()) return Optional.empty();
            WorkspaceItem it = found.get();
            // The stored root id is preferred; the workspace lookup runs only when it is null.
            UUID ws = it.getRootId() != null ? it.getRootId() : entities.findTopWorkspaceIdForItem(it);
            if (ws == null) return Optional.empty();
            String base = "/" + ws;
            switch (type) {
                case PAGE:
                    return Optional.of(new Target(itemId, SharedWithYouLetter.Kind.PAGE, it.getName(),
                            base + "/pages/" + itemId, access, null));
                case FOLDER:
                    return Optional.of(new Target(itemId, SharedWithYouLetter.Kind.FOLDER, it.getName(),
                            base + "/cloud/" + itemId, access, null));
                case PROJECT:
                    return Optional.of(new Target(itemId, SharedWithYouLetter.Kind.PROJECT, it.getName(),
                            base + "/projects/" + itemId, access, null));
                case PROJECTTASK:
                    // A task link is nested under its project, so a task with no project id cannot
                    // be linked and is skipped.
                    if (it instanceof ProjectTask t && t.getProjectId() != null) {
                        return Optional.of(new Target(itemId, SharedWithYouLetter.Kind.TASK, it.getName(),
                                base + "/projects/" + t.getProjectId() + "/issues/" + itemId, access, null));
                    }
                    return Optional.empty();
                case FORM:
                    return Optional.of(new Target(itemId, SharedWithYouLetter.Kind.FORM, it.getName(),
                            base + "/forms/" + itemId, access, null));
                case FLOW:
                    return Optional.of(new Target(itemId, SharedWithYouLetter.Kind.FLOW, it.getName(),
                            base + "/flows/" + itemId, access, null));
                default:
                    return Optional.empty();
            }
        } catch (RuntimeException e) {
            log.info("SHARE_MAIL_TARGET_UNRESOLVED item={} {}", itemId, e.toString());
            return Optional.empty();
        }
    }

    /** Access right → letter level; null maps to VIEW, anything beyond view/comment to EDIT. */
    public static SharedWithYouLetter.Access access(AccessRight right) {
        if (right == null) return SharedWithYouLetter.Access.VIEW;
        // Any AccessRight other than VIEW and COMMENT, including constants added later, maps to
        // EDIT.
        return switch (right) {
            case VIEW -> SharedWithYouLetter.Access.VIEW;
            case COMMENT -> SharedWithYouLetter.Access.COMMENT;
            default -> SharedWithYouLetter.Access.EDIT;
        };
    }

    /** Roles → levels; null (unknown role) renders safe VIEW wording. */
    public static SharedWithYouLetter.Access access(RoleType role) {
        // Only RoleType.mG and null map to VIEW; every other role maps to EDIT.
        return (role == null || role == RoleType.mG) ? SharedWithYouLetter.Access.VIEW
                : SharedWithYouLetter.Access.EDIT;
    }

    /** Mail the target to an existing user's email address. */
    public Outcome toUser(UUID sharerId, UUID recipientId, Target target) {
        // No one is mailed about their own share. A null sharer id does not match here.
        if (target == null || recipientId == null || recipientId.equals(sharerId)) {
            return Outcome.SKIPPED;
        }
        try {
            User to = users.findById(recipientId).orElse(null);
            if (to == null || blank(to.getEmail()) || to.isDeletedOrAccessDisabled()) {
                return Outcome.SKIPPED;
            }
            // A null or unknown sharer is not skipped here; it reaches send with from == null and
            // comes back as MANUAL.
            User from = sharerId == null ? null : users.findById(sharerId).orElse(null);
            String url = appBase() + target.path();
            // Known users land directly on the item path, with no signup and no guest view.
            return send(from, to.getEmail(), langOf(to, from), target, url, false, target.path());
        } catch (RuntimeException e) {
            log.warn("SHARE_MAIL_FAILED item={} {}", target.id(), e.toString());
            return Outcome.SKIPPED;
        }
    }

    /**
     * Mail the target to an invited email (known user or not): the link routes through the
     * invitation; unknown recipients go through signup carrying the same {@code next}, except for
     * guest-viewable targets, which get the guest-view link instead.
     */
    public Outcome byInvitation(UUID sharerId, String email, UUID recipientId, Target target, String invitationToken) {
        if (target == null || blank(email) || blank(invitationToken)) {
            return Outcome.SKIPPED;
        }
        try {
            // A missing or stale recipient id falls back to an email lookup. Only when both fail
            // is the letter treated as a signup letter.
            User to = recipientId == null ? null : users.findById(recipientId).orElse(null);
            if (to == null) {
                to = users.findByEmailIgnoreCase(email.trim()).orElse(null);
            }
            User from = sharerId == null ? null : users.findById(sharerId).orElse(null);
            // The target path is URL-encoded so its slashes stay inside the single next query
            // value.
            String invitation = "/invitation/" + invitationToken + "?next=" + enc(target.path());
            // The URL has three forms. A known recipient gets the invitation link under the app
            // base. An unknown recipient of a page or folder gets the guest-view link. Any other
            // unknown recipient gets signup carrying the invitation, so the item opens after
            // registration.
            boolean signup = to == null;
            boolean guestView = signup && guestViewable(target.kind());
            String url = guestView
                    ? guestViewUrl(appBase(), invitationToken)
                    : signup ? ReminderTexts.signupUrl(appBase(), "shared", invitation) : appBase() + invitation;
            // The trimmed address is used both for delivery and, inside send, for the opt-out
            // lookup and idempotency key.
            return send(from, email.trim(), langOf(to, from), target, url, signup, invitation, guestView);
        } catch (RuntimeException e) {
            log.warn("SHARE_MAIL_FAILED item={} {}", target.id(), e.toString());
            return Outcome.SKIPPED;
        }
    }

    /** Pages and folders are viewable without signup; everything else goes through signup. */
    public static boolean guestViewable(SharedWithYouLetter.Kind kind) {
        return kind == SharedWithYouLetter.Kind.PAGE || kind == SharedWithYouLetter.Kind.FOLDER;
    }

    /** Guest-view URL for an invitation token. */
    public static String guestViewUrl(String appBase, String invitationToken) {
        return appBase + "/v1/public/invitations/" + enc(invitationToken) + "/view?from=letter-shared";
    }

    /** Gates (unconfirmed sender → manual link, unbuildable → skip), compose, enqueue. */
    private Outcome send(User from, String to, String lang, Target t, String url,
                         boolean signup, String returnPath) {
        // This overload is for callers without a guest-view link.
        return send(from, to, lang, t, url, signup, returnPath, false);
    }

    private Outcome send(User from, String to, String lang, Target t, String url,
                         boolean signup, String returnPath, boolean guestView) {
        // A blank sender address becomes null. The address is trimmed otherwise.
        ReminderTexts.Sender sender = new ReminderTexts.Sender(displayName(from),
                from == null || blank(from.getEmail()) ? null : from.getEmail().trim(),
                from != null && from.isConfirmed());
        // The sender check runs before the opt-out and base checks. An unconfirmed or missing
        // sharer therefore always yields MANUAL with the link, even when opt-outs are unwired or
        // the base is empty, in which case the link is only the path.
        if (!sender.confirmed()) {
            log.info("SHARE_MAIL_MANUAL item={} sender unconfirmed", t.id());
            return new Outcome(Outcome.Status.MANUAL, url);
        }
        // An empty base would make every link in the letter relative, so the letter is skipped.
        if (optOuts == null || appBase().isEmpty()) {
            log.warn("SHARE_MAIL_UNBUILDABLE item={}", t.id());
            return Outcome.SKIPPED;
        }
        if (optOuts.optedOut(to, CalendarMailOptOuts.Scope.SHARES)) {
            return Outcome.SKIPPED;
        }
        String unsubscribe = optOuts.link(appBase(), to, CalendarMailOptOuts.Scope.SHARES)
                + "&l=" + SharedWithYouLetter.lang(lang);
        SharedWithYouLetter.Letter letter = new SharedWithYouLetter.Letter(
                lang, sender, t.kind(), t.name(), t.access(), url, signup,
                previewUrl(t), returnPath, unsubscribe, guestView);
        ReminderTexts.Letter r = SharedWithYouLetter.render(letter, brand());
        // idempotency key: one letter per recipient, item and access level per UTC day
        mail.enqueueLetter(to, r.subject(), r.html(), r.text(), r.fromName(), r.replyTo(),
                r.unsubscribeUrl(),
                "share:" + to.toLowerCase(Locale.ROOT) + ":" + t.id() + ":" + t.access()
                        + ":" + LocalDate.now(clock.withZone(ZoneOffset.UTC)));
        return new Outcome(Outcome.Status.SENT, null);
    }

    /** Signed thumbnail URL for a target's preview file, or {@code null} when there is none. */
    String previewUrl(Target t) {
        return previewUrl(t.previewFile());
    }

    /**
     * Signed thumbnail URL for a file, only when the preview client is available and enabled, the
     * file type is supported and the file is at most 50 MiB; otherwise {@code null}.
     */
    public String previewUrl(Attachment f) {
        if (f == null) return null;
        DocumentPreviewClient p = previews.getIfAvailable();
        if (p == null || !p.enabled()) return null;
        String name = f.getOriginalFileName() != null ? f.getOriginalFileName() : f.getFileName();
        // 52428800 is 50 × 1024 × 1024. The test is strict, so a file of exactly 50 MiB still gets
        // a thumbnail.
        if (!DocumentPreviewClient.supports(name) || f.getFileSize() > 52428800L) {
            return null;
        }
        // The token's issue time comes from the injected clock, so a fixed test clock gives a
        // fixed URL.
        return appBase() + "/v1/public/share-preview/" + tokens.issue(f.getId(), clock.instant()) + "?w=640";
    }

    /** recipient's language → sharer's language → en. */
    public static String langOf(User to, User from) {
        // Languages pass through SharedWithYouLetter.lang before use, and blank values fall
        // through to the next source.
        if (to != null && !blank(to.getLang())) return SharedWithYouLetter.lang(to.getLang());
        if (from != null && !blank(from.getLang())) return SharedWithYouLetter.lang(from.getLang());
        return "en";
    }

    /** Display name → "first last" → user name → {@code null}. */
    public static String displayName(User u) {
        if (u == null) return null;
        if (!blank(u.getDisplayName())) return u.getDisplayName().trim();
        // Missing parts become empty before trimming, e.g. first "Ann" and last null give "Ann".
        String full = ((u.getFirstName() == null ? "" : u.getFirstName().trim()) + " "
                + (u.getLastName() == null ? "" : u.getLastName().trim())).trim();
        if (!full.isEmpty()) return full;
        return blank(u.getName()) ? null : u.getName().trim();
    }

    /** Configured brand with the current base, or a default brand from the app name and icon. */
    private SendLinkMail.Brand brand() {
        SendLinkMail.Brand b = brand.getIfAvailable();
        String base = appBase();
        String name = external == null ? null : external.getFrontendAppName();
        if (b != null) {
            // A configured brand keeps its name and logo, but its base is always replaced with the
            // current app base.
            return new SendLinkMail.Brand(b.name(), b.logoUrl(), base);
        }
        // The default logo is set only when a base is known, since the icon path must be absolute.
        return new SendLinkMail.Brand(blank(name) ? "Layers" : name,
                base.isEmpty() ? null : base + "/apple-touch-icon-180x180.png", base);
    }

    /** Frontend base URL, trailing slashes trimmed; empty when not configured. */
    private String appBase() {
        String b = frontend == null ? null : frontend.getFrontendAppBaseUrl();
        if (b == null) return "";
        b = b.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    private static String enc(String v) {
        // This uses form encoding, so a space becomes "+".
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private static boolean blank(String v) {
        return v == null || v.isBlank();
    }
}
