/*
 * Accounts come from five paths: password self-registration, operator creation, provider sign-in
 * by e-mail address, Apple sign-in by subject, and passwordless creation. Each path that creates a
 * user normalises the address, builds the user in newUser, encodes a real or random password and
 * saves through the entity manager. It then calls setUpSpace, which creates a workspace and
 * optionally a welcome page. Self-service paths then record consents and attribution, with
 * attribution failures logged rather than thrown. The provider and Apple paths look up existing
 * accounts before the registration policy check, so existing accounts can still sign in when
 * registration is closed.
 */
package com.eldanix.service;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.analytics.SignupAttribution;
import com.eldanix.consent.ConsentService;
import com.eldanix.consent.ConsentType;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.payload.request.CreateWorkspaceRequest;
import com.eldanix.payload.request.RegisterRequest;
import com.eldanix.payload.response.WorkspaceResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Registration and sign-in: accounts made with a password, by an operator, through an OAuth provider
 * (Google, Yandex, VK, ESIA, Apple) or without a password (magic link and document flows).
 *
 * <p>Every new account gets its own space (workspace) named after the user; self-service sign-ups
 * respect {@link RegistrationPolicy}, record the consents given and the sign-up attribution.
 */
@Service
public class SignService {

    /** Outcome of a registration: the saved user and the device id the session is bound to. */
    public record RegistrationResult(User user, String deviceId) {
    }

    /** Outcome of an OAuth sign-in: the user and whether the account was created just now. */
    public record OAuthSignIn(User user, boolean created) {
    }

    /**
     * One shared generator supplies the bytes for every random password.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final UserRepository userRepository;
    private final EntityManager entityManager;
    private final PasswordEncoder passwordEncoder;
    private final WorkspaceService workspaceService;
    private final AccessManager accessManager;
    private final RegistrationPolicy registrationPolicy;
    private final ConsentService consentService;
    private final SignupAttribution signupAttribution;
    /**
     * Looked up on each attribution. Without the bean, referral attribution is skipped.
     */
    private final ObjectProvider<AffiliateService> affiliateService;
    private final LoggingService loggingService;

    public SignService(UserRepository userRepository, EntityManager entityManager, PasswordEncoder passwordEncoder,
                       WorkspaceService workspaceService, AccessManager accessManager,
                       RegistrationPolicy registrationPolicy, ConsentService consentService,
                       SignupAttribution signupAttribution, ObjectProvider<AffiliateService> affiliateService,
                       LoggingService loggingService) {
        this.userRepository = userRepository;
        this.entityManager = entityManager;
        this.passwordEncoder = passwordEncoder;
        this.workspaceService = workspaceService;
        this.accessManager = accessManager;
        this.registrationPolicy = registrationPolicy;
        this.consentService = consentService;
        this.signupAttribution = signupAttribution;
        this.affiliateService = affiliateService;
        this.loggingService = loggingService;
    }

    /** The credentials handed to the authentication manager for a password sign-in. */
    public UsernamePasswordAuthenticationToken createAuthToken(String email, String password) {
        // Only trims the address; it is not lower-cased here, unlike in normalizeEmail. A null
        // address stays null, and the password is passed unchanged.
        return new UsernamePasswordAuthenticationToken(email == null ? null : email.trim(), password);
    }

    // ------------------------------------------------------------------ password registration

    /**
     * Self-service registration. Throws {@link RegistrationPolicy.RegistrationClosedException} when
     * registration is closed, the consent exceptions when mandatory consents are missing, and
     * IllegalArgumentException for a taken address or a missing password.
     */
    public RegistrationResult registerUser(RegisterRequest request, String deviceId, HttpServletRequest http,
                                           boolean setDefaultPage) throws IOException {
        // Runs before anything else, so a closed registration saves nothing.
        registrationPolicy.assertOpen();
        // Consents are resolved before the account exists, so a consent exception also leaves
        // nothing saved. An empty result takes the legacy branch below.
        Optional<EnumSet<ConsentType>> consents = consentService.resolveRegistrationConsents(request.getAcceptedConsents());
        // The user and space are created before consents are recorded, because recording needs the
        // saved user's id.
        RegistrationResult result = createPasswordAccount(request, deviceId, setDefaultPage);
        UUID userId = result.user().getId();
        if (consents.isPresent()) {
            consentService.recordRegistrationConsents(userId, consents.get(), result.user().getLang(), http);
        } else {
            consentService.recordLegacyClientRegistration(userId, result.user().getLang(), http);
        }
        // Errors from attribution are logged inside attribute() and do not undo the registration.
        attribute(userId, request.getFrom(), request.getTemplate(), request.getSource(), request.getInvitedBy(),
                request.getVia(), request.getFirstTouch(), request.getRef());
        return result;
    }

    /** An account an operator creates for someone: no registration policy, no consents, no attribution. */
    public RegistrationResult registerByOperator(RegisterRequest request, HttpServletRequest http) throws IOException {
        // Always uses a new random device id and always adds the welcome page.
        return createPasswordAccount(request, UUID.randomUUID().toString(), true);
    }

    private RegistrationResult createPasswordAccount(RegisterRequest request, String deviceId, boolean setDefaultPage)
            throws IOException {
        // A null result means a missing or blank address, or one with no '@' after its first
        // character.
        String email = normalizeEmail(request.getEmail());
        if (email == null) throw new IllegalArgumentException("Email is required");
        if (request.getPassword() == null || request.getPassword().isBlank()) {
            throw new IllegalArgumentException("Password is required");
        }
        // Any existing account with this address, in any letter case, blocks registration.
        if (!userRepository.findAllByEmailIgnoreCaseOrdered(email).isEmpty()) {
            throw new IllegalArgumentException("Email is already in use");
        }
        // A null or blank device id is replaced with a random UUID string. That same value is
        // returned in the result.
        String device = deviceId == null || deviceId.isBlank() ? UUID.randomUUID().toString() : deviceId;
        // A blank name becomes null, so newUser derives the name from the address.
        User user = newUser(email, blankToNull(request.getName()), request.getLang(), device);
        user.setPassword(passwordEncoder.encode(request.getPassword()));
        // A null dark-mode flag counts as false.
        user.setDarkMode(Boolean.TRUE.equals(request.getIsDarkMode()));
        if (request.getProfilePicture() != null) user.setProfilePictureUrl(request.getProfilePicture().getUrl());
        user.setFirstTouch(request.getFirstTouch());
        user.setGclid(request.getGclid());
        // Password accounts start unconfirmed, while the provider, Apple and passwordless paths
        // set confirmed to true.
        user.setConfirmed(false);
        // The user must be saved first, because the space and welcome page need its id.
        User saved = entityManager.createUser(user);
        setUpSpace(saved, setDefaultPage);
        loggingService.logInfo("Registered user " + saved.getId());
        return new RegistrationResult(saved, device);
    }

    // ------------------------------------------------------------------ OAuth

    /**
     * Signs in the account with the provider's e-mail address, or creates it (open registration only).
     * {@code userInfo} holds {@code email}, {@code name}, {@code picture} and the {@code signup*} markers.
     */
    public OAuthSignIn signInOAuthUser(Map<String, Object> userInfo, String deviceId, HttpServletRequest http)
            throws IOException {
        // str() turns any non-null value into a string with String.valueOf before normalisation.
        String email = normalizeEmail(str(userInfo.get("email")));
        if (email == null) throw new IllegalArgumentException("The provider returned no e-mail address");
        List<User> existing = userRepository.findAllByEmailIgnoreCaseOrdered(email);
        if (!existing.isEmpty()) {
            // The first account of the ordered list is returned unchanged: its name and picture
            // are not updated and the policy is not checked.
            return new OAuthSignIn(existing.get(0), false);
        }
        // Only the creation of a new account is subject to the registration policy.
        registrationPolicy.assertOpen();
        String device = deviceId == null || deviceId.isBlank() ? UUID.randomUUID().toString() : deviceId;
        // The provider's locale becomes the language, which newUser lower-cases and defaults to
        // "en".
        User user = newUser(email, blankToNull(str(userInfo.get("name"))), str(userInfo.get("locale")), device);
        // The account gets an encoded random password that is never shown.
        user.setPassword(passwordEncoder.encode(randomSecret()));
        String picture = blankToNull(str(userInfo.get("picture")));
        if (picture != null) user.setProfilePictureUrl(picture);
        user.setConfirmed(true);
        User saved = entityManager.createUser(user);
        setUpSpace(saved, true);
        consentService.recordSocialRegistration(saved.getId(), saved.getLang(), http);
        // firstTouch is null here, while the other markers come from the signup* entries.
        attribute(saved.getId(), str(userInfo.get("signupFrom")), str(userInfo.get("signupTemplate")),
                str(userInfo.get("signupSource")), str(userInfo.get("signupInvitedBy")),
                str(userInfo.get("signupVia")), null, str(userInfo.get("signupRef")));
        return new OAuthSignIn(saved, true);
    }

    public User registerGoogleUser(Map<String, Object> userInfo, String deviceId, HttpServletRequest http)
            throws IOException {
        // Drops the created flag and returns only the user.
        return signInOAuthUser(userInfo, deviceId, http).user();
    }

    /**
     * Sign in with Apple: the account bound to the Apple subject, else the one with the address (which
     * is then bound), else a new one. Apple sends the name and address only on the first sign-in.
     */
    public User registerAppleUser(String appleSub, String email, String name, boolean privateRelay, String deviceId,
                                  HttpServletRequest http, String ref) throws IOException {
        if (appleSub == null || appleSub.isBlank()) throw new IllegalArgumentException("Apple subject is required");
        Optional<User> bySub = userRepository.findByAppleSub(appleSub);
        // An account already bound to this subject is returned as it is, even when another address
        // is sent.
        if (bySub.isPresent()) return bySub.get();
        String normalized = normalizeEmail(email);
        if (normalized != null) {
            List<User> byEmail = userRepository.findAllByEmailIgnoreCaseOrdered(normalized);
            if (!byEmail.isEmpty()) {
                User user = byEmail.get(0);
                // The first account with the address is bound to the Apple subject and saved. The
                // policy is not checked here.
                user.setAppleSub(appleSub);
                return entityManager.updateUser(user);
            }
        }
        // Checked only after both lookups, so a returning Apple user without an address still
        // signs in through the bound subject.
        if (normalized == null) throw new IllegalArgumentException("Apple returned no e-mail address");
        registrationPolicy.assertOpen();
        String device = deviceId == null || deviceId.isBlank() ? UUID.randomUUID().toString() : deviceId;
        // No language is given, so newUser sets "en".
        User user = newUser(normalized, blankToNull(name), null, device);
        user.setAppleSub(appleSub);
        user.setPassword(passwordEncoder.encode(randomSecret()));
        user.setConfirmed(true);
        User saved = entityManager.createUser(user);
        setUpSpace(saved, true);
        consentService.recordSocialRegistration(saved.getId(), saved.getLang(), http);
        // Only the referral is passed; the other attribution fields are null.
        attribute(saved.getId(), null, null, null, null, null, null, ref);
        return saved;
    }

    // ------------------------------------------------------------------ passwordless

    public User registerPasswordlessUser(String email, String lang, String from, String template, String source,
                                         String invitedBy, HttpServletRequest http) throws IOException {
        // No name, and the welcome page is added.
        return registerPasswordlessUser(email, lang, from, template, source, invitedBy, null, true, http);
    }

    /**
     * An account for an address proved by a link sent to it (magic link, document and mail flows):
     * confirmed, with an unknown random password. {@code setDefaultPage} adds the welcome page.
     */
    public User registerPasswordlessUser(String email, String lang, String from, String template, String source,
                                         String invitedBy, String name, boolean setDefaultPage,
                                         HttpServletRequest http) throws IOException {
        // The policy is checked before the address is validated.
        registrationPolicy.assertOpen();
        String normalized = normalizeEmail(email);
        if (normalized == null) throw new IllegalArgumentException("Email is required");
        if (!userRepository.findAllByEmailIgnoreCaseOrdered(normalized).isEmpty()) {
            throw new IllegalArgumentException("Email is already in use");
        }
        // No device id is supplied on this path; a random one is always used.
        User user = newUser(normalized, blankToNull(name), lang, UUID.randomUUID().toString());
        user.setPassword(passwordEncoder.encode(randomSecret()));
        user.setConfirmed(true);
        User saved = entityManager.createUser(user);
        setUpSpace(saved, setDefaultPage);
        // This path records the legacy client registration, not the social one.
        consentService.recordLegacyClientRegistration(saved.getId(), saved.getLang(), http);
        attribute(saved.getId(), from, template, source, invitedBy, null, null, null);
        return saved;
    }

    // ------------------------------------------------------------------ spaces

    /** Creates a space owned by the user (owner role, edit permission, system folders) and makes it active. */
    public Workspace createSpaceFor(User owner, String name) throws IOException {
        CreateWorkspaceRequest req = new CreateWorkspaceRequest();
        req.setWorkspaceName(name);
        // The owner's device id, or a random UUID string when it has none.
        String device = owner.getDeviceId() == null ? UUID.randomUUID().toString() : owner.getDeviceId().toString();
        WorkspaceResponse created = workspaceService.createWorkspace(req, owner.getId(), device);
        // The new space is set as active on the User object passed in.
        owner.setActiveWorkspaceId(created.getWorkspaceId());
        // Reloads the saved workspace by the id in the response. orElseThrow raises
        // NoSuchElementException if it is not found.
        return entityManager.findWorkspaceById(UUID.fromString(created.getWorkspaceId())).orElseThrow();
    }

    private void setUpSpace(User user, boolean setDefaultPage) throws IOException {
        // The space is named after the user's name, or the address when the name is null.
        String display = user.getName() != null ? user.getName() : user.getEmail();
        Workspace space = createSpaceFor(user, display);
        if (setDefaultPage) createWelcomePage(user, space);
    }

    /** The first page of a new space, owned by the user. */
    private void createWelcomePage(User user, Workspace space) throws IOException {
        // A user without a device id gets a random one for this page only.
        UUID device = user.getDeviceId() == null ? UUID.randomUUID() : user.getDeviceId();
        Page page = new Page();
        page.setParentId(space.getId());
        page.setParentType(ParentType.WORKSPACE);
        page.setName("Welcome");
        page.setTitle("Welcome");
        page.setIcon("");
        page.setFont("system");
        page.setContentText("");
        page.setPlainText("");
        page.setCreatedAt(new Date());
        page.setUpdatedAt(new Date());
        page.setDeleted(false);
        page.setVersion(0L);
        page.setInheritRoles(true);
        page.setInheritAccess(true);
        // The page is saved first, because the role and permission below refer to its id.
        Page saved = entityManager.createWorkspaceItem(page, user.getId(), device);
        // Gives the user the mO role on the new page, under the same device id.
        accessManager.createRole(saved.getId(), user.getId(), null, RoleType.mO, device);
        // The user gets private EDIT permission with the single access method NONE.
        accessManager.createPermission(saved.getId(), user.getId(), null, AccessRight.EDIT, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), device);
    }

    // ------------------------------------------------------------------ helpers

    private User newUser(String email, String name, String lang, String deviceId) {
        User user = new User();
        user.setEmail(email);
        user.setName(name != null ? name : email.substring(0, email.indexOf('@') > 0 ? email.indexOf('@') : email.length()));
        // "EN " becomes "en". A null or blank language also becomes "en".
        user.setLang(lang == null || lang.isBlank() ? "en" : lang.trim().toLowerCase(Locale.ROOT));
        try {
            // A device id that is not a UUID, such as "abc", or a null one leaves the user's
            // device id null.
            user.setDeviceId(UUID.fromString(deviceId));
        } catch (IllegalArgumentException | NullPointerException e) {
            user.setDeviceId(null);
        }
        user.setDeleted(false);
        // deletedAt is set to the epoch, Date(0), while deleted is false.
        user.setDeletedAt(new Date(0));
        return user;
    }

    private void attribute(UUID userId, String from, String template, String source, String invitedBy, String via,
                           String firstTouch, String ref) {
        // A failure here is logged and the affiliate step still runs.
        try {
            signupAttribution.record(userId, from, template, source, invitedBy, via, firstTouch);
        } catch (RuntimeException e) {
            loggingService.logException(e);
        }
        AffiliateService affiliates = affiliateService.getIfAvailable();
        // Needs the bean and a non-blank ref. Its failures are logged, not thrown.
        if (affiliates != null && ref != null && !ref.isBlank()) {
            try {
                affiliates.attribute(userId, ref, from);
            } catch (RuntimeException e) {
                loggingService.logException(e);
            }
        }
    }

    private static String normalizeEmail(String email) {
        if (email == null) return null;
        String e = email.trim().toLowerCase(Locale.ROOT);
        return e.isEmpty() || e.indexOf('@') <= 0 ? null : e;
    }

    private static String blankToNull(String s) {
        // Non-blank values come back trimmed.
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String randomSecret() {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
