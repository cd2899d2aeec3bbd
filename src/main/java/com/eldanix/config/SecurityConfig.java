/*
 * Builds the application's web security setup. A single stateless filter chain lets a long set of
 * path patterns, preflight requests and DAV-style requests through without authentication, and
 * requires authentication for every other request. Alongside it are a firewall that admits the
 * WebDAV and CalDAV verbs, a two-provider authentication manager, and servlet registrations for
 * the calendar and contact endpoints. Filter beans that run only inside the security chain get
 * disabled container registrations and are then placed in a fixed order around the
 * username/password, workspace token and JWT filters. Per-request header writers choose between
 * same-origin framing and a frame-ancestors policy, and the active "desktop" profile changes one
 * filter flag and one permit rule.
 */
package com.eldanix.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.audit.AuditSupportBundleRateLimitFilter;
import com.eldanix.audit.AuditVerifyRateLimitFilter;
import com.eldanix.carddav.CardDavAccountService;
import com.eldanix.carddav.CardDavController;
import com.eldanix.carddav.CardDavServlet;
import com.eldanix.controller.pub.AuthenticatedTaskCalendarDavServlet;
import com.eldanix.controller.pub.PublicTaskCalendarDavController;
import com.eldanix.controller.pub.PublicTaskCalendarDavServlet;
import com.eldanix.device.DeviceService;
import com.eldanix.directory.DirectoryAuthenticationProvider;
import com.eldanix.directory.DirectoryLocalPasswordGuard;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CustomUserDetailsService;
import com.eldanix.security.JwtAuthenticationEntryPoint;
import com.eldanix.security.JwtAuthenticationFilter;
import com.eldanix.security.WorkspaceApiTokenFilter;
import com.eldanix.service.TaskCalendarAccountAuthService;
import com.eldanix.service.WorkspaceApiTokenService;
import com.eldanix.sync.SyncRateLimitFilter;
import com.eldanix.sync.SyncSingleFlightFilter;
import com.eldanix.sync.SyncStreamConnectRateLimitFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.security.autoconfigure.web.servlet.PathRequest;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.StrictHttpFirewall;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.security.web.header.writers.DelegatingRequestMatcherHeaderWriter;
import org.springframework.security.web.header.writers.StaticHeadersWriter;
import org.springframework.security.web.header.writers.frameoptions.XFrameOptionsHeaderWriter;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity(
        securedEnabled = true,
        jsr250Enabled = true,
        prePostEnabled = true
)
public class SecurityConfig {

    /**
     * Field-injected rather than passed to the constructor. Only isDesktopProfile reads it, and
     * only while beans are being created, after injection has finished.
     */
    @Autowired
    private Environment environment;

    /**
     * One stateless matcher instance, shared by every request. It is consulted in the permit list
     * between the API public endpoints and the legacy lists.
     */
    private static final RequestMatcher SERVER_SPA_ROUTE_REQUEST_MATCHER = new ServerSpaRouteRequestMatcher();
    /**
     * Shared Ant-style matcher, where "*" matches within one path segment and "**" spans any
     * number of segments. The matchers below call it on request paths.
     */
    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();
    /**
     * Matches only GET and HEAD, compared case-sensitively, on the raw request URI with the
     * context path still attached. With a context path of "/ctx", the URI
     * "/ctx/integrations/mail/x" does not match, although "/integrations/mail/x" would.
     * Package-private, so same-package code can reuse it.
     */
    static final RequestMatcher LIVE_TABLE_STATIC_REQUEST_MATCHER = request ->
            ("GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod()))
                    && (PATH_MATCHER.match("/integrations/live-table/**", request.getRequestURI())
                    || PATH_MATCHER.match("/integrations/mail/**", request.getRequestURI()));
    /**
     * The pieces join into one Content-Security-Policy directive: 'self' followed by the listed
     * wildcard https host patterns, separated by single spaces. Each piece begins with a space for
     * that reason. The header is sent only on responses that match the live-table matcher.
     */
    static final String OFFICE_FRAME_ANCESTORS = "frame-ancestors 'self'"
            + " https://*.office.com"
            + " https://*.office365.com"
            + " https://*.officeapps.live.com"
            + " https://*.microsoft365.com"
            + " https://*.cloud.microsoft"
            + " https://*.sharepoint.com"
            + " https://*.live.com";
    /**
     * Writes X-Frame-Options SAMEORIGIN on every response the live-table matcher rejects. Combined
     * with LIVE_TABLE_OFFICE_FRAMES, every response gets exactly one of the two framing rules,
     * because the two writers use complementary matchers.
     */
    static final HeaderWriter SAME_ORIGIN_FRAMES_EXCEPT_LIVE_TABLE =
            new DelegatingRequestMatcherHeaderWriter(
                    new NegatedRequestMatcher(LIVE_TABLE_STATIC_REQUEST_MATCHER),
                    new XFrameOptionsHeaderWriter(XFrameOptionsHeaderWriter.XFrameOptionsMode.SAMEORIGIN));
    /**
     * Live-table and mail responses get no X-Frame-Options header. Framing of these responses is
     * governed only by the frame-ancestors list, so they can be embedded by the listed hosts as
     * well as by the same origin.
     */
    static final HeaderWriter LIVE_TABLE_OFFICE_FRAMES =
            new DelegatingRequestMatcherHeaderWriter(
                    LIVE_TABLE_STATIC_REQUEST_MATCHER,
                    new StaticHeadersWriter("Content-Security-Policy", OFFICE_FRAME_ANCESTORS));
    /**
     * Lets DAV requests through by method and path. It first filters on the verb, then strips the
     * context path, then applies path rules. Example: with context "/app", a PUT to
     * "/app/carddav/u/x.vcf" becomes "/carddav/u/x.vcf" and matches. A PUT to "/app/caldav/x" does
     * not match here and falls through to the later rules.
     */
    private static final RequestMatcher PUBLIC_DAV_REQUEST_MATCHER = request -> {
        String method = request.getMethod();
        // Exits before the URI is read for any verb outside both method sets, such as POST or
        // PATCH.
        if (!isDavMethod(method) && !isCardDavWriteMethod(method)) {
            return false;
        }
        String path = request.getRequestURI();
        String ctx = request.getContextPath();
        // The prefix is removed only when a non-blank context path is present at the start of the
        // URI. A URI equal to the context path becomes "/", so the patterns below still see a
        // rooted path.
        if (ctx != null && !ctx.isBlank() && path.startsWith(ctx)) {
            path = path.substring(ctx.length());
            if (path.isEmpty()) {
                path = "/";
            }
        }
        // Under /carddav, any verb that passed the first check is accepted, including PUT and
        // DELETE.
        if (PATH_MATCHER.match("/carddav/**", path)) {
            return isDavMethod(method) || isCardDavWriteMethod(method);
        }
        // Outside /carddav, only read and DAV verbs count. For example, DELETE on "/public/x"
        // returns false here and is decided by later rules.
        return isDavMethod(method) && (PATH_MATCHER.match("/public/**", path)
                || PATH_MATCHER.match("/caldav/**", path));
    };

    /**
     * Reads the active profiles on every call. It returns true only when "desktop" appears
     * exactly, and default profiles are not consulted when none are active.
     */
    private boolean isDesktopProfile() {
        return Arrays.asList(environment.getActiveProfiles()).contains("desktop");
    }

    /**
     * Null or blank methods are rejected. Upper-casing with Locale.ROOT keeps a verb such as
     * "propfind" matching under any default locale. Plain GET, HEAD and OPTIONS are included, so
     * ordinary reads on DAV paths also qualify.
     */
    private static boolean isDavMethod(String method) {
        if (method == null || method.isBlank()) {
            return false;
        }
        return switch (method.toUpperCase(Locale.ROOT)) {
            case "GET", "HEAD", "OPTIONS", "PROPFIND", "PROPPATCH", "REPORT", "MKCALENDAR" -> true;
            default -> false;
        };
    }

    /**
     * Same null and blank handling and the same case-insensitive comparison as isDavMethod, but
     * only for the two write verbs.
     */
    private static boolean isCardDavWriteMethod(String method) {
        if (method == null || method.isBlank()) {
            return false;
        }
        return switch (method.toUpperCase(Locale.ROOT)) {
            case "PUT", "DELETE" -> true;
            default -> false;
        };
    }

    /**
     * Each API-docs path is listed both bare and under a "/v1" prefix, so the docs are reachable
     * either way. All entries, including the final non-docs path, are permitted for every HTTP
     * method by a single rule.
     */
    public static final String[] SWAGGER_WHITELIST = {
            "/v3/api-docs/**", "/v1/v3/api-docs/**",
            "/swagger-ui/**", "/v1/swagger-ui/**",
            "/swagger-ui.html", "/v1/swagger-ui.html",
            "/swagger-ui/index.html", "/v1/swagger-ui/index.html",
            "/swagger-resources/**", "/v1/swagger-resources/**",
            "/webjars/**", "/v1/webjars/**",
            "/configuration/ui", "/v1/configuration/ui",
            "/configuration/security", "/v1/configuration/security",
            "/api/v1/wizards"
    };


    /**
     * Every pattern here is permitted for all HTTP methods by one rule, so the order inside the
     * array does not matter. Many entries repeat ones in the other arrays. Repeats have no effect,
     * because every rule before the final catch-all permits.
     */
    public static final String[] PUBLIC_ENDPOINTS = {
            "/",
            "/health",
            "/v1/mode",
            "/v1/capabilities",
            "/envConfig.js",
            "/sitemap.xml",
            "/v1/instance-config",
            "/p/LP1.*",
            "/favicon.ico",
            "/v1/local/desktop-updates/**",
            "/v1/public-items/**",
            "/l/**",
            "/t/**",
            "/specialists/confirm/**",

            "/error",

            "/public/**",

            "/desktop/test-utils/**",
            "/desktop/sync/**",
            "/desktop/auth/switch",
            "/desktop/auth-data/**",
            "/desktop/downloads/**",
            "/desktop/health/**",
            "/desktop/system/**",
            "/desktop/workspaces/**",

            "/auth/callback",
            "/caldav",
            "/caldav/**",
            "/carddav",
            "/carddav/**",
            "/carddav-setup/**",
            "/.well-known/caldav",
            "/.well-known/carddav",

            "/v1/ws",
            "/ws/**",
            "/ws",
            "/ws/gpu",

            "/app/**",
            "/index.html",
            "/assets/**",
            "/favicon/**",
            "/images/**",
            "/stickers/**",
            "/resources/**",
            "/static/**",
            "/css/**",
            "/js/**",
            "/webjars/**",

            "/godmode/**",
            "/h2-console/**",
            "/layers/license/**",

            "/v1/desktop/account/request-code",
            "/v1/desktop/account/confirm",

            "/v1/internal/licenses/paid",

            "/v1/internal/ads/offline-conversions.csv",

            "/v1/network/contact-requests/inbound",
            "/v1/network/contact-requests/decisions",
    };

    public static final String[] API_PUBLIC_ENDPOINTS = {
            "/v1/register",
            "/v1/register/**",
            "/v1/login",
            "/v1/login/**",
            "/v1/auth/refresh",
            "/v1/confirm",
            "/v1/confirm/resend",
            "/v1/forgot-password",
            "/v1/reset-password",
            "/v1/mobile/config",
            "/v1/auth/handoff/open",
            "/v1/auth/handoff/redeem",
            "/v1/auth/handoff/email-link",
            "/v1/auth/handoff/guest-email-link",
            "/v1/auth/handoff/browser",
            "/v1/auth/magic/request",
            "/v1/auth/magic/open",
            "/v1/auth/magic/2fa",
            "/v1/release-notes",

            "/v1/wopi/**",

            "/auth/google/**",
            "/auth/apple/**",
            "/auth/yandex/**",
            "/auth/vk/**",
            "/auth/esia/**",

            "/v1/files/download/**",

            "/v1/desktop/updates/**",

            "/v1/public/**",

            "/v1/live-tables/**",

            "/live-table/**",

            "/v1/zoho-sign/**",

            "/v1/specialist-cases",

            "/v1/public/stripe/specialist/webhook",

            "/v1/sign-groups/**",
            "/v1/external-rooms/public/**",

            "/public/**",

            "/recording-template/**",

            "/v1/attachments/*/vod",
            "/v1/attachments/*/content",
            "/v1/attachments/*/thumbnail",
            "/v1/previews/**",
            "/v1/storyboards/**",
            "/v1/videos/*/raw",
            "/v1/videos/*/status",
            "/v1/videos/*/subtitles/*.vtt",

            "/v1/reports",

            "/data/auth/admin/login",
            "/data/auth/admin/me",
            "/data/auth/admin/logout",

            "/api/admin/auth/login",
            "/api/admin/auth/me",
            "/api/admin/auth/logout",

            "/api/auth/admin/login",
            "/api/auth/admin/me",
            "/api/auth/admin/logout",

            "/api/auth/**",

            "/v1/invite-links/public/**",

            "/v1/livekit/webhook",
            "/v1/livekit/token/anonymous",
            "/v1/livekit/invites/*/status",
            "/v1/livekit/invites/*/join",
            "/v1/livekit/invites/*/join-requests",
            "/v1/livekit/invites/*/join-requests/*",
            "/v1/livekit/invites/*/join-requests/*/cancel",
            "/v1/livekit/invites/*/recording-notice",
            "/v1/livekit/invites/*/recording-ack",
            "/v1/livekit/public/groups/*/preview",
            "/v1/livekit/public/groups/*/join-requests",
            "/v1/livekit/public/groups/*/join-requests/*",
            "/v1/livekit/public/groups/*/join-requests/*/cancel",
            "/v1/livekit/public/groups/*/call-chat/messages",

            "/data/auth/admin/api/**",
            "/data/auth/admin/password",
            "/data/auth/admin/logins",
            "/api/admin/directory/sync",
            "/api/admin/platform-admins",
            "/api/admin/platform-admins/**",
            "/v1/node/identity",
            "/v1/node/verify",
            "/v1/network/compute/**",
            "/v1/network/node/**",
            "/v1/network/directory/**",
            "/v1/network/primary-contacts/**",
            "/v1/network/nodes/**",
            "/v1/network/contacts/**",
            "/v1/network/contact-requests/**",
            "/v1/network/actions/**",
            "/v1/network/transfer/**",
            "/v1/network/users/resolve",
            "/v1/network/users/call",
            "/v1/network/users/call/control",
            "/v1/network/users/dm/control",
            "/v1/network/users/profile",
            "/v1/network/knowledge/**",
            "/v1/network/send",
            "/v1/network/receive-codes",
            "/v1/network/receive-codes/**",
            "/v1/network/inbox",
            "/v1/network/inbox/**",
            "/v1/network/outgoing",
            "/v1/network/outgoing/**",
            "/v1/network/notices/**",
            "/v1/network/relay/**",
            "/v1/network/delivery-policy",
            "/v1/network/mailbox/**",
            "/v1/network/rendezvous/**",
            "/v1/network/helper-hosts/**",
            "/v1/network/routing/**",
            "/v1/network/shares/**",
            "/v1/network/moderation/**",

    };

    public static final String[] LEGACY_PUBLIC_ENDPOINTS = {
            "/desktop/test-utils/**",
            "/",
            "/health",
            "/desktop/sync/**",
            "/desktop/auth/switch",
            "/desktop/auth-data/**",
            "/desktop/health/**",
            "/desktop/system/**",
            "/auth/callback",
            "/caldav",
            "/caldav/**",
            "/carddav",
            "/carddav/**",
            "/carddav-setup/**",
            "/.well-known/caldav",
            "/.well-known/carddav",
            "/v1/local/desktop-updates/**",
            "/favicon.ico",
            "/v1/mode",
            "/v1/instance-config",
            "/v1/local/token",
            "/v1/ws",
            "/ws/**",
            "/app/**",
            "/index.html",
            "/h2-console/**",
            "/v1/forms/data/**",
            "/assets/**",
            "/favicon/**",
            "/images/**",
            "/build.json",
            "/ws",
            "/ws/gpu",
            "/layers/license/**"
    };

    public static final String[] LEGACY_API_PUBLIC_ENDPOINTS = {
            "/v1/register",
            "/v1/confirm",
            "/v1/confirm/resend",
            "/v1/forgot-password",
            "/v1/reset-password",
            "/v1/settings",
            "/v1/user",

            "/auth/google/**",
            "/auth/apple/**",
            "/auth/yandex/**",
            "/auth/vk/**",
            "/auth/esia/**",

            "/api/admin/auth/login",
            "/api/admin/auth/me",
            "/api/admin/auth/logout",
            "/oauth2/authorization/**",
            "/api/auth/**",
            "/v1/register/**",
            "/v1/submit/**",
            "/v1/info/**",
            "/v1/public/**",
            "/public/**",
            "/v1/public-items/**",
            "/v1/login/**",
            "/v1/auth/refresh",
            "/room/**",
            "/api/user/checkUsernameAvailability",
            "/api/user/checkEmailAvailability",
            "/v1/files/download/**",
            "/v1/desktop/updates/**",
            "/login-admin",
            "/v1/attachments/*",
            "/api/admin/auth/login",
            "/api/admin/auth/me",
            "/api/admin/auth/logout",
            "/api/auth/admin/login",
            "/api/auth/admin/me",
            "/api/auth/admin/logout",

            "/data/auth/admin/login",
            "/data/auth/admin/me",
            "/data/auth/admin/logout",

            "/v1/reports",

            "/v1/invite-links/public/**"
    };

    /**
     * Used as the authentication entry point, which answers requests that reach a protected rule
     * without an authenticated principal.
     */
    private final JwtAuthenticationEntryPoint unauthorizedHandler;
    /**
     * The general limiter, resolved by type, or by the parameter name when several RateLimiter
     * beans exist. It is handed only to the user-activity filter.
     */
    private final RateLimiter rateLimiter;
    /**
     * The limiter selected by the "uploadRateLimiter" qualifier, given to the user-activity filter
     * next to the general one.
     */
    private final RateLimiter uploadRateLimiter;
    private final LoggingService loggingService;
    private final DeviceService deviceService;
    private final WorkspaceApiTokenService workspaceApiTokenService;
    private final CustomUserDetailsService customUserDetailsService;

    /**
     * Defaults to true when the property is absent. It is read once, when the workspace token
     * filter bean is created, so a change takes effect only after a restart.
     */
    @Value("${security.workspace-token.enforce-scopes:true}")
    private boolean enforceWorkspaceTokenScopes;

    /**
     * Constructor injection. The qualifier on the second RateLimiter keeps the two limiter
     * parameters from resolving to the same bean.
     */
    public SecurityConfig(
            JwtAuthenticationEntryPoint unauthorizedHandler,
            RateLimiter rateLimiter,
            @Qualifier("uploadRateLimiter") RateLimiter uploadRateLimiter,
            LoggingService loggingService,
            DeviceService deviceService,
            WorkspaceApiTokenService workspaceApiTokenService,
            CustomUserDetailsService customUserDetailsService
    ) {
        this.unauthorizedHandler = unauthorizedHandler;
        this.rateLimiter = rateLimiter;
        this.uploadRateLimiter = uploadRateLimiter;
        this.loggingService = loggingService;
        this.deviceService = deviceService;
        this.workspaceApiTokenService = workspaceApiTokenService;
        this.customUserDetailsService = customUserDetailsService;
    }

    @Bean
    public WorkspaceApiTokenFilter workspaceApiTokenFilter() {
        return new WorkspaceApiTokenFilter(workspaceApiTokenService, customUserDetailsService, enforceWorkspaceTokenScopes);
    }


    /**
     * Same proxying applies: the chain's jwtAuthenticationFilter() call returns this singleton.
     */
    @Bean
    public JwtAuthenticationFilter jwtAuthenticationFilter() {
        return new JwtAuthenticationFilter();
    }


    /**
     * BCrypt with the library's default strength. The authentication manager receives it through
     * injection and uses it to compare submitted passwords with stored hashes.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }


    /**
     * The desktop flag is evaluated once, when this bean is built, and stays fixed for its
     * lifetime.
     */
    @Bean
    public UserActivityAndRateLimitFilter userActivityAndRateLimitFilter() {
        return new UserActivityAndRateLimitFilter(
                rateLimiter,
                uploadRateLimiter,
                loggingService,
                deviceService,
                isDesktopProfile()
        );
    }

    /**
     * A single servlet instance serves two roles: it is registered directly under
     * /public/task-caldav and also wrapped as the delegate of the authenticated servlet.
     */
    @Bean
    public PublicTaskCalendarDavServlet publicTaskCalendarDavServlet(
            PublicTaskCalendarDavController controller,
            ObjectMapper objectMapper
    ) {
        return new PublicTaskCalendarDavServlet(controller, objectMapper);
    }

    /**
     * Receives the same delegate bean as the public registration, so both URL spaces share one
     * underlying servlet.
     */
    @Bean
    public AuthenticatedTaskCalendarDavServlet authenticatedTaskCalendarDavServlet(
            TaskCalendarAccountAuthService authService,
            PublicTaskCalendarDavServlet delegate
    ) {
        return new AuthenticatedTaskCalendarDavServlet(authService, delegate);
    }

    /**
     * AuthenticationManager composed of the directory provider plus the
     * local DaoAuthenticationProvider. The directory provider is tried first.
     */
    @Bean("org.springframework.security.authenticationManager")
    public AuthenticationManager authenticationManager(
            DirectoryAuthenticationProvider directoryProvider,
            DirectoryLocalPasswordGuard directoryLocalPasswordGuard,
            PasswordEncoder passwordEncoder
    ) {
        // The local provider loads users through the same user details service as the workspace
        // token filter. The bean name given above is the one Spring Security looks up for its
        // shared authentication manager.
        DaoAuthenticationProvider localProvider = new DaoAuthenticationProvider(customUserDetailsService);
        localProvider.setPasswordEncoder(passwordEncoder);
        // The guard runs before the password comparison, so it can refuse a local login before the
        // encoder is consulted.
        localProvider.setPreAuthenticationChecks(directoryLocalPasswordGuard);
        // ProviderManager tries the providers in list order. When the directory provider returns
        // null or throws an ordinary AuthenticationException, the local provider is tried next.
        // Account-status exceptions stop the attempt at once.
        return new ProviderManager(List.of(directoryProvider, localProvider));
    }

    /**
     * The filter stays a bean but is not added to the servlet container's own filter chain.
     * Without setEnabled(false), Spring Boot would register it with the container, and it would
     * run on every request in addition to its placement in the security chain below.
     */
    @Bean
    public FilterRegistrationBean<SyncRateLimitFilter> syncRateLimitFilterRegistration(SyncRateLimitFilter filter) {
        FilterRegistrationBean<SyncRateLimitFilter> reg = new FilterRegistrationBean<>(filter);
        reg.setEnabled(false);
        return reg;
    }

    /**
     * Disabled container registration, for the same reason as the sync rate-limit filter: it runs
     * only at its security-chain position.
     */
    @Bean
    public FilterRegistrationBean<SyncSingleFlightFilter> syncSingleFlightFilterRegistration(SyncSingleFlightFilter filter) {
        FilterRegistrationBean<SyncSingleFlightFilter> reg = new FilterRegistrationBean<>(filter);
        reg.setEnabled(false);
        return reg;
    }

    /**
     * Disabled so that it runs once, at its slot right after the JWT filter.
     */
    @Bean
    public FilterRegistrationBean<SyncStreamConnectRateLimitFilter> syncStreamConnectRateLimitFilterRegistration(
            SyncStreamConnectRateLimitFilter filter
    ) {
        FilterRegistrationBean<SyncStreamConnectRateLimitFilter> reg = new FilterRegistrationBean<>(filter);
        reg.setEnabled(false);
        return reg;
    }

    /**
     * Disabled container registration; the security chain places this filter after the sync
     * rate-limit filter.
     */
    @Bean
    public FilterRegistrationBean<AuditVerifyRateLimitFilter> auditVerifyRateLimitFilterRegistration(
            AuditVerifyRateLimitFilter filter
    ) {
        FilterRegistrationBean<AuditVerifyRateLimitFilter> reg = new FilterRegistrationBean<>(filter);
        reg.setEnabled(false);
        return reg;
    }

    /**
     * Disabled container registration; the security chain places this filter after the audit
     * verify filter.
     */
    @Bean
    public FilterRegistrationBean<AuditSupportBundleRateLimitFilter> auditSupportBundleRateLimitFilterRegistration(
            AuditSupportBundleRateLimitFilter filter
    ) {
        FilterRegistrationBean<AuditSupportBundleRateLimitFilter> reg = new FilterRegistrationBean<>(filter);
        reg.setEnabled(false);
        return reg;
    }

    /**
     * The network rate-limit filters are added to the security chain only;
     * their servlet-container auto-registration is disabled.
     */
    @Bean
    public FilterRegistrationBean<com.eldanix.network.confirmation.ContactRequestRateLimitFilter>
    contactRequestRateLimitFilterRegistration(
            com.eldanix.network.confirmation.ContactRequestRateLimitFilter filter) {
        // Same pattern as the sync filters: the bean is kept for injection into
        // securityFilterChain, and its container registration is switched off.
        FilterRegistrationBean<com.eldanix.network.confirmation.ContactRequestRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public FilterRegistrationBean<com.eldanix.network.primarycontact.PrimaryContactRateLimitFilter>
    primaryContactRateLimitFilterRegistration(
            com.eldanix.network.primarycontact.PrimaryContactRateLimitFilter filter) {
        FilterRegistrationBean<com.eldanix.network.primarycontact.PrimaryContactRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public FilterRegistrationBean<com.eldanix.network.transfer.TransferRateLimitFilter>
    transferRateLimitFilterRegistration(
            com.eldanix.network.transfer.TransferRateLimitFilter filter) {
        FilterRegistrationBean<com.eldanix.network.transfer.TransferRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public FilterRegistrationBean<com.eldanix.network.users.NetworkUserResolveRateLimitFilter>
    networkUserResolveRateLimitFilterRegistration(
            com.eldanix.network.users.NetworkUserResolveRateLimitFilter filter) {
        FilterRegistrationBean<com.eldanix.network.users.NetworkUserResolveRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public FilterRegistrationBean<com.eldanix.network.notice.NoticeRateLimitFilter>
    noticeRateLimitFilterRegistration(
            com.eldanix.network.notice.NoticeRateLimitFilter filter) {
        FilterRegistrationBean<com.eldanix.network.notice.NoticeRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public FilterRegistrationBean<com.eldanix.network.route.RelayRateLimitFilter>
    relayRateLimitFilterRegistration(
            com.eldanix.network.route.RelayRateLimitFilter filter) {
        FilterRegistrationBean<com.eldanix.network.route.RelayRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public FilterRegistrationBean<com.eldanix.network.knowledge.KnowledgeRateLimitFilter>
    knowledgeRateLimitFilterRegistration(
            com.eldanix.network.knowledge.KnowledgeRateLimitFilter filter) {
        FilterRegistrationBean<com.eldanix.network.knowledge.KnowledgeRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public FilterRegistrationBean<com.eldanix.network.helper.HelperRateLimitFilter>
    helperRateLimitFilterRegistration(
            com.eldanix.network.helper.HelperRateLimitFilter filter) {
        FilterRegistrationBean<com.eldanix.network.helper.HelperRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public FilterRegistrationBean<com.eldanix.network.share.ShareRateLimitFilter>
    shareRateLimitFilterRegistration(
            com.eldanix.network.share.ShareRateLimitFilter filter) {
        FilterRegistrationBean<com.eldanix.network.share.ShareRateLimitFilter> r =
                new FilterRegistrationBean<>(filter);
        r.setEnabled(false);
        return r;
    }

    @Bean
    public ServletRegistrationBean<PublicTaskCalendarDavServlet> publicTaskCalendarDavServletRegistration(
            PublicTaskCalendarDavServlet servlet
    ) {
        ServletRegistrationBean<PublicTaskCalendarDavServlet> reg =
                new ServletRegistrationBean<>(servlet, "/public/task-caldav/*");
        reg.setName("publicTaskCalendarDavServlet");
        reg.setLoadOnStartup(1);
        return reg;
    }

    @Bean
    public ServletRegistrationBean<AuthenticatedTaskCalendarDavServlet> authenticatedTaskCalendarDavServletRegistration(
            AuthenticatedTaskCalendarDavServlet servlet
    ) {
        ServletRegistrationBean<AuthenticatedTaskCalendarDavServlet> reg =
                new ServletRegistrationBean<>(servlet, "/caldav", "/caldav/*");
        reg.setName("authenticatedTaskCalendarDavServlet");
        reg.setLoadOnStartup(1);
        return reg;
    }

    /**
     * The bean is created here so that the registration below can take it by injection.
     */
    @Bean
    public CardDavServlet cardDavServlet(CardDavAccountService accountService, CardDavController controller) {
        return new CardDavServlet(accountService, controller);
    }

    @Bean
    public ServletRegistrationBean<CardDavServlet> cardDavServletRegistration(CardDavServlet servlet) {
        // Mirrors the CalDAV registration. The bare "/carddav" and every sub-path reach this
        // servlet, and those are the paths the public DAV matcher handles specially.
        ServletRegistrationBean<CardDavServlet> reg =
                new ServletRegistrationBean<>(servlet, "/carddav", "/carddav/*");
        reg.setName("cardDavServlet");
        reg.setLoadOnStartup(1);
        return reg;
    }

    @Bean
    public HttpFirewall httpFirewall() {
        // StrictHttpFirewall rejects any method not in its allowed list before the request reaches
        // the chain. The extra verbs let PROPFIND, PROPPATCH, REPORT and MKCALENDAR through to the
        // DAV servlets. Other WebDAV verbs not listed here, and TRACE, are still rejected.
        StrictHttpFirewall firewall = new StrictHttpFirewall();
        firewall.setAllowedHttpMethods(List.of(
                org.springframework.http.HttpMethod.DELETE.name(),
                org.springframework.http.HttpMethod.GET.name(),
                org.springframework.http.HttpMethod.HEAD.name(),
                org.springframework.http.HttpMethod.OPTIONS.name(),
                org.springframework.http.HttpMethod.PATCH.name(),
                org.springframework.http.HttpMethod.POST.name(),
                org.springframework.http.HttpMethod.PUT.name(),
                "PROPFIND", "PROPPATCH", "REPORT", "MKCALENDAR"
        ));
        return firewall;
    }

    @Bean
    public WebSecurityCustomizer webSecurityCustomizer(HttpFirewall httpFirewall) {
        // Installs the custom firewall. Without it, the default strict firewall would refuse the
        // DAV verbs, so DAV clients would fail before authorization runs.
        return web -> web.httpFirewall(httpFirewall);
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
                                                   SyncStreamConnectRateLimitFilter syncStreamConnectRateLimitFilter,
                                                   SyncSingleFlightFilter syncSingleFlightFilter,
                                                   SyncRateLimitFilter syncRateLimitFilter,
                                                   AuditVerifyRateLimitFilter auditVerifyRateLimitFilter,
                                                   AuditSupportBundleRateLimitFilter auditSupportBundleRateLimitFilter,
                                                   com.eldanix.network.confirmation.ContactRequestRateLimitFilter contactRequestRateLimitFilter,
                                                   com.eldanix.network.primarycontact.PrimaryContactRateLimitFilter primaryContactRateLimitFilter,
                                                   com.eldanix.network.transfer.TransferRateLimitFilter transferRateLimitFilter,
                                                   com.eldanix.network.users.NetworkUserResolveRateLimitFilter networkUserResolveRateLimitFilter,
                                                   com.eldanix.network.notice.NoticeRateLimitFilter noticeRateLimitFilter,
                                                   com.eldanix.network.route.RelayRateLimitFilter relayRateLimitFilter,
                                                   com.eldanix.network.knowledge.KnowledgeRateLimitFilter knowledgeRateLimitFilter,
                                                   com.eldanix.network.helper.HelperRateLimitFilter helperRateLimitFilter,
                                                   com.eldanix.network.share.ShareRateLimitFilter shareRateLimitFilter) throws Exception {


        // CORS uses the defaults, which pick up a CorsConfigurationSource bean if one exists. CSRF
        // protection is switched off for the whole chain.
        http.cors(Customizer.withDefaults())
                .csrf(AbstractHttpConfigurer::disable)
                .headers(headers -> headers
                        .frameOptions(frame -> frame.disable())
                        .addHeaderWriter(SAME_ORIGIN_FRAMES_EXCEPT_LIVE_TABLE)
                        .addHeaderWriter(LIVE_TABLE_OFFICE_FRAMES))
                .exceptionHandling(ex -> ex
                        .authenticationEntryPoint(unauthorizedHandler)
                        .accessDeniedHandler((request, response, accessDeniedException) -> {
                            // Once the response is committed, no status or body can be written, so
                            // the handler leaves it as it is.
                            if (response.isCommitted()) {
                                return;
                            }
                            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8");
                            // A fresh ObjectMapper is built on each denial, not the injected
                            // application mapper. The message joins a fixed prefix with the
                            // exception text, for example "FORBIDDEN: Access Denied".
                            new ObjectMapper().writeValue(response.getOutputStream(),
                                    new ApiErrorResponse(
                                            false,
                                            "FORBIDDEN: " + accessDeniedException.getMessage(),
                                            "ERR_FORBIDDEN"
                                    ));
                        }))
                .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> {
                    // Rules are checked in order and the first match decides. Every rule before
                    // anyRequest permits, so their relative order changes nothing and only the
                    // final catch-all denies. ERROR, ASYNC and FORWARD dispatches pass without a
                    // new check, so an error page or async completion is not rejected after the
                    // original request was allowed.
                    auth.dispatcherTypeMatchers(DispatcherType.ERROR, DispatcherType.ASYNC, DispatcherType.FORWARD).permitAll();
                    // Lets CORS preflight requests through on every path. Without this, a
                    // preflight to a protected path would be answered by the entry point.
                    auth.requestMatchers(HttpMethod.OPTIONS, "/**").permitAll();
                    // Evaluated early so that DAV clients reach the servlets without a session or
                    // token. Their own authentication, where there is any, is left to the
                    // servlets.
                    auth.requestMatchers(PUBLIC_DAV_REQUEST_MATCHER).permitAll();
                    // Only GET is open here; other methods on this path still require
                    // authentication.
                    auth.requestMatchers(HttpMethod.GET, "/v1/media/giphy/**").permitAll();
                    auth.requestMatchers(LIVE_TABLE_STATIC_REQUEST_MATCHER).permitAll();

                    // Only HEAD and GET are open under /vod; a POST or PUT there requires
                    // authentication.
                    auth.requestMatchers(HttpMethod.HEAD, "/vod/**").permitAll();
                    auth.requestMatchers(HttpMethod.GET, "/vod/**").permitAll();

                    // Repeats the global OPTIONS rule above without changing the outcome,
                    // alongside the HEAD and GET rules for the same prefixes.
                    auth.requestMatchers(HttpMethod.OPTIONS, "/v1/vod/**").permitAll();
                    auth.requestMatchers(HttpMethod.HEAD, "/v1/vod/**").permitAll();
                    auth.requestMatchers(HttpMethod.GET, "/v1/vod/**").permitAll();
                    auth.requestMatchers(HttpMethod.OPTIONS, "/v1/storyboards/**").permitAll();
                    auth.requestMatchers(HttpMethod.HEAD, "/v1/storyboards/**").permitAll();
                    auth.requestMatchers(HttpMethod.GET, "/v1/storyboards/**").permitAll();

                    // Only POST is open; GET and other methods on this path fall through to the
                    // catch-all.
                    auth.requestMatchers(HttpMethod.POST, "/v1/ai-gate/chat/completions").permitAll();

                    // These rules carry no method, so every HTTP method on the listed prefixes is
                    // permitted.
                    auth.requestMatchers("/v1/office-box/sync/**").permitAll();
                    auth.requestMatchers("/v1/ai-gate/admin/**").permitAll();
                    auth.requestMatchers("/v1/admin/queue/**").permitAll();
                    auth.requestMatchers("/data/auth/admin/login-admin", "/data/auth/admin/app-config/**").permitAll();

                    auth.requestMatchers("/v1/local/**").permitAll();
                    // The path arrays follow, and each array is one rule that accepts every
                    // method.
                    auth.requestMatchers(SWAGGER_WHITELIST).permitAll();
                    auth.requestMatchers(PUBLIC_ENDPOINTS).permitAll();
                    auth.requestMatchers(API_PUBLIC_ENDPOINTS).permitAll();
                    auth.requestMatchers(SERVER_SPA_ROUTE_REQUEST_MATCHER).permitAll();
                    auth.requestMatchers(LEGACY_PUBLIC_ENDPOINTS).permitAll();
                    auth.requestMatchers(LEGACY_API_PUBLIC_ENDPOINTS).permitAll();
                    // Spring Boot's common static locations: css, js, images, webjars and the
                    // favicon.
                    auth.requestMatchers(PathRequest.toStaticResources().atCommonLocations()).permitAll();
                    // Checked while the chain is being built, so the profile must already be
                    // active when the application starts.
                    if (isDesktopProfile()) {
                        // Desktop profile only: the notification stream is public.
                        auth.requestMatchers("/v1/notifications/stream").permitAll();
                    }
                    // Any other request needs an authenticated principal. Without one, the entry
                    // point answers. If a later check refuses, the JSON 403 handler above answers.
                    auth.anyRequest().authenticated();
                });

        // Every filter in this group is inserted before UsernamePasswordAuthenticationFilter, so
        // they all share one order value. Their relative order then follows the order of these
        // calls.
        http.addFilterBefore(contactRequestRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(primaryContactRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(transferRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(networkUserResolveRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(noticeRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(relayRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(knowledgeRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(helperRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(shareRateLimitFilter, UsernamePasswordAuthenticationFilter.class);
        // The workspace token filter must be added before the next call, because addFilterAfter
        // anchored on its class throws if that class has no registered position yet.
        http.addFilterBefore(workspaceApiTokenFilter(), UsernamePasswordAuthenticationFilter.class);

        // From here on, each filter is anchored on the class added just before it. The result is
        // the sequence JWT, stream-connect limit, single flight, sync limit, audit verify, support
        // bundle, and user activity. Reordering these calls breaks the anchors.
        http.addFilterAfter(jwtAuthenticationFilter(), WorkspaceApiTokenFilter.class);
        http.addFilterAfter(syncStreamConnectRateLimitFilter, JwtAuthenticationFilter.class);
        http.addFilterAfter(syncSingleFlightFilter, SyncStreamConnectRateLimitFilter.class);
        http.addFilterAfter(syncRateLimitFilter, SyncSingleFlightFilter.class);
        http.addFilterAfter(auditVerifyRateLimitFilter, SyncRateLimitFilter.class);
        http.addFilterAfter(auditSupportBundleRateLimitFilter, AuditVerifyRateLimitFilter.class);
        // User activity and rate limiting come last, after both token filters and every
        // specialised limiter.
        http.addFilterAfter(userActivityAndRateLimitFilter(), AuditSupportBundleRateLimitFilter.class);

        // Builds the chain. Any filter anchored on a class without a registered position fails
        // here or at the call that added it.
        return http.build();
    }
}
