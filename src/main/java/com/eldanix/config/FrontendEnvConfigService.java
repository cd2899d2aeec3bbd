/*
 * Builds the configuration map that the browser front end receives as window.envConfig, and serves
 * parts of it to other server code. Each build starts from defaults taken from ExternalConfig. It
 * deep-merges in a JSON object stored under a key in an external properties file, or in
 * ExternalConfig when the file has none. It then overwrites server-owned fields such as auth
 * flags, LiveKit, collab, instance mode, payments and capability flags. renderScript serializes
 * that map as a JavaScript assignment followed by an analytics loader that reads it back. Nothing
 * is cached: every public read reparses the stored JSON and builds new maps, so a returned map is
 * not shared with later calls.
 */
package com.eldanix.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.registry.AiReadiness;
import com.eldanix.desktop.instance.RemoteInstanceConfigService;
import com.eldanix.payments.PaymentsProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Constructor-injected collaborators are final, while the feature switches and optional beans are
 * field-injected after construction, so they are still unset while the constructor runs.
 */
@Slf4j
@Service
public class FrontendEnvConfigService {

    /**
     * Jackson type token used to bind the stored JSON as a top-level object into Map<String,
     * Object>.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE =
            new TypeReference<>() {
            };
    /**
     * Property key read from the external properties file to find the saved runtime JSON.
     */
    private static final String FRONTEND_RUNTIME_CONFIG_KEY = "frontend.runtime.config-json";
    /**
     * Upper size limit for inlining a favicon, 256 × 1024 = 262144 bytes.
     */
    private static final long MAX_INLINE_FAVICON_BYTES = 256L * 1024L;
    /**
     * Keys are lowercase extensions; fileExtension lowercases its result, so "ICO" or "Png" still
     * match. Any extension not listed stops inlining.
     */
    private static final Map<String, String> FAVICON_MIME_TYPES = Map.of(
            "png", "image/png",
            "jpg", "image/jpeg",
            "jpeg", "image/jpeg",
            "webp", "image/webp",
            "ico", "image/x-icon",
            "svg", "image/svg+xml"
    );
    /**
     * Browser-side loader that is appended after the window.envConfig assignment. It waits for
     * DOMContentLoaded while the document is loading, then returns at once if
     * window.__layersNoThirdPartyAnalytics is true. gtag.js loads for the first gaId/googleAdsId
     * matching the G- or AW- pattern, and every matching id is configured. GTM loads only when no
     * such id exists. Each branch checks existing script tags and sets a window flag, so running
     * twice adds nothing. renderScript drops the Metrika id and forces it off, so that branch is
     * skipped in the script it renders.
     */
    private static final String ANALYTICS_BOOTSTRAP_SCRIPT = """
            ;(function () {
              const runAnalyticsBootstrap = function () {
                // Ранний скрипт index.html ставит этот флаг на /t/*, при embed=1, во фрейме
                // и без согласия на счётчики — тогда ни GTM, ни Метрику не грузим вовсе.
                if (window.__layersNoThirdPartyAnalytics === true) {
                  return;
                }
                const analytics = (window.envConfig && window.envConfig.analytics) || {};
                const yandexMetrikaId =
                  analytics.yandexMetrikaEnabled !== false && analytics.yandexMetrikaId;
                const gtmId = analytics.gtmEnabled !== false && analytics.gtmId;
                // Прямой gtag.js (GA4 gaId, Google Ads googleAdsId) вместо GTM — то же правило,
                // что в index.html: задан хоть один id — GTM не грузим.
                const gtagIds =
                  analytics.gtagEnabled === false
                    ? []
                    : [analytics.gaId, analytics.googleAdsId].filter(function (id) {
                        return typeof id === 'string' && /^(G|AW)-[A-Za-z0-9-]+$/.test(id);
                      });

                if (gtagIds.length && !window.__layersGtagInitialized) {
                  const gtagScriptUrl =
                    'https://www.googletagmanager.com/gtag/js?id=' + encodeURIComponent(gtagIds[0]);
                  const hasGtagScript = Array.from(document.scripts).some(
                    (script) => script.src === gtagScriptUrl
                  );
                  if (!hasGtagScript) {
                    window.dataLayer = window.dataLayer || [];
                    window.gtag =
                      window.gtag ||
                      function () {
                        window.dataLayer.push(arguments);
                      };
                    window.gtag('js', new Date());
                    gtagIds.forEach(function (id) {
                      window.gtag('config', id);
                    });
                    const gtagScript = document.createElement('script');
                    gtagScript.async = true;
                    gtagScript.src = gtagScriptUrl;
                    const firstGtagScript = document.getElementsByTagName('script')[0];
                    firstGtagScript.parentNode.insertBefore(gtagScript, firstGtagScript);
                  }
                  window.__layersGtagInitialized = true;
                }

                if (yandexMetrikaId && !window.__layersYandexMetrikaInitialized) {
                  const metrikaScriptUrl = 'https://mc.yandex.ru/metrika/tag.js';
                  const hasMetrikaScript = Array.from(document.scripts).some(
                    (script) => script.src === metrikaScriptUrl
                  );
                  const hasPendingMetrikaInit =
                    window.ym &&
                    Array.isArray(window.ym.a) &&
                    window.ym.a.some(
                      (args) => args && args[0] == yandexMetrikaId && args[1] === 'init'
                    );

                  if (!hasMetrikaScript && !hasPendingMetrikaInit) {
                    (function (e, t, r, c, a, n, s) {
                      e[a] =
                        e[a] ||
                        function () {
                          (e[a].a = e[a].a || []).push(arguments);
                        };
                      e[a].l = 1 * new Date();
                      n = t.createElement(r);
                      s = t.getElementsByTagName(r)[0];
                      n.async = 1;
                      n.src = c;
                      s.parentNode.insertBefore(n, s);
                    })(window, document, 'script', metrikaScriptUrl, 'ym');

                    window.ym &&
                      window.ym(yandexMetrikaId, 'init', {
                        clickmap: true,
                        trackLinks: true,
                        accurateTrackBounce: true,
                        webvisor: true,
                        trackHash: true,
                      });

                    window.ym &&
                      window.ym(yandexMetrikaId, 'params', {
                        platform: window.layersDesktop ? 'desktop' : 'web',
                      });

                    let currentUrl = location.href;
                    const getUrl = () =>
                      location.origin + location.pathname + location.search + location.hash;
                    const trackHit = () => {
                      const nextUrl = getUrl();
                      if (nextUrl !== currentUrl) {
                        try {
                          window.ym &&
                            window.ym(yandexMetrikaId, 'hit', nextUrl, {
                              referer: currentUrl,
                            });
                        } catch (error) {}
                        currentUrl = nextUrl;
                      }
                    };

                    const pushState = history.pushState;
                    const replaceState = history.replaceState;
                    history.pushState = function () {
                      pushState.apply(this, arguments);
                      trackHit();
                    };
                    history.replaceState = function () {
                      replaceState.apply(this, arguments);
                      trackHit();
                    };
                    window.addEventListener('popstate', trackHit);
                    window.addEventListener('load', function () {
                      currentUrl = getUrl();
                    });
                  }

                  window.__layersYandexMetrikaInitialized = true;
                }

                if (gtmId && !gtagIds.length && !window.__layersGtmInitialized) {
                  const gtmScriptUrl = 'https://www.googletagmanager.com/gtm.js?id=' + gtmId;
                  const hasGtmScript = Array.from(document.scripts).some(
                    (script) => script.src === gtmScriptUrl
                  );
                  if (hasGtmScript) {
                    window.__layersGtmInitialized = true;
                    return;
                  }

                  window.dataLayer = window.dataLayer || [];
                  window.dataLayer.push({
                    'gtm.start': new Date().getTime(),
                    event: 'gtm.js',
                  });

                  const firstScript = document.getElementsByTagName('script')[0];
                  const gtmScript = document.createElement('script');
                  gtmScript.async = true;
                  gtmScript.src = gtmScriptUrl;
                  firstScript.parentNode.insertBefore(gtmScript, firstScript);

                  const insertNoScript = function () {
                    if (!document.body) return;
                    const iframe = document.createElement('iframe');
                    iframe.src = 'https://www.googletagmanager.com/ns.html?id=' + gtmId;
                    iframe.height = '0';
                    iframe.width = '0';
                    iframe.style.display = 'none';
                    iframe.style.visibility = 'hidden';

                    const noScript = document.createElement('noscript');
                    noScript.appendChild(iframe);
                    document.body.insertBefore(noScript, document.body.firstChild);
                  };

                  if (document.body) {
                    insertNoScript();
                  } else {
                    window.addEventListener('DOMContentLoaded', insertNoScript, { once: true });
                  }

                  window.__layersGtmInitialized = true;
                }
              };

              if (document.readyState === 'loading') {
                window.addEventListener('DOMContentLoaded', runAnalyticsBootstrap, { once: true });
              } else {
                runAnalyticsBootstrap();
              }
            })();
            """;

    private final ExternalConfig externalConfig;
    private final PaymentsProperties paymentsProperties;
    private final ObjectMapper objectMapper;
    private final LiveKitHealthProbe liveKitHealthProbe;
    private final ProfileChecker profileChecker;
    /**
     * Path of the properties file holding the saved runtime JSON; a blank value turns the file
     * lookup off.
     */
    private final String externalPropertiesPath;
    /**
     * Storage root; favicons are inlined only from its godmode subdirectory.
     */
    private final String fileStorageLocation;
    // Optional; resolved lazily when the desktop host overlay is applied.
    private final ObjectProvider<RemoteInstanceConfigService> remoteInstanceConfigServiceProvider;

    // Feature gates surfaced in instance.features. Default false.
    @Value("${layers.office-box.sync.enabled:false}")
    private boolean officeBoxSyncEnabled;

    @Value("${layers.minutes.recordings.enabled:false}")
    private boolean minutesRecordingsEnabled;

    // Optional; AI readiness is omitted from the config when absent.
    @Autowired(required = false)
    private AiReadiness aiReadiness;

    /**
     * Spring leaves an optional field untouched when no bean matches, so this default instance
     * remains and asContract() below always has a receiver.
     */
    @Autowired(required = false)
    private ChatAttachmentProperties chatAttachmentProperties =
            new ChatAttachmentProperties();

    // Store-availability links. Optional + null-safe.
    @Autowired(required = false)
    private MobileStoreLinks mobileStoreLinks;

    /**
     * When app.config.external-properties-path is unset, externalPropertiesPath resolves to
     * application-external.properties inside file.storage.location.
     */
    public FrontendEnvConfigService(
            ExternalConfig externalConfig,
            PaymentsProperties paymentsProperties,
            ObjectMapper objectMapper,
            LiveKitHealthProbe liveKitHealthProbe,
            ProfileChecker profileChecker,
            ObjectProvider<RemoteInstanceConfigService> remoteInstanceConfigServiceProvider,
            @Value("${app.config.external-properties-path:${file.storage.location}/application-external.properties}") String externalPropertiesPath,
            @Value("${file.storage.location}") String fileStorageLocation) {
        this.externalConfig = externalConfig;
        this.paymentsProperties = paymentsProperties;
        this.objectMapper = objectMapper;
        this.liveKitHealthProbe = liveKitHealthProbe;
        this.profileChecker = profileChecker;
        this.remoteInstanceConfigServiceProvider = remoteInstanceConfigServiceProvider;
        this.externalPropertiesPath = externalPropertiesPath;
        this.fileStorageLocation = fileStorageLocation;
    }

    /**
     * Returns the legacy defaults overlaid with the saved runtime config.
     */
    public Map<String, Object> getAdminConfig() {
        // The legacy map is built first so mergeInto can overwrite it. Example: legacy analytics
        // {gtmId: A, gaId: B} merged with saved {analytics: {gaId: C}} gives {gtmId: A, gaId: C}.
        Map<String, Object> config = buildLegacyFallbackConfig();
        mergeInto(config, parseConfiguredRuntimeConfig());
        return config;
    }

    /**
     * Returns only the persisted JSON config without synthetic or fallback fields.
     */
    public Map<String, Object> getSavedConfig() {
        // Parsed fresh on each call; an empty map when neither the file nor ExternalConfig has
        // text, or when the JSON is invalid.
        return parseConfiguredRuntimeConfig();
    }

    /**
     * Returns the config computed from the legacy external properties.
     */
    public Map<String, Object> getComputedConfig() {
        return buildLegacyFallbackConfig();
    }

    /**
     * A module is enabled unless it is explicitly set to false under "modules".
     */
    public boolean isModuleEnabled(String moduleId) {
        // Reads only the saved JSON, not the legacy defaults, so a module switch exists only if
        // one was stored.
        Object modules = parseConfiguredRuntimeConfig().get("modules");
        if (modules instanceof Map<?, ?> toggles) {
            // Only a JSON boolean false disables a module; a missing id, null or the string
            // "false" all count as enabled. Example: {"modules":{"chat":false}} makes
            // isModuleEnabled("chat") false and isModuleEnabled("docs") true.
            return !Boolean.FALSE.equals(toggles.get(moduleId));
        }
        // A missing or non-object modules value leaves every module enabled.
        return true;
    }

    /**
     * The public host of this instance: appUrl from the admin runtime config
     * without trailing slashes, or the invite accept base when it isn't set.
     */
    public String getFrontendAppBaseUrl() {
        try {
            // getAdminConfig rereads the file and reparses the JSON on each call, so this method
            // pays that cost every time.
            Object v = getAdminConfig().get("appUrl");
            if (v instanceof String s && !s.isBlank()) {
                // The value is trimmed first, then every trailing slash is removed, so a value
                // ending in "//" followed by spaces loses both the spaces and the slashes.
                String u = s.trim();
                while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
                return u;
            }
        } catch (Exception ignored) {
            // fall through to the properties-derived base
        }
        // Reached when appUrl is missing, blank or not a string, or when building the admin config
        // threw.
        return externalConfig.getInviteAcceptBase();
    }

    /**
     * Base URL for avatar links: the admin config's apiBaseUrl when it is an
     * absolute HTTP(S) URL, otherwise {@link #getFrontendAppBaseUrl()}.
     */
    public String getAvatarLinkBaseUrl() {
        // A relative apiBaseUrl such as "/api" gives null here, so avatar links fall back to the
        // app host.
        String apiBase = absoluteBaseOrNull(readAdminConfigString("apiBaseUrl"));
        if (apiBase != null) {
            return apiBase;
        }
        return getFrontendAppBaseUrl();
    }

    /** Read a String from the admin runtime config, or null. */
    private String readAdminConfigString(String key) {
        try {
            Object v = getAdminConfig().get(key);
            // Non-string values such as numbers or maps, and blank strings, become null just like
            // a missing key; exceptions are swallowed the same way.
            return (v instanceof String s && !s.isBlank()) ? s : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Normalize a string into an absolute trailing-slash-free HTTP(S) base, or
     * null when it isn't an absolute HTTP(S) URL (e.g. a relative "/api").
     */
    private static String absoluteBaseOrNull(String value) {
        if (value == null) return null;
        String u = value.trim();
        // The prefix check is case-sensitive and runs on the trimmed value. Trailing slashes are
        // then stripped, so an "https" value ending in "/api/" ends in "/api".
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return null;
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u.isBlank() ? null : u;
    }

    public String serializeConfig(Map<String, Object> config) {
        try {
            // A null map serializes as "{}". Jackson failures are rethrown unchecked, so callers
            // need no Jackson handling.
            return objectMapper.writeValueAsString(config == null ? Map.of() : config);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Failed to serialize frontend runtime config", ex);
        }
    }

    public String renderScript() {
        // Equivalent to renderScript(null, true): no server URL hint, and the desktop overlay is
        // allowed.
        return renderScript(null, true);
    }

    public String renderScript(String serverUrlHint) {
        return renderScript(serverUrlHint, true);
    }

    public String renderScript(String serverUrlHint, boolean applyHostOverlay) {
        try {
            // The map is built new for this call, so stripping Metrika below changes only this
            // rendering, never the saved config or later results.
            Map<String, Object> config = buildRuntimeConfig(serverUrlHint, applyHostOverlay);
            // Strip Yandex.Metrika before serializing so the rendered script never loads it.
            withoutYandexMetrika(config);
            // The assignment comes before the loader because the loader reads
            // window.envConfig.analytics when it runs.
            return "window.envConfig = " + objectMapper.writeValueAsString(config) + ";" + ANALYTICS_BOOTSTRAP_SCRIPT;
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Failed to render envConfig.js", ex);
        }
    }

    /**
     * Adds the per-feature readiness states and the list of READY features.
     * Skipped on desktop or when readiness is not available.
     */
    private void putAiReadiness(Map<String, Object> ai) {
        // Both early exits leave the readiness and features keys absent, which the front end sees
        // the same as a failure.
        if (aiReadiness == null || profileChecker.isDesktop())
            return;
        try {
            Map<String, String> states = new LinkedHashMap<>();
            List<String> ready = new ArrayList<>();
            // Example: features {CHAT: READY, SUMMARY: DISABLED} yields readiness {CHAT: READY,
            // SUMMARY: DISABLED} and features [CHAT]. Order follows the iteration order of
            // features().
            aiReadiness.forNode().features().forEach((feature, info) -> {
                states.put(feature.name(), info.state());
                if ("READY".equals(info.state()))
                    ready.add(feature.name());
            });
            // These puts come after the loop, so an exception partway through leaves ai with no
            // partial readiness.
            ai.put("readiness", states);
            ai.put("features", ready);
        } catch (RuntimeException ex) {
            log.debug("AI readiness is unavailable for envConfig: {}", ex.toString());
        }
    }

    /**
     * Build the resolved runtime config map, optionally applying the desktop
     * host overlay.
     */
    private Map<String, Object> buildRuntimeConfig(String serverUrlHint, boolean applyHostOverlay) {
        // Starts from the merged admin map. The writes below always win over saved values at the
        // same keys, while other saved keys inside reused child maps survive.
        Map<String, Object> config = getAdminConfig();
        config.put("googleAuthUrl", externalConfig.getResolvedFrontendGoogleAuthUrl());
        // An existing nested map is reused, so saved sibling keys survive. Example: saved auth
        // {"google":{"label":"X"}} keeps label and gains enabled. A non-map value under auth would
        // be replaced by an empty map.
        Map<String, Object> auth = getOrCreateChildMap(config, "auth");
        Map<String, Object> googleAuth = getOrCreateChildMap(auth, "google");
        googleAuth.put("enabled", externalConfig.isFrontendGoogleAuthEnabled());
        Map<String, Object> appleAuth = getOrCreateChildMap(auth, "apple");
        appleAuth.put("enabled", externalConfig.isAppleAuthConfigured());
        config.put("yandexAuthUrl", externalConfig.getResolvedFrontendYandexAuthUrl());
        Map<String, Object> yandexAuth = getOrCreateChildMap(auth, "yandex");
        yandexAuth.put("enabled", externalConfig.isFrontendYandexAuthEnabled());
        config.put("vkAuthUrl", externalConfig.getResolvedFrontendVkAuthUrl());
        Map<String, Object> vkAuth = getOrCreateChildMap(auth, "vk");
        vkAuth.put("enabled", externalConfig.isFrontendVkAuthEnabled());
        config.put("esiaAuthUrl", externalConfig.getResolvedFrontendEsiaAuthUrl());
        Map<String, Object> esiaAuth = getOrCreateChildMap(auth, "esia");
        esiaAuth.put("enabled", externalConfig.isFrontendEsiaAuthEnabled());
        Map<String, Object> integrations = getOrCreateChildMap(config, "integrations");
        Map<String, Object> googleDrive = getOrCreateChildMap(integrations, "googleDrive");
        googleDrive.put("enabled", externalConfig.isFrontendGoogleDriveEnabled());
        // Makes sure analytics is a map even if the saved JSON set it to something else, so
        // withoutYandexMetrika finds a map to edit.
        getOrCreateChildMap(config, "analytics");
        Map<String, Object> media = getOrCreateChildMap(config, "media");
        media.put("unsplashEnabled", externalConfig.isUnsplashConfigured());
        media.put("giphyEnabled", externalConfig.isGiphyConfigured());
        Map<String, Object> chat = getOrCreateChildMap(config, "chat");
        // Overwrites any saved chat.attachments with the server contract.
        chat.put("attachments", chatAttachmentProperties.asContract());
        // AI chat: configured flag plus per-feature readiness.
        Map<String, Object> ai = getOrCreateChildMap(config, "ai");
        ai.put("enabled", externalConfig.isAiEnabled());
        putAiReadiness(ai);
        Map<String, Object> livekit = getOrCreateChildMap(config, "livekit");
        if (profileChecker.isDesktop()) {
            // Desktop always advertises calls through the cloud.
            livekit.put("enabled", Boolean.TRUE);
            livekit.put("callsEnabled", Boolean.TRUE);
            livekit.put("url", "cloud");
        } else {
            // Because of the short-circuit, the health probe is called only when LiveKit is
            // configured. callsEnabled can be false while enabled is true when the probe reports
            // unreachable.
            boolean livekitConfigured = externalConfig.isLivekitConfigured();
            boolean livekitCallsAvailable = livekitConfigured && liveKitHealthProbe.isReachable();
            livekit.put("enabled", livekitConfigured);
            livekit.put("callsEnabled", livekitCallsAvailable);
            if (livekitConfigured) {
                livekit.put("url", externalConfig.getLivekitPublicUrl());
            }
        }
        Map<String, Object> collab = getOrCreateChildMap(config, "collab");
        collab.put("enabled", externalConfig.isCollabEnabled());
        // wssUrl is added, trimmed, only when collab is enabled and the URL has text.
        if (externalConfig.isCollabEnabled()) {
            String wss = externalConfig.getCollabWssUrl();
            if (StringUtils.hasText(wss)) {
                collab.put("wssUrl", wss.trim());
            }
        }
        config.put("maxFileSize", externalConfig.getMaxFileSize());
        config.put("maxRequestSize", externalConfig.getMaxRequestSize());
        // Seller mode flag from the external config.
        config.put("seller", externalConfig.isSeller());
        // Region is only exposed when it is set.
        String region = externalConfig.getRegion();
        if (region != null && !region.isBlank()) {
            config.put("region", region);
        }
        Map<String, Object> download = getOrCreateChildMap(config, "download");
        download.put("desktopEnabled", externalConfig.isDownloadDesktopEnabled());
        // putIfHasText trims present URLs and omits blank or null ones rather than sending empty
        // strings.
        putIfHasText(download, "desktopMacUrl", externalConfig.getDownloadDesktopMacUrl());
        putIfHasText(download, "desktopWinUrl", externalConfig.getDownloadDesktopWinUrl());
        putIfHasText(download, "desktopLinuxUrl", externalConfig.getDownloadDesktopLinuxUrl());
        download.put("selfhostEnabled", externalConfig.isDownloadSelfhostEnabled());
        putIfHasText(download, "selfhostTarGzUrl", externalConfig.getDownloadSelfhostTarGzUrl());
        putIfHasText(download, "selfhostTarUrl", externalConfig.getDownloadSelfhostTarUrl());
        // Absent store links leave these keys omitted.
        if (mobileStoreLinks != null) {
            // Only the labels "App Store" and "Google Play" are looked up; any other entry from
            // present() is ignored.
            Map<String, String> stores = mobileStoreLinks.present();
            putIfHasText(download, "mobileIosUrl", stores.get("App Store"));
            putIfHasText(download, "mobileAndroidUrl", stores.get("Google Play"));
        }
        // Deployment mode; selfHosted is true for any non-SaaS server instance.
        Map<String, Object> instance = getOrCreateChildMap(config, "instance");
        // Desktop gives DESKTOP whatever the other flags are. Server with SaaS gives SAAS, server
        // without SaaS gives SERVER, and neither profile gives UNKNOWN.
        String mode = profileChecker.isDesktop()
                ? "DESKTOP"
                : (profileChecker.isServer()
                        ? (externalConfig.isSaas() ? "SAAS" : "SERVER")
                        : "UNKNOWN");
        // DESKTOP and UNKNOWN modes are never self-hosted.
        boolean selfHosted = profileChecker.isServer() && !externalConfig.isSaas();
        instance.put("mode", mode);
        instance.put("selfHosted", selfHosted);
        // Self-hosted instances that don't sell subscriptions are labelled ENTERPRISE.
        boolean sellsSubscriptions = paymentsProperties.enabled();
        // The plan key is always written, even as null. Example: self-hosted with payments off
        // gives ENTERPRISE; self-hosted with payments on, or SaaS, gives null.
        instance.put("plan", (selfHosted && !sellsSubscriptions) ? "ENTERPRISE" : null);
        Map<String, Object> payments = getOrCreateChildMap(config, "payments");
        payments.put("enabled", sellsSubscriptions);
        // The provider is read only when payments are enabled; otherwise the key holds null.
        payments.put("provider", sellsSubscriptions ? paymentsProperties.getProvider() : null);
        // Host capability flags.
        Map<String, Object> instanceFeatures = getOrCreateChildMap(instance, "features");
        // These flags are derived from values written above, so they must stay after the ai,
        // collab, livekit and auth blocks. truthy accepts only Boolean.TRUE. The sso flag below
        // ORs only the google, yandex, vk and esia enabled flags.
        instanceFeatures.put("ai", truthy(ai.get("enabled")));
        instanceFeatures.put("collab", truthy(collab.get("enabled")));
        instanceFeatures.put("livekit", truthy(livekit.get("enabled")));
        instanceFeatures.put("livekitCalls", truthy(livekit.get("callsEnabled")));
        instanceFeatures.put("officeBoxSync", officeBoxSyncEnabled);
        instanceFeatures.put("minutesRecordings", minutesRecordingsEnabled);
        // `sso` is true when any SSO provider is enabled.
        instanceFeatures.put("sso",
                truthy(googleAuth.get("enabled"))
                        || truthy(yandexAuth.get("enabled"))
                        || truthy(vkAuth.get("enabled"))
                        || truthy(esiaAuth.get("enabled")));
        // Inline the branding favicon as a data: URI.
        inlineFaviconDataUrl(config);
        // Desktop host overlay, only when requested.
        if (profileChecker.isDesktop() && applyHostOverlay) {
            // Runs last so the overlay sees the finished map. It is skipped when no
            // RemoteInstanceConfigService bean exists, and any value it returns is not used.
            remoteInstanceConfigServiceProvider.ifAvailable(
                    svc -> svc.applyDesktopOverlay(config, serverUrlHint));
        }
        return config;
    }

    /**
     * Public accessor for the resolved runtime config map, freshly built per call.
     */
    public Map<String, Object> getRuntimeConfig() {
        // Each call rebuilds from scratch, including the file read, the LiveKit probe and favicon
        // inlining.
        return getRuntimeConfig(null, true);
    }

    public Map<String, Object> getRuntimeConfig(String serverUrlHint) {
        return getRuntimeConfig(serverUrlHint, true);
    }

    public Map<String, Object> getRuntimeConfig(String serverUrlHint, boolean applyHostOverlay) {
        return buildRuntimeConfig(serverUrlHint, applyHostOverlay);
    }

    private static boolean truthy(Object value) {
        // Only an actual Boolean.TRUE counts; null, the string "true" and other values give false.
        return Boolean.TRUE.equals(value);
    }

    private void inlineFaviconDataUrl(Map<String, Object> config) {
        Object brandingObj = config.get("branding");
        // branding comes only from saved JSON, because the legacy defaults never create it;
        // without it nothing is inlined.
        if (!(brandingObj instanceof Map<?, ?> rawBranding)) return;
        @SuppressWarnings("unchecked")
        Map<String, Object> branding = (Map<String, Object>) rawBranding;
        Object url = branding.get("faviconUrl");
        if (!(url instanceof String faviconUrl) || faviconUrl.isBlank()) return;
        try {
            String fileName = extractBrandingFileName(faviconUrl);
            if (fileName == null) return;
            String ext = fileExtension(fileName);
            String mime = FAVICON_MIME_TYPES.get(ext);
            if (mime == null) return;
            // After normalizing, the resolved path must still start with the godmode directory, so
            // a name cannot point the lookup outside that directory.
            Path brandingDir = Path.of(fileStorageLocation, "godmode").normalize();
            Path filePath = brandingDir.resolve(fileName).normalize();
            if (!filePath.startsWith(brandingDir) || !Files.exists(filePath)) return;
            long size = Files.size(filePath);
            // Empty files and files over 262144 bytes are skipped. Otherwise, for example, a 10
            // KiB PNG becomes "data:image/png;base64,…" under faviconDataUrl, while faviconUrl
            // stays as it was.
            if (size <= 0 || size > MAX_INLINE_FAVICON_BYTES) return;
            byte[] bytes = Files.readAllBytes(filePath);
            String dataUrl = "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes);
            branding.put("faviconDataUrl", dataUrl);
        } catch (Exception ex) {
            log.debug("Failed to inline branding favicon as data URI", ex);
        }
    }

    /**
     * Example: "/files/godmode/Logo.PNG?v=3#x" loses its query and then its fragment, leaving
     * "/files/godmode/Logo.PNG", whose last segment "Logo.PNG" is returned.
     */
    private static String extractBrandingFileName(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int h = path.indexOf('#');
        if (h >= 0) path = path.substring(0, h);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        // Blank names and names containing ".." or a backslash return null, which stops inlining.
        if (name.isBlank() || name.contains("..") || name.contains("\\")) return null;
        return name;
    }

    private static String fileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last dot counts, so "a.tar.gz" gives "gz". A name without a dot gives "", which
        // has no MIME type.
        return dot >= 0 ? fileName.substring(dot + 1).toLowerCase() : "";
    }

    private Map<String, Object> buildLegacyFallbackConfig() {
        // appName, appUrl, websiteUrl and apiBaseUrl are always present as keys, even when
        // ExternalConfig returns null; logo URLs are added only when they have text.
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("appName", externalConfig.getFrontendAppName());
        config.put("appUrl", externalConfig.getResolvedFrontendAppUrl());
        config.put("websiteUrl", externalConfig.getResolvedFrontendWebsiteUrl());
        config.put("apiBaseUrl", externalConfig.getResolvedFrontendApiBaseUrl());
        putIfHasText(config, "logoFullUrl", externalConfig.getFrontendLogoFullUrl());
        putIfHasText(config, "logoIconUrl", externalConfig.getFrontendLogoIconUrl());
        config.put("social", buildSocialConfig());
        config.put("analytics", buildAnalyticsConfig());
        return config;
    }

    private Map<String, Object> parseConfiguredRuntimeConfig() {
        String rawJson = loadPersistedRuntimeConfigJson();
        // The file value wins. The ExternalConfig JSON is used only when the file is absent or its
        // property is blank.
        if (!StringUtils.hasText(rawJson)) {
            rawJson = externalConfig.getFrontendRuntimeConfigJson();
        }
        if (!StringUtils.hasText(rawJson)) {
            return new LinkedHashMap<>();
        }
        try {
            // A top-level JSON null yields null here and becomes an empty map; a top-level array
            // cannot bind to a Map and goes to the catch.
            Map<String, Object> parsed = objectMapper.readValue(rawJson, MAP_TYPE);
            // Copied into a LinkedHashMap so the result is mutable and keeps key order, whatever
            // map type Jackson returned.
            return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
        } catch (JsonProcessingException ex) {
            log.warn("Failed to parse frontend runtime config json. Falling back to legacy defaults.", ex);
            return new LinkedHashMap<>();
        }
    }

    private String loadPersistedRuntimeConfigJson() {
        // A blank path, a missing file, a read error or a blank property all give null, which
        // sends the caller to the ExternalConfig fallback.
        if (!StringUtils.hasText(externalPropertiesPath)) {
            return null;
        }
        Path path = Path.of(externalPropertiesPath);
        if (!Files.exists(path)) {
            return null;
        }
        // Read the file through ExternalPropertiesStore.
        Properties properties = new Properties();
        try {
            ExternalPropertiesStore.loadInto(properties, path);
        } catch (IOException ex) {
            log.warn("Failed to read external frontend runtime config from {}", externalPropertiesPath, ex);
            return null;
        }
        String value = properties.getProperty(FRONTEND_RUNTIME_CONFIG_KEY);
        return StringUtils.hasText(value) ? value : null;
    }

    private Map<String, Object> buildSocialConfig() {
        Map<String, Object> social = new LinkedHashMap<>();
        // Null becomes "", so each link key is always present. The raw value is not trimmed: "  "
        // is kept, but its Enabled flag is false.
        String fb = defaultString(externalConfig.getFrontendSocialFacebook());
        String ig = defaultString(externalConfig.getFrontendSocialInstagram());
        String li = defaultString(externalConfig.getFrontendSocialLinkedin());
        String wa = defaultString(externalConfig.getFrontendSocialWhatsapp());
        String tg = defaultString(externalConfig.getFrontendSocialTelegram());
        String dc = defaultString(externalConfig.getFrontendSocialDiscord());
        social.put("facebook", fb);
        social.put("facebookEnabled", !fb.isBlank());
        social.put("instagram", ig);
        social.put("instagramEnabled", !ig.isBlank());
        social.put("linkedin", li);
        social.put("linkedinEnabled", !li.isBlank());
        social.put("whatsapp", wa);
        social.put("whatsappEnabled", !wa.isBlank());
        social.put("telegram", tg);
        social.put("telegramEnabled", !tg.isBlank());
        social.put("discord", dc);
        social.put("discordEnabled", !dc.isBlank());
        return social;
    }

    /**
     * Strip the Yandex.Metrika id and force it off. Google GTM / GA4 /
     * gtag ids are kept.
     */
    private static void withoutYandexMetrika(Map<String, Object> config) {
        // Mutates the passed map in place and does nothing when analytics is not a map.
        Object analytics = config.get("analytics");
        if (analytics instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) map;
            values.remove("yandexMetrikaId");
            values.put("yandexMetrikaEnabled", false);
        }
    }

    private Map<String, Object> buildAnalyticsConfig() {
        Map<String, Object> analytics = new LinkedHashMap<>();
        // Each id is added trimmed and only when it has text, so an absent id is a missing key
        // rather than an empty string, and the loader then skips that service.
        putIfHasText(analytics, "yandexMetrikaId", externalConfig.getFrontendYandexMetrikaId());
        putIfHasText(analytics, "gtmId", externalConfig.getFrontendGtmId());
        putIfHasText(analytics, "gaId", externalConfig.getFrontendGaId());
        putIfHasText(analytics, "googleAdsId", externalConfig.getFrontendGoogleAdsId());
        // Optional Google Ads signup conversion target.
        putIfHasText(analytics, "googleAdsSignupSendTo",
                externalConfig.getFrontendGoogleAdsSignupSendTo());
        // Optional monitoring ids, included only when set.
        putIfHasText(analytics, "intercomAppId", externalConfig.getFrontendIntercomAppId());
        putIfHasText(analytics, "sentryDsn", externalConfig.getFrontendSentryDsn());
        putIfHasText(analytics, "hotjarId", externalConfig.getFrontendHotjarId());
        return analytics;
    }

    @SuppressWarnings("unchecked")
    private void mergeInto(Map<String, Object> target, Map<String, Object> overrides) {
        // Deep merge: when both sides hold maps at a key, it recurses into the existing target
        // map; otherwise the override replaces the value, including null and a map replacing a
        // scalar. Example: target {social:{telegram:T}} with overrides {social:{discord:D},
        // appName:null} gives {social:{telegram:T, discord:D}, appName:null}.
        for (Map.Entry<String, Object> entry : overrides.entrySet()) {
            Object overrideValue = entry.getValue();
            Object currentValue = target.get(entry.getKey());
            if (overrideValue instanceof Map<?, ?> overrideMap && currentValue instanceof Map<?, ?> currentMap) {
                // The target's nested map is edited in place; in getAdminConfig it is one just
                // built by buildLegacyFallbackConfig for this call.
                mergeInto((Map<String, Object>) currentMap, new LinkedHashMap<>((Map<String, Object>) overrideMap));
                continue;
            }
            target.put(entry.getKey(), overrideValue);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getOrCreateChildMap(Map<String, Object> parent, String key) {
        // Returns the live child map, so callers' writes show up in the parent.
        Object value = parent.get(key);
        if (value instanceof Map<?, ?> existing) {
            return (Map<String, Object>) existing;
        }
        Map<String, Object> child = new LinkedHashMap<>();
        parent.put(key, child);
        return child;
    }

    private void putIfHasText(Map<String, Object> target, String key, String value) {
        if (StringUtils.hasText(value)) {
            // Values are trimmed before storing; null, empty and whitespace-only values add
            // nothing.
            target.put(key, value.trim());
        }
    }

    private String defaultString(String value) {
        return value == null ? "" : value;
    }

    private boolean hasText(Object value) {
        return value instanceof String stringValue && StringUtils.hasText(stringValue);
    }
}
