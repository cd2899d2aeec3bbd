/*
 * Reports the health of the LiveKit call setup as a list of diagnostic checks under the module
 * name "livekit". Each call to checks reads the Spring Environment once into a LiveKitConfig
 * snapshot, then runs ten check builders in a fixed order, each returning one DiagnosticCheck.
 * Most builders return DISABLED when the enabled flag is off and their own setting is absent, and
 * otherwise map the setting to OK, WARN or FAILED with a matching severity and an ordered details
 * map. The URL checks share parseUrl, and the route checks combine registered Spring MVC handler
 * mappings with static route tables from the security and SPA forwarding config.
 */
package com.eldanix.diagnostics;

import com.eldanix.config.SecurityConfig;
import com.eldanix.config.ServerSpaRouteSupport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Spring builds this as a component from the Environment and a lazy provider for the MVC handler
 * mapping, so each diagnostics run reads the live configuration.
 */
@Component
public class LiveKitDiagnosticsProvider implements DiagnosticProvider {

    /**
     * Read with boolAny, so LiveKit counts as enabled when any one of these keys resolves to true;
     * the upper-case names let a bare environment variable set it.
     */
    private static final String[] ENABLED_KEYS = {
            "livekit.enabled",
            "app.livekit.enabled",
            "calls.livekit.enabled",
            "LIVEKIT_ENABLED"
    };

    /**
     * Order matters: firstNonBlank returns the first key with a non-blank value, so
     * "livekit.public-url" wins over "LIVEKIT_WS_URL" when both are set.
     */
    private static final String[] PUBLIC_URL_KEYS = {
            "livekit.public-url",
            "livekit.url",
            "app.livekit.public-url",
            "app.livekit.url",
            "LIVEKIT_PUBLIC_URL",
            "LIVEKIT_URL",
            "LIVEKIT_WS_URL"
    };

    /**
     * Resolved with the same first-non-blank rule as the public URL keys.
     */
    private static final String[] INTERNAL_URL_KEYS = {
            "livekit.internal-url",
            "app.livekit.internal-url",
            "LIVEKIT_INTERNAL_URL",
            "LIVEKIT_INTERNAL_WS_URL"
    };

    /**
     * Only whether one of these resolves to a non-blank value is kept; the value itself never
     * reaches the config record or the details.
     */
    private static final String[] API_KEY_KEYS = {
            "livekit.api-key",
            "livekit.apiKey",
            "app.livekit.api-key",
            "LIVEKIT_API_KEY"
    };

    /**
     * Paired with API_KEY_KEYS: both lists must yield a non-blank value for credentialsPresent to
     * be true.
     */
    private static final String[] API_SECRET_KEYS = {
            "livekit.api-secret",
            "livekit.apiSecret",
            "app.livekit.api-secret",
            "LIVEKIT_API_SECRET"
    };

    /**
     * Egress counts as enabled when any of these keys is true.
     */
    private static final String[] EGRESS_KEYS = {
            "livekit.egress.enabled",
            "livekit.recording.egress.enabled",
            "LIVEKIT_EGRESS_ENABLED"
    };

    /**
     * Auto-start counts as on when any of these keys is true, including the generic call and
     * recording names.
     */
    private static final String[] RECORDING_AUTO_START_KEYS = {
            "livekit.recording.auto-start",
            "livekit.recording.autostart",
            "calls.recording.auto-start",
            "LIVEKIT_RECORDING_AUTO_START",
            "CALL_RECORDING_AUTO_START",
            "RECORDING_AUTO_START"
    };

    private final Environment environment;
    /**
     * The qualifier picks the bean named requestMappingHandlerMapping; the ObjectProvider lets the
     * lookup come back empty, which hasHandlerRoute treats as no route.
     */
    private final ObjectProvider<RequestMappingHandlerMapping> handlerMappingProvider;

    public LiveKitDiagnosticsProvider(
            Environment environment,
            @Qualifier("requestMappingHandlerMapping") ObjectProvider<RequestMappingHandlerMapping> handlerMappingProvider
    ) {
        this.environment = environment;
        this.handlerMappingProvider = handlerMappingProvider;
    }

    @Override
    public String module() {
        return "livekit";
    }

    @Override
    public List<DiagnosticCheck> checks() {
        // Reading once means all ten checks judge the same snapshot; a changed property shows up
        // on the next call.
        LiveKitConfig config = readConfig();
        List<DiagnosticCheck> checks = new ArrayList<>();

        // The order of these adds fixes the order of checks in the returned list.
        checks.add(enabled(config));
        checks.add(publicUrl(config));
        checks.add(internalUrl(config));
        checks.add(tokenMinting(config));
        checks.add(wss(config));
        checks.add(mixedContent(config));
        checks.add(egress(config));
        checks.add(recording(config));
        checks.add(routes());
        checks.add(roomProbe(config));

        return checks;
    }

    private DiagnosticCheck enabled(LiveKitConfig config) {
        // DISABLED needs both the flag off and no public URL; a URL with no enabled key gives WARN
        // instead, so a half-done setup is flagged rather than hidden.
        if (!config.enabled() && isBlank(config.publicUrl())) {
            return disabled("livekit.enabled", "LiveKit is disabled");
        }

        return DiagnosticCheck.of(
                "livekit.enabled",
                config.enabled() ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                config.enabled() ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                config.enabled() ? "LiveKit is enabled" : "LiveKit URL is configured but enabled flag is not set",
                details(
                        "enabled", config.enabled(),
                        "enabledKeys", Arrays.asList(ENABLED_KEYS),
                        "publicUrlConfigured", !isBlank(config.publicUrl())
                )
        );
    }

    private DiagnosticCheck publicUrl(LiveKitConfig config) {
        if (!config.enabled() && isBlank(config.publicUrl())) {
            return disabled("livekit.public_url", "LiveKit public URL is not required while disabled");
        }

        // Parsed before the blank test, but a blank URL takes the next branch, which reports the
        // expected keys instead of the parse state.
        UrlState url = parseUrl(config.publicUrl());

        if (isBlank(config.publicUrl())) {
            return DiagnosticCheck.of(
                    "livekit.public_url",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "LiveKit is enabled without a public URL",
                    details("expectedKeys", Arrays.asList(PUBLIC_URL_KEYS))
            );
        }

        // A URL with no explicit port reports port -1; error is "" when valid and is still kept,
        // since details only drops nulls.
        return DiagnosticCheck.of(
                "livekit.public_url",
                url.valid() ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                url.valid() ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                url.valid() ? "LiveKit public URL is configured" : "LiveKit public URL is invalid",
                details(
                        "scheme", url.scheme(),
                        "host", url.host(),
                        "port", url.port(),
                        "expectedKeys", Arrays.asList(PUBLIC_URL_KEYS),
                        "error", url.error()
                )
        );
    }

    private DiagnosticCheck internalUrl(LiveKitConfig config) {
        if (!config.enabled() && isBlank(config.internalUrl())) {
            return disabled("livekit.internal_url", "LiveKit internal URL is not required while disabled");
        }

        // A missing internal URL only warns, while an invalid one set below fails.
        if (isBlank(config.internalUrl())) {
            return DiagnosticCheck.of(
                    "livekit.internal_url",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "LiveKit internal URL is not configured; public URL will be used by clients only",
                    details("expectedKeys", Arrays.asList(INTERNAL_URL_KEYS))
            );
        }

        UrlState url = parseUrl(config.internalUrl());

        return DiagnosticCheck.of(
                "livekit.internal_url",
                url.valid() ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                url.valid() ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                url.valid() ? "LiveKit internal URL is configured" : "LiveKit internal URL is invalid",
                details(
                        "scheme", url.scheme(),
                        "host", url.host(),
                        "port", url.port(),
                        "error", url.error()
                )
        );
    }

    private DiagnosticCheck tokenMinting(LiveKitConfig config) {
        // Credentials alone are enough to run this check: with the flag off but both key and
        // secret set, the result is OK rather than DISABLED.
        if (!config.enabled() && !config.credentialsPresent()) {
            return disabled("livekit.token_minting", "LiveKit token minting is disabled");
        }

        DiagnosticStatus status = config.credentialsPresent() ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;

        return DiagnosticCheck.of(
                "livekit.token_minting",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK
                        ? "LiveKit token minting credentials are present"
                        : "LiveKit is enabled without token minting credentials",
                details(
                        "credentialPairPresent", config.credentialsPresent(),
                        "expectedKeyProperties", Arrays.asList(API_KEY_KEYS),
                        "expectedCredentialProperties", Arrays.asList(API_SECRET_KEYS)
                )
        );
    }

    private DiagnosticCheck wss(LiveKitConfig config) {
        if (!config.enabled() && isBlank(config.publicUrl())) {
            return disabled("livekit.wss", "LiveKit WSS check is disabled");
        }

        // Invalid here includes blank, so an enabled setup with no public URL fails with error
        // "blank".
        UrlState url = parseUrl(config.publicUrl());

        if (!url.valid()) {
            return DiagnosticCheck.of(
                    "livekit.wss",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "LiveKit WSS endpoint cannot be derived from the public URL",
                    details("error", url.error())
            );
        }

        // Because parseUrl prefixes bare hosts with https, a public URL given as just a host name
        // passes as secure.
        boolean secure = isSecureLiveKitScheme(url.scheme());

        return DiagnosticCheck.of(
                "livekit.wss",
                secure ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                secure ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                secure
                        ? "LiveKit public URL is compatible with HTTPS clients"
                        : "LiveKit public URL uses an insecure scheme; HTTPS pages require WSS",
                details(
                        "scheme", url.scheme(),
                        "expectedSchemes", List.of("wss", "https")
                )
        );
    }

    private DiagnosticCheck mixedContent(LiveKitConfig config) {
        if (!config.enabled() && isBlank(config.publicUrl())) {
            return disabled("livekit.mixed_content", "LiveKit mixed-content check is disabled");
        }

        UrlState livekit = parseUrl(config.publicUrl());
        String appUrl = appPublicUrl();
        boolean httpsApp = isHttpsApp(appUrl);
        // Only a valid URL with ws or http scheme counts; a blank or broken LiveKit URL yields OK
        // here and is left to the public URL and WSS checks.
        boolean insecureLivekit = livekit.valid() && isInsecureLiveKitScheme(livekit.scheme());

        DiagnosticStatus status = httpsApp && insecureLivekit
                ? DiagnosticStatus.FAILED
                : DiagnosticStatus.OK;

        return DiagnosticCheck.of(
                "livekit.mixed_content",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK
                        ? "No LiveKit mixed-content risk detected from configured URLs"
                        : "HTTPS app would try to use insecure LiveKit WebSocket URL",
                details(
                        "appScheme", schemeOf(appUrl),
                        "livekitScheme", livekit.scheme(),
                        "httpsApp", httpsApp
                )
        );
    }

    private DiagnosticCheck egress(LiveKitConfig config) {
        // With the flag off but egress on, the check still runs and reports OK.
        if (!config.enabled() && !config.egressEnabled()) {
            return disabled("livekit.egress", "LiveKit egress is disabled");
        }

        return DiagnosticCheck.of(
                "livekit.egress",
                config.egressEnabled() ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                config.egressEnabled() ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                config.egressEnabled()
                        ? "LiveKit egress is enabled"
                        : "LiveKit is enabled without egress; recordings may not be exported",
                details(
                        "enabled", config.egressEnabled(),
                        "expectedKeys", Arrays.asList(EGRESS_KEYS)
                )
        );
    }

    private DiagnosticCheck recording(LiveKitConfig config) {
        // Same rule as egress: the auto-start flag alone keeps this check from being DISABLED.
        if (!config.enabled() && !config.recordingAutoStart()) {
            return disabled("livekit.recording_auto_start", "LiveKit recording auto-start is disabled");
        }

        return DiagnosticCheck.of(
                "livekit.recording_auto_start",
                config.recordingAutoStart() ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                config.recordingAutoStart() ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                config.recordingAutoStart()
                        ? "LiveKit recording auto-start is enabled"
                        : "LiveKit recording auto-start is not enabled",
                details(
                        "enabled", config.recordingAutoStart(),
                        "expectedKeys", Arrays.asList(RECORDING_AUTO_START_KEYS)
                )
        );
    }

    private DiagnosticCheck routes() {
        // Asks the SPA forwarding rules whether these client paths would be served by the front
        // end.
        boolean callsSpaRoute = ServerSpaRouteSupport.shouldForward("/calls");
        boolean livekitSpaRoute = ServerSpaRouteSupport.shouldForward("/livekit/");
        // Exact, case-sensitive match against the public endpoint list; a wildcard pattern
        // covering the file would not count.
        boolean envConfigPublic = contains(SecurityConfig.PUBLIC_ENDPOINTS, "/envConfig.js");
        // Reported in details only; it has no effect on the status below.
        boolean apiRoute = hasHandlerRoute("/v1/livekit");

        DiagnosticStatus status = callsSpaRoute && livekitSpaRoute && envConfigPublic
                ? DiagnosticStatus.OK
                : DiagnosticStatus.WARN;

        return DiagnosticCheck.of(
                "livekit.routes",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK
                        ? "LiveKit client routes and envConfig exposure look available"
                        : "One or more LiveKit client routes need attention",
                details(
                        "callsSpaRoute", callsSpaRoute,
                        "livekitSpaRoute", livekitSpaRoute,
                        "envConfigPublic", envConfigPublic,
                        "backendLiveKitApiRoute", apiRoute
                )
        );
    }

    private DiagnosticCheck roomProbe(LiveKitConfig config) {
        // The only check that looks at the flag alone: with the flag off it is DISABLED whatever
        // routes exist.
        if (!config.enabled()) {
            return disabled("livekit.room_probe", "LiveKit room probe is disabled");
        }

        // Substring match on mapping strings, so any registered handler whose mapping text
        // includes this prefix counts.
        boolean route = hasHandlerRoute("/v1/livekit");

        return DiagnosticCheck.of(
                "livekit.room_probe",
                route ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                route ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                route
                        ? "Backend LiveKit room probe route is registered"
                        : "Backend LiveKit room probe route is not registered; external doctor should probe LiveKit directly",
                details(
                        "expectedRoutePrefix", "/v1/livekit",
                        "routeRegistered", route
                )
        );
    }

    private LiveKitConfig readConfig() {
        boolean enabled = boolAny(ENABLED_KEYS);
        String publicUrl = firstNonBlank(PUBLIC_URL_KEYS);
        String internalUrl = firstNonBlank(INTERNAL_URL_KEYS);
        // Presence is reduced to a boolean right away; an all-whitespace value counts as absent.
        boolean keyPresent = !isBlank(firstNonBlank(API_KEY_KEYS));
        boolean credentialPresent = !isBlank(firstNonBlank(API_SECRET_KEYS));
        boolean egressEnabled = boolAny(EGRESS_KEYS);
        boolean recordingAutoStart = boolAny(RECORDING_AUTO_START_KEYS);

        // A key without a secret, or the reverse, counts as no credentials.
        boolean credentialsPresent = keyPresent && credentialPresent;

        return new LiveKitConfig(
                enabled,
                publicUrl,
                internalUrl,
                credentialsPresent,
                egressEnabled,
                recordingAutoStart
        );
    }

    private boolean hasHandlerRoute(String routeFragment) {
        // getIfAvailable gives null when no such bean can be supplied, and the route is then
        // reported as missing.
        RequestMappingHandlerMapping mapping = handlerMappingProvider.getIfAvailable();
        if (mapping == null) {
            return false;
        }

        // Each key's string form is searched for the fragment, so a match does not depend on the
        // HTTP method or exact pattern syntax.
        return mapping.getHandlerMethods().keySet().stream()
                .map(Object::toString)
                .anyMatch(pattern -> pattern.contains(routeFragment));
    }

    private String appPublicUrl() {
        // First non-blank wins; the domain keys come last and usually hold no scheme, so
        // isHttpsApp then falls back to the SSL flag.
        return firstNonBlank(
                "app.public-url",
                "app.redirect-url",
                "layers.app.url",
                "LAYERS_APP_URL",
                "APP_REDIRECT_URL",
                "layers.app.domain",
                "LAYERS_APP_DOMAIN"
        );
    }

    private boolean isHttpsApp(String appUrl) {
        if (!isBlank(appUrl) && appUrl.toLowerCase(Locale.ROOT).startsWith("https://")) {
            return true;
        }

        // Fallback when the app URL is blank or not https; a missing property reads as false.
        return environment.getProperty("server.ssl.enabled", Boolean.class, false);
    }

    private String schemeOf(String value) {
        UrlState state = parseUrl(value);
        // Returns "" for a blank or unparsable value so the details never carry a partial scheme.
        return state.valid() ? state.scheme() : "";
    }

    private UrlState parseUrl(String value) {
        if (isBlank(value)) {
            // Blank input gives an invalid state with empty strings rather than nulls and port -1,
            // so callers can read the fields without null tests.
            return new UrlState(false, "", "", -1, "blank");
        }

        String candidate = value.trim();

        // Bare hosts are treated as https URLs
        if (!candidate.contains("://")) {
            candidate = "https://" + candidate;
        }

        try {
            // The URI constructor throws on malformed syntax; getHost can still return null after
            // a successful parse, which the next test catches.
            URI uri = new URI(candidate);
            String scheme = lower(uri.getScheme());
            String host = uri.getHost();

            // Both scheme and host are needed; lower turns a null scheme into "" so this test and
            // later scheme comparisons see a string.
            if (isBlank(scheme) || isBlank(host)) {
                return new UrlState(false, scheme, host, uri.getPort(), "missing scheme or host");
            }

            return new UrlState(true, scheme, host, uri.getPort(), "");
        } catch (URISyntaxException e) {
            // Only the exception class name is recorded as the error, not its message.
            return new UrlState(false, "", "", -1, e.getClass().getSimpleName());
        }
    }

    private boolean isSecureLiveKitScheme(String scheme) {
        // Schemes outside both lists, such as ftp, are neither secure nor insecure: the WSS check
        // fails but the mixed-content check passes.
        return "wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean isInsecureLiveKitScheme(String scheme) {
        return "ws".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    private boolean contains(String[] values, String expected) {
        // Uses equals, so matching is exact and case-sensitive.
        return Arrays.stream(values).anyMatch(expected::equals);
    }

    private boolean boolAny(String[] keys) {
        for (String key : keys) {
            // Each key is converted to Boolean with false as the default, so a missing key never
            // enables anything; the loop stops at the first true.
            if (environment.getProperty(key, Boolean.class, false)) {
                return true;
            }
        }

        return false;
    }

    private String firstNonBlank(String... keys) {
        for (String key : keys) {
            String value = environment.getProperty(key);

            if (!isBlank(value)) {
                // Returns the trimmed value, and "" when no key has one, so URL fields in the
                // config are never null.
                return value.trim();
            }
        }

        return "";
    }

    private String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private DiagnosticCheck disabled(String id, String message) {
        // Disabled checks carry an empty details map and INFO severity so they never raise the
        // overall level.
        return DiagnosticCheck.of(
                id,
                DiagnosticStatus.DISABLED,
                DiagnosticSeverity.INFO,
                message,
                Map.of()
        );
    }

    // Builds an ordered map from alternating key/value arguments, skipping null values
    private Map<String, Object> details(Object... values) {
        // LinkedHashMap keeps the argument order so details appear in the order the caller wrote
        // them.
        Map<String, Object> details = new LinkedHashMap<>();

        // The i + 1 bound drops a trailing unpaired argument; for example ("a", 1, "b", null, "c")
        // gives {a=1}.
        for (int i = 0; i + 1 < values.length; i += 2) {
            Object value = values[i + 1];

            if (value != null) {
                details.put(String.valueOf(values[i]), value);
            }
        }

        return details;
    }

    /**
     * Snapshot of the resolved settings; secrets are kept only as the combined presence flag.
     */
    private record LiveKitConfig(
            boolean enabled,
            String publicUrl,
            String internalUrl,
            boolean credentialsPresent,
            boolean egressEnabled,
            boolean recordingAutoStart
    ) {
    }

    /**
     * Result of parseUrl: port is -1 when none was given, and error holds "" when valid, "blank",
     * "missing scheme or host", or an exception class name.
     */
    private record UrlState(
            boolean valid,
            String scheme,
            String host,
            int port,
            String error
    ) {
    }
}
