package com.eldanix.accountmail;

import com.eldanix.calendar.CalendarMailOptOuts;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.config.MobileStoreLinks;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailInviteOutcome;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.share.SharedWithYouLetter;
import com.eldanix.share.SharedWithYouMailer;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Account and sharing letters: the sign-up letter, space invites, role change
 * notices and contact invites. This orchestrates; {@link AccountLetters}
 * renders; {@link EmailNotificationService} sends.
 *
 * <p>{@code optOuts} is an {@link org.springframework.beans.factory.ObjectProvider}:
 * the bean may be absent, and the mail is then skipped.
 */
@Service
public class AccountMailer {

    private static final Logger log = LoggerFactory.getLogger(AccountMailer.class);

    private final ObjectProvider<EmailNotificationService> mail;
    private final UserRepository users;
    private final EntityManager entities;
    private final FrontendEnvConfigService frontend;
    private final ExternalConfig external;
    private final ObjectProvider<SendLinkMail.Brand> brand;
    private final ObjectProvider<MobileStoreLinks> stores;
    private final ObjectProvider<SharedWithYouMailer> shares;
    /** For the top recent docs a space invite shows. Optional. */
    private final ObjectProvider<AttachmentRepository> attachments;
    private final ObjectProvider<CalendarMailOptOuts> optOuts;

    /**
     * setClock replaces this clock. The UTC dates in the role-change and contact-invite dedupe
     * keys come from it.
     */
    private Clock clock = Clock.systemUTC();
    /**
     * Optional. While it is null, contact-invite links carry no invite token.
     */
    private ContactInviteService contactInvites;

    public static final String CONTACT_INVITE_PARAM = "contact_invite";

    public record ContactInvite(String status,
                                EmailInviteOutcome outcome,
                                String link) {
        public boolean sent() { return outcome == EmailInviteOutcome.SENT; }
    }

    @Autowired
    public AccountMailer(ObjectProvider<EmailNotificationService> mail,
                         UserRepository users, EntityManager entities,
                         FrontendEnvConfigService frontend, ExternalConfig external,
                         ObjectProvider<SendLinkMail.Brand> brand,
                         ObjectProvider<MobileStoreLinks> stores,
                         ObjectProvider<SharedWithYouMailer> shares,
                         ObjectProvider<AttachmentRepository> attachments,
                         ObjectProvider<CalendarMailOptOuts> optOuts) {
        this.mail = mail;
        this.users = users;
        this.entities = entities;
        this.frontend = frontend;
        this.external = external;
        this.brand = brand;
        this.stores = stores;
        this.shares = shares;
        this.attachments = attachments;
        this.optOuts = optOuts;
    }

    void setClock(Clock clock) { this.clock = clock; }

    @Autowired(required = false)
    void setContactInvites(ContactInviteService contactInvites) {
        this.contactInvites = contactInvites;
    }

    /**
     * The sign-up letter, in the given language or else the user's.
     *
     * @param confirmationLink the link that confirms the address; may be
     *        {@code null}.
     */
    public ReminderTexts.Letter signupLetter(User user,
                                             String lang,
                                             String confirmationLink) {
        // An explicit lang wins. Otherwise the user's stored language is used, and null when there
        // is no user.
        return AccountLetters.signup(
                lang == null ? (user == null ? null : user.getLang()) : lang,
                brand(),
                greetingName(user),
                confirmationLink,
                storeLinks());
    }

    /** The first non-blank of name, display name and first name, stripped;
     *  empty when there is none. */
    static String greetingName(User user) {
        if (user == null) return "";
        for (String n : new String[]{user.getName(), user.getDisplayName(),
                user.getFirstName()}) {
            if (n != null && !n.isBlank()) return n.strip();
        }
        return "";
    }

    /**
     * Mail a space invite.
     *
     * <p>Best-effort: {@code SKIPPED} when nothing can be sent (missing input,
     * mail unavailable, opt-out, failure), {@code MANUAL} with the invitation
     * link when the sender is unconfirmed, {@code SENT} once the letter is queued.
     *
     * @param inviterId       who shared the space
     * @param email           the invitee's address
     * @param inviteeId       the invitee account when known
     * @param workspaceId     the shared space
     * @param role            the invite's role
     * @param invitationToken the per-invite token, rendered as
     *                        {@code /invitation/<token>} under {@link #appBase()}
     */
    public SharedWithYouMailer.Outcome spaceInvite(UUID inviterId,
                                                   String email,
                                                   UUID inviteeId,
                                                   UUID workspaceId,
                                                   RoleType role,
                                                   String invitationToken) {
        // Without an address, a token or a space there is nothing to link to, so nothing is looked
        // up.
        if (blank(email) || blank(invitationToken) || workspaceId == null) {
            return skipped();
        }
        try {
            User from = inviterId == null ? null
                    : users.findById(inviterId).orElse(null);
            User to = inviteeId == null ? null
                    : users.findById(inviteeId).orElse(null);
            // Fall back to the account registered under the address.
            if (to == null) {
                // Matched on the trimmed address, ignoring case.
                to = users.findByEmailIgnoreCase(email.trim()).orElse(null);
            }
            String invitation = "/invitation/" + invitationToken;
            // Invitees without an account go through sign-up carrying the
            // invitation; existing users get the invitation link directly.
            boolean signup = to == null;
            // For token "abc", an existing user gets "<base>/invitation/abc". A newcomer gets the
            // sign-up URL carrying "/invitation/abc".
            String url = signup
                    ? ReminderTexts.signupUrl(appBase(), "space-invite", invitation)
                    : appBase() + invitation;
            var sender = sender(from);
            // An unconfirmed sender is not mailed as; the caller gets the
            // invitation link to share by hand.
            if (!sender.confirmed()) {
                log.info("SPACE_INVITE_MAIL_MANUAL ws={} sender unconfirmed",
                        workspaceId);
                return new SharedWithYouMailer.Outcome(
                        SharedWithYouMailer.Outcome.Status.MANUAL, appBase() + invitation);
            }
            CalendarMailOptOuts off = optOuts.getIfAvailable();
            // No letter is built without the opt-out service or an app base, since the unsubscribe
            // link needs both.
            if (off == null || appBase().isEmpty()) return skipped();
            String address = email.trim();
            // Space shares honour the SHARES opt-out.
            if (off.optedOut(address, CalendarMailOptOuts.Scope.SHARES)) {
                return skipped();
            }
            String lang = SharedWithYouMailer.langOf(to, from);
            var letter = AccountLetters.spaceInvite(new AccountLetters.SpaceInvite(
                            lang,
                            sender,
                            workspaceName(workspaceId),
                            role,
                            url,
                            signup,
                            docs(workspaceId),
                            invitation,
                            unsubscribe(off, address,
                                    CalendarMailOptOuts.Scope.SHARES, lang)),
                    brand(), storeLinks());
            // getObject throws when no mail service bean exists. The catch below turns that into
            // SKIPPED.
            mail.getObject().enqueueLetter(address,
                    letter.subject(), letter.html(), letter.text(),
                    letter.fromName(), letter.replyTo(), letter.unsubscribeUrl(),
                    // once per invitation token
                    "space-invite:" + invitationToken);
            return new SharedWithYouMailer.Outcome(
                    SharedWithYouMailer.Outcome.Status.SENT, null);
        } catch (RuntimeException e) {
            log.warn("SPACE_INVITE_MAIL_FAILED ws={} {}", workspaceId, e.toString());
            return skipped();
        }
    }

    /**
     * Up to three most recently updated docs shared at the space's root, for
     * the invite mail's doc list. {@code SharedWithYouMailer} supplies the
     * preview links. Best-effort: empty when the repository is absent or the
     * lookup fails.
     */
    List<AccountLetters.Doc> docs(UUID workspaceId) {
        var repo = attachments.getIfAvailable();
        if (repo == null) return List.of();
        try {
            var share = shares.getIfAvailable();
            // Newest first by update time, falling back to creation time. Blank names are dropped
            // after the limit, so a blank-named doc among the top three leaves fewer than three
            // entries.
            return repo.findWorkspaceSharedAtWorkspaceRoot(workspaceId).stream()
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(
                                    (Attachment a) -> a.getUpdatedAt() != null
                                            ? a.getUpdatedAt() : a.getCreatedAt(),
                                    Comparator.nullsFirst(Comparator.naturalOrder()))
                            .reversed())
                    .limit(3)
                    .map(a -> new AccountLetters.Doc(
                            a.getOriginalFileName() != null
                                    ? a.getOriginalFileName() : a.getFileName(),
                            share == null ? null : share.previewUrl(a)))
                    .filter(d -> !blank(d.name()))
                    .toList();
        } catch (RuntimeException e) {
            log.info("SPACE_INVITE_DOCS_UNAVAILABLE ws={} {}", workspaceId, e.toString());
            return List.of();
        }
    }

    /**
     * Tell {@code userId} their role on {@code itemId} changed.
     *
     * <p>Self-changes are not announced. Best-effort like
     * {@link #spaceInvite}: {@code MANUAL} when the sender is unconfirmed,
     * {@code SKIPPED} when nothing can be sent.
     */
    public SharedWithYouMailer.Outcome roleChanged(
            UUID actorId, UUID userId, RoleType role, UUID itemId) {
        // Missing ids and changes a user makes to their own role are not announced.
        if (userId == null || itemId == null || userId.equals(actorId)) {
            return skipped();
        }
        try {
            User to = users.findById(userId).orElse(null);
            // No address, or a deleted or access-disabled account, means nothing to send.
            if (to == null || blank(to.getEmail()) || to.isDeletedOrAccessDisabled()) {
                return skipped();
            }
            User by = actorId == null ? null
                    : users.findById(actorId).orElse(null);
            var sender = sender(by);
            if (!sender.confirmed()) {
                log.info("ROLE_MAIL_MANUAL item={} sender unconfirmed", itemId);
                return new SharedWithYouMailer.Outcome(
                        SharedWithYouMailer.Outcome.Status.MANUAL, null);
            }
            CalendarMailOptOuts off = optOuts.getIfAvailable();
            if (off == null || appBase().isEmpty()) return skipped();
            if (off.optedOut(to.getEmail(), CalendarMailOptOuts.Scope.SHARES)) {
                return skipped();
            }
            var target = target(itemId, role);
            // Empty when the share mailer is absent or does not resolve the item, which skips the
            // mail.
            if (target.isEmpty()) return skipped();
            String lang = SharedWithYouMailer.langOf(to, by);
            var letter = AccountLetters.roleChanged(new AccountLetters.RoleChanged(
                            lang,
                            sender,
                            target.get().kind(),
                            target.get().name(),
                            role,
                            appBase() + target.get().path(),
                            target.get().path(),
                            unsubscribe(off, to.getEmail(),
                                    CalendarMailOptOuts.Scope.SHARES, lang)),
                    brand());
            // One mail per user, item, role and UTC day.
            mail.getObject().enqueueLetter(to.getEmail(),
                    letter.subject(), letter.html(), letter.text(),
                    letter.fromName(), letter.replyTo(), letter.unsubscribeUrl(),
                    "role-changed:" + userId + ":" + itemId + ":" + role + ":"
                            + LocalDate.now(clock.withZone(ZoneOffset.UTC)));
            return new SharedWithYouMailer.Outcome(
                    SharedWithYouMailer.Outcome.Status.SENT, null);
        } catch (RuntimeException e) {
            log.warn("ROLE_MAIL_FAILED item={} {}", itemId, e.toString());
            return skipped();
        }
    }

    /** What a role change names: the item's kind, its name and its link path.
     *  {@code kind} is null for a space. */
    record Target(SharedWithYouLetter.Kind kind, String name, String path) {}

    Optional<Target> target(UUID itemId, RoleType role) {
        var type = entities.detectParentType(itemId);
        if (type == ParentType.WORKSPACE) {
            // Spaces link to "/" + their id. kind is null for spaces only.
            return Optional.of(
                    new Target(null, workspaceName(itemId), "/" + itemId));
        }
        var share = shares.getIfAvailable();
        if (share == null) return Optional.empty();
        return share.item(itemId, SharedWithYouMailer.access(role))
                .map(t -> new Target(t.kind(), t.name(), t.path()));
    }

    /** Mail an invitation from {@code inviterId} to {@code email} and return
     *  the outcome, with the sign-up link when it was not sent. MANUAL,
     *  OPTED_OUT and MAIL_DISABLED are statuses, never errors. */
    public ContactInvite contactInvite(UUID inviterId, String email) {
        User from = inviterId == null ? null
                : users.findById(inviterId).orElse(null);
        // The link, and any invite token issued for it, is made before the checks so that MANUAL
        // and OPTED_OUT can return it.
        String link = contactInviteLink(inviterId, email);
        // Only a confirmed sender is mailed as.
        var sender = sender(from);
        // A null or unknown inviter is never confirmed, so it always gets MANUAL.
        if (!sender.confirmed()) return new ContactInvite("MANUAL", null, link);
        CalendarMailOptOuts off = optOuts.getIfAvailable();
        // This MAIL_DISABLED carries no link, unlike MANUAL, OPTED_OUT and an unsent mail below.
        if (off == null || appBase().isEmpty()) {
            return new ContactInvite(EmailInviteOutcome.MAIL_DISABLED.name(),
                    EmailInviteOutcome.MAIL_DISABLED, null);
        }
        String address = email.trim();
        if (off.optedOut(address, CalendarMailOptOuts.Scope.INVITES)) {
            return new ContactInvite("OPTED_OUT", null, link);
        }
        // The inviter's language is used, since no invitee account is looked up here.
        String lang = AccountLetters.lang(from == null ? null : from.getLang());
        ReminderTexts.Letter letter = AccountLetters.contactInvite(
                lang, sender, link,
                unsubscribe(off, address,
                        CalendarMailOptOuts.Scope.INVITES, lang), brand());
        // Sent now rather than queued, and not wrapped in a catch as spaceInvite is. The address
        // is lowercased in the key so case variants share one daily mail.
        EmailInviteOutcome outcome = mail.getObject().sendLetterNow(address, letter.subject(), letter.html(), letter.text(),
                letter.fromName(), letter.replyTo(), letter.unsubscribeUrl(),
                // one mail per inviter, address and UTC day
                "contact-invite:" + inviterId + ":"
                        + address.toLowerCase(Locale.ROOT) + ":"
                        + LocalDate.now(clock.withZone(ZoneOffset.UTC)));
        return new ContactInvite(outcome.name(), outcome, outcome == EmailInviteOutcome.SENT ? null : link);
    }

    /** The sign-up link for a contact invite, carrying an issued invite token
     *  when the token service is present; otherwise the plain link. */
    String contactInviteLink(UUID inviterId, String email) {
        String url = ReminderTexts.signupUrl(appBase(), "contact-invite", "/contacts");
        if (contactInvites == null || inviterId == null
                || email == null || email.isBlank()) return url;
        // Appends "&contact_invite=<issued token>" to the sign-up URL. The address is trimmed
        // before issuing.
        return url + "&" + CONTACT_INVITE_PARAM + "="
                + contactInvites.issue(inviterId, email.trim());
    }

    private static SharedWithYouMailer.Outcome skipped() {
        return new SharedWithYouMailer.Outcome(
                SharedWithYouMailer.Outcome.Status.SKIPPED, null);
    }

    /** The From display name, the reply-to address and whether the user is
     *  confirmed. */
    private static ReminderTexts.Sender sender(User u) {
        // The reply-to is the trimmed address, or null when it is blank.
        return new ReminderTexts.Sender(SharedWithYouMailer.displayName(u),
                u == null || blank(u.getEmail()) ? null : u.getEmail().trim(),
                u != null && u.isConfirmed());
    }

    /** The unsubscribe link for the scope, carrying the letter's language. */
    private String unsubscribe(CalendarMailOptOuts off,
                               String to,
                               CalendarMailOptOuts.Scope scope,
                               String lang) {
        // For example, link + "&l=" + the normalized language, so the unsubscribe page matches the
        // letter.
        return off.link(appBase(), to, scope) + "&l=" + AccountLetters.lang(lang);
    }

    /** The space's name; null when missing or on a lookup failure. */
    private String workspaceName(UUID workspaceId) {
        try {
            return entities.findWorkspaceById(workspaceId)
                    .map(WorkspaceItem::getName).orElse(null);
        } catch (RuntimeException e) {
            // Lookup failures give a nameless letter instead of aborting the mail.
            return null;
        }
    }

    /** The store badge links; empty when the bean is absent. */
    public Map<String, String> storeLinks() {
        MobileStoreLinks s = stores.getIfAvailable();
        return s == null ? Map.of() : s.present();
    }

    public SendLinkMail.Brand brand() {
        SendLinkMail.Brand b = brand.getIfAvailable();
        String base = appBase();
        // A configured brand wins; otherwise the app name and the touch icon
        // under the app base.
        String name = external == null ? null : external.getFrontendAppName();
        if (b != null) {
            // A configured brand keeps its name and logo, but the base is always the current app
            // base.
            return new SendLinkMail.Brand(b.name(), b.logoUrl(), base);
        }
        return new SendLinkMail.Brand(
                blank(name) ? "Layers" : name,
                base.isEmpty() ? null : base + "/apple-touch-icon-180x180.png",
                base);
    }

    /** The frontend app base URL, trimmed, trailing slashes stripped; empty when unset. */
    String appBase() {
        String b = frontend == null ? null : frontend.getFrontendAppBaseUrl();
        if (b == null) {
            return "";
        }
        b = b.trim();
        // For example, " base// " becomes "base", so appending "/path" never doubles slashes.
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        return b;
    }

    private static boolean blank(String v) { return v == null || v.isBlank(); }
}
