/*
 * Holds the installation's settings as fields filled by @Value from the Spring environment, with a
 * default for each property that is unset. Lombok adds a getter and setter to each field, except
 * where access is set to NONE; those values are read through derived methods that trim, fall back
 * or combine them. A few lookups read the Environment directly per call, using keys built from
 * their arguments: the database settings for the current mode, per-scenario AI models and
 * per-provider API keys. Fields are injected after construction, so derived methods give correct
 * results only once the bean is fully built.
 */
package com.eldanix.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * The installation's settings in one bean: mode, addresses, storage, mail, AI, OAuth, LiveKit,
 * frontend runtime values. Values come from the environment at start; mode and cluster rollout
 * state can be changed at run time.
 */
@Getter
@Setter
@Component
public class ExternalConfig {

    /**
     * Kept without accessors; used only for per-call lookups whose property keys are built at run
     * time.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final Environment environment;

    public ExternalConfig(Environment environment) {
        this.environment = environment;
    }

    /* ---- mode, host, storage ---- */

    /** "server" or "local" (desktop working offline). */
    @Value("${layers.mode:server}") private String mode;
    /**
     * Used together with sslEnabled to decide whether the resolved frontend address needs an
     * explicit port.
     */
    @Value("${server.port:8080}") private int serverPort;
    @Value("${server.ssl.enabled:false}") private boolean sslEnabled;
    @Value("${server.saas:false}") private boolean saas;
    @Value("${layers.seller:false}") private boolean seller;
    @Value("${layers.region:}") private String region;
    @Value("${layers.domain:localhost}") private String layersDomain;
    @Value("${layers.app-domain:}") private String layersAppDomain;
    @Value("${layers.default-server-url:}") private String defaultServerUrl;
    @Value("${app.redirect-url:}") private String appRedirectUrl;
    @Value("${elasticsearch.enabled:false}") private boolean elasticsearchEnabled;
    @Value("${geo.enrich.url:}") private String geoUrl;

    @Value("${file.storage.type:LOCAL}") private String storageType;
    @Value("${file.storage.location:uploaded-files}") private String fileStorageLocation;
    /**
     * The default nests the location property, so an overridden storage location moves the trash
     * folder along with it, under ".trash".
     */
    @Value("${file.storage.trash-location:${file.storage.location:uploaded-files}/.trash}") private String trashLocation;
    @Value("${content.storage.default:DATABASE}") private String defaultContentStorageType;
    @Value("${file.storage.disk-guard.enabled:false}") private boolean fileStorageDiskGuardEnabled;
    @Value("${file.storage.disk-guard.reserve-fraction:0.05}") private double fileStorageDiskGuardReserveFraction;
    /**
     * Defaults are 1 GiB for the minimum reserve and 10 GiB for the maximum.
     */
    @Value("${file.storage.disk-guard.reserve-min-bytes:1073741824}") private long fileStorageDiskGuardReserveMinBytes;
    @Value("${file.storage.disk-guard.reserve-max-bytes:10737418240}") private long fileStorageDiskGuardReserveMaxBytes;
    @Value("${file.storage.disk-guard.fallback-to-s3:false}") private boolean fileStorageDiskGuardFallbackToS3;
    /**
     * Sizes stay as text, such as "1GB", and are not parsed here.
     */
    @Value("${spring.servlet.multipart.max-file-size:1GB}") private String maxFileSize;
    @Value("${spring.servlet.multipart.max-request-size:1GB}") private String maxRequestSize;

    @Value("${aws.enabled:false}") private boolean useAws;
    @Value("${aws.s3.bucket-name:}") private String s3BucketName;
    @Value("${aws.s3.endpoint:}") private String s3Endpoint;
    @Value("${aws.s3.region:us-east-1}") private String s3Region;
    @Value("${aws.s3.access-key:}") private String s3AccessKey;
    @Value("${aws.s3.secret-key:}") private String s3SecretKey;
    @Value("${aws.s3.path-style-access:false}") private boolean s3PathStyleAccess;

    @Value("${attachments.lazy-migration.enabled:false}") private boolean attachmentLazyMigrationEnabled;
    @Value("${attachments.lazy-migration.delete-local:false}") private boolean attachmentLazyMigrationDeleteLocal;
    @Value("${attachments.lazy-migration.log-success:false}") private boolean attachmentLazyMigrationLogSuccess;
    /**
     * Lease time in milliseconds; the default 300000 equals five minutes.
     */
    @Value("${attachments.lazy-migration.lease-ttl-ms:300000}") private long attachmentLazyMigrationLeaseTtlMs;
    @Value("${attachments.s3-multipart.enabled:false}") private boolean attachmentsS3MultipartEnabled;
    @Value("${attachments.s3-multipart.cleanup.enabled:true}") private boolean attachmentsS3MultipartCleanupEnabled;
    @Value("${attachments.s3-multipart.cleanup.batch-size:100}") private int attachmentsS3MultipartCleanupBatchSize;
    /**
     * Age in seconds; the default 86400 equals one day.
     */
    @Value("${attachments.s3-multipart.cleanup.ttl-seconds:86400}") private long attachmentsS3MultipartCleanupTtlSeconds;

    @Value("${external.read-cache.page.enabled:false}") private boolean externalReadCachePageEnabled;
    @Value("${external.read-cache.page.max-bytes:67108864}") private long externalReadCachePageMaxBytes;
    @Value("${external.read-cache.page.published-ttl-seconds:300}") private long externalReadCachePagePublishedTtlSeconds;
    @Value("${external.read-cache.page.draft-ttl-seconds:30}") private long externalReadCachePageDraftTtlSeconds;
    @Value("${external.read-cache.large-text.enabled:false}") private boolean externalReadCacheLargeTextEnabled;
    @Value("${external.read-cache.large-text.max-bytes:67108864}") private long externalReadCacheLargeTextMaxBytes;
    @Value("${external.read-cache.large-text.ttl-seconds:300}") private long externalReadCacheLargeTextTtlSeconds;
    @Value("${sync.changelog.payload-external.enabled:false}") private boolean syncChangelogPayloadExternalEnabled;
    @Value("${sync.changelog.payload-external.min-bytes:65536}") private long syncChangelogPayloadExternalMinBytes;
    @Value("${sync.changelog.payload-external.storage-type:}") private String syncChangelogPayloadExternalStorageType;
    @Value("${versions.history.snapshot-external.enabled:false}") private boolean versionsHistorySnapshotExternalEnabled;
    @Value("${versions.history.snapshot-external.min-bytes:65536}") private long versionsHistorySnapshotExternalMinBytes;
    @Value("${versions.history.snapshot-external.storage-type:}") private String versionsHistorySnapshotExternalStorageType;

    /* ---- cluster rollout (changed at run time by the admin panel) ---- */

    @Value("${cluster.rollout.mode:manual}") private String clusterRolloutMode;
    /**
     * Like the other rollout fields, it changes at run time through its Lombok setter; the
     * property value is only the start state.
     */
    @Value("${cluster.rollout.phase:idle}") private String clusterRolloutPhase;
    @Value("${cluster.rollout.target-version:}") private String clusterRolloutTargetVersion;
    @Value("${cluster.rollout.updated-at:}") private String clusterRolloutUpdatedAt;

    /* ---- mail ---- */

    @Value("${spring.mail.host:}") @Getter(lombok.AccessLevel.NONE) private String smtpHost;
    /**
     * Falls back to the mail username when mail.from is unset, and to an empty string when both
     * are unset.
     */
    @Value("${mail.from:${spring.mail.username:}}") private String smtpFrom;
    @Value("${mail.language:${app.default-user-language:en}}") private String emailLanguage;

    /* ---- sentry ---- */

    @Value("${sentry.dsn:}") private String sentryDsn;
    @Value("${sentry.environment:production}") private String sentryEnvironment;
    /**
     * The expression default makes the field null, not empty, when the property is unset.
     */
    @Value("${sentry.release:#{null}}") private String sentryRelease;
    @Value("${sentry.traces-sample-rate:0.0}") private Double sentryTracesSampleRate;
    @Value("${sentry.profiles-sample-rate:0.0}") private Double sentryProfilesSampleRate;

    /* ---- AI ---- */

    @Value("${ai.enabled:true}") private boolean aiEnabled;
    /** openai, gonka, custom (any OpenAI-compatible endpoint at openai.url) or ollama. */
    @Value("${ai.provider:openai}") private String aiProvider;
    @Value("${ai.user-model-choice:false}") private boolean userModelChoice;
    @Value("${openai.url:https://api.openai.com/v1/chat/completions}") private String openaiUrl;
    @Value("${openai.model:gpt-4o-mini}") private String openaiModel;
    /** The installation's shared key; it belongs to the active provider unless that has its own. */
    @Value("${openai.api-key:}") @Getter(lombok.AccessLevel.NONE) private String sharedApiKey;
    @Value("${ai.ollama.url:http://localhost:11434}") private String ollamaUrl;
    /**
     * No getter; this address is read only through getResolvedAiUrl when that provider is active.
     */
    @Value("${assistant.gonka.url:https://api.proxy.gonka.gg/v1/chat/completions}") @Getter(lombok.AccessLevel.NONE) private String gonkaUrl;
    @Value("${assistant.mcp.enabled:false}") private boolean mcpEnabled;
    @Value("${assistant.mcp.url:}") private String assistantMcpUrlRaw;
    /**
     * Used by getAssistantMcpUrl only when assistant.mcp.url is blank.
     */
    @Value("${assistant.mcp.default-url:http://localhost:8091/mcp}") private String assistantMcpUrlDefault;

    /* ---- OAuth ---- */

    @Value("${google.client-id:}") private String googleClientId;
    @Value("${google.client-secret:}") private String googleClientSecret;
    @Value("${google.redirect-uri:}") private String googleRedirectUri;
    @Value("${google.desktop-redirect-uri:}") private String googleDesktopRedirectUri;
    @Value("${google.scope:openid email profile}") private String googleScope;
    @Value("${google.authorization-uri:https://accounts.google.com/o/oauth2/v2/auth}") private String googleAuthorizationUri;
    @Value("${google.token-uri:https://oauth2.googleapis.com/token}") private String googleTokenUri;
    @Value("${google.user-info-uri:https://www.googleapis.com/oauth2/v3/userinfo}") private String googleUserInfoUri;
    @Value("${yandex.client-id:}") private String yandexClientId;
    @Value("${yandex.client-secret:}") private String yandexClientSecret;
    @Value("${yandex.redirect-uri:}") private String yandexRedirectUri;
    @Value("${yandex.scope:login:email login:info}") private String yandexScope;
    @Value("${yandex.authorization-uri:https://oauth.yandex.ru/authorize}") private String yandexAuthorizationUri;
    @Value("${yandex.token-uri:https://oauth.yandex.ru/token}") private String yandexTokenUri;
    @Value("${yandex.user-info-uri:https://login.yandex.ru/info}") private String yandexUserInfoUri;
    @Value("${vk.client-id:}") private String vkClientId;
    @Value("${vk.client-secret:}") private String vkClientSecret;
    @Value("${vk.redirect-uri:}") private String vkRedirectUri;
    @Value("${vk.oauth-uri:https://oauth.vk.com}") private String vkOauthUri;
    @Value("${vk.api-uri:https://api.vk.com}") private String vkApiUri;
    @Value("${esia.client-id:}") private String esiaClientId;
    @Value("${esia.redirect-uri:}") private String esiaRedirectUri;
    @Value("${esia.scope:openid fullname email}") private String esiaScope;
    @Value("${esia.cert-path:}") private String esiaCertPath;
    @Value("${esia.cert-password:}") private String esiaCertPassword;
    @Value("${esia.base-uri:https://esia.gosuslugi.ru}") private String esiaBaseUri;
    @Value("${apple.client-id:}") private String appleClientId;
    @Value("${apple.team-id:}") private String appleTeamId;
    @Value("${apple.key-id:}") private String appleKeyId;
    @Value("${apple.private-key-path:}") private String applePrivateKeyPath;
    @Value("${apple.desktop-bundle-id:}") private String appleDesktopBundleId;
    @Value("${apple.desktop-redirect-uri:}") private String appleDesktopRedirectUri;
    @Value("${apple.base-uri:https://appleid.apple.com}") private String appleBaseUri;

    /* ---- media, LiveKit, collaboration ---- */

    @Value("${giphy.api-key:}") private String giphyApiKey;
    @Value("${unsplash.access-key:}") private String unsplashAccessKey;
    @Value("${livekit.url:}") private String livekitUrl;
    /**
     * Defaults to livekit.url, so clients get the same address unless a separate public one is
     * set.
     */
    @Value("${livekit.public-url:${livekit.url:}}") private String livekitPublicUrl;
    /**
     * No Lombok getter; the hand-written getLivekitHttpUrl below derives the value when this one
     * is blank.
     */
    @Value("${livekit.http-url:}") @Getter(lombok.AccessLevel.NONE) private String livekitHttpUrl;
    @Value("${livekit.api-key:}") private String livekitApiKey;
    @Value("${livekit.api-secret:}") private String livekitApiSecret;
    @Value("${livekit.webhook-secret:}") private String livekitWebhookSecret;
    @Value("${livekit.recording.auto-start.enabled:false}") private boolean livekitRecordingAutoStartEnabled;
    /**
     * The enabled flag and the wss address are separate settings; neither is checked against the
     * other here.
     */
    @Value("${collab.enabled:false}") private boolean collabEnabled;
    @Value("${collab.wss-url:}") private String collabWssUrl;

    /* ---- frontend runtime values ---- */

    @Value("${frontend.app-name:Layers}") private String frontendAppName;
    /**
     * Defaults to app.redirect-url; read only through getResolvedFrontendAppUrl, which trims it
     * and drops a trailing slash.
     */
    @Value("${frontend.app-url:${app.redirect-url:}}") @Getter(lombok.AccessLevel.NONE) private String frontendAppUrl;
    @Value("${frontend.website-url:}") @Getter(lombok.AccessLevel.NONE) private String frontendWebsiteUrl;
    @Value("${frontend.api-base-url:}") @Getter(lombok.AccessLevel.NONE) private String frontendApiBaseUrl;
    /**
     * Read through the hand-written getInviteAcceptBase, which replaces a blank value with the
     * frontend app address.
     */
    @Value("${frontend.invite-accept-base:}") @Getter(lombok.AccessLevel.NONE) private String inviteAcceptBase;
    @Value("${frontend.auth.google.url:}") @Getter(lombok.AccessLevel.NONE) private String frontendGoogleAuthUrl;
    @Value("${frontend.auth.yandex.url:}") @Getter(lombok.AccessLevel.NONE) private String frontendYandexAuthUrl;
    @Value("${frontend.auth.vk.url:}") @Getter(lombok.AccessLevel.NONE) private String frontendVkAuthUrl;
    @Value("${frontend.auth.esia.url:}") @Getter(lombok.AccessLevel.NONE) private String frontendEsiaAuthUrl;
    @Value("${frontend.auth.google.enabled:false}") private boolean frontendGoogleAuthEnabled;
    @Value("${frontend.auth.yandex.enabled:false}") private boolean frontendYandexAuthEnabled;
    @Value("${frontend.auth.vk.enabled:false}") private boolean frontendVkAuthEnabled;
    @Value("${frontend.auth.esia.enabled:false}") private boolean frontendEsiaAuthEnabled;
    @Value("${frontend.google-drive.enabled:false}") private boolean frontendGoogleDriveEnabled;
    @Value("${frontend.logo-full-url:}") private String frontendLogoFullUrl;
    @Value("${frontend.logo-icon-url:}") private String frontendLogoIconUrl;
    /**
     * Kept as raw text; nothing here parses it as JSON.
     */
    @Value("${frontend.runtime.config-json:}") private String frontendRuntimeConfigJson;
    @Value("${frontend.social.facebook:}") private String frontendSocialFacebook;
    @Value("${frontend.social.instagram:}") private String frontendSocialInstagram;
    @Value("${frontend.social.linkedin:}") private String frontendSocialLinkedin;
    @Value("${frontend.social.whatsapp:}") private String frontendSocialWhatsapp;
    @Value("${frontend.social.telegram:}") private String frontendSocialTelegram;
    @Value("${frontend.social.discord:}") private String frontendSocialDiscord;
    @Value("${frontend.analytics.yandex-metrika-id:}") private String frontendYandexMetrikaId;
    @Value("${frontend.analytics.gtm-id:}") private String frontendGtmId;
    @Value("${frontend.analytics.ga-id:}") private String frontendGaId;
    @Value("${frontend.analytics.google-ads-id:}") private String frontendGoogleAdsId;
    @Value("${frontend.analytics.google-ads-signup-send-to:}") private String frontendGoogleAdsSignupSendTo;
    @Value("${frontend.analytics.intercom-app-id:}") private String frontendIntercomAppId;
    @Value("${frontend.analytics.sentry-dsn:}") private String frontendSentryDsn;
    @Value("${frontend.analytics.hotjar-id:}") private String frontendHotjarId;
    @Value("${download.desktop.enabled:false}") private boolean downloadDesktopEnabled;
    @Value("${download.desktop.mac-url:}") private String downloadDesktopMacUrl;
    @Value("${download.desktop.win-url:}") private String downloadDesktopWinUrl;
    @Value("${download.desktop.linux-url:}") private String downloadDesktopLinuxUrl;
    @Value("${download.selfhost.enabled:false}") private boolean downloadSelfhostEnabled;
    @Value("${download.selfhost.tar-gz-url:}") private String downloadSelfhostTarGzUrl;
    @Value("${download.selfhost.tar-url:}") private String downloadSelfhostTarUrl;

    /* ---- derived values ---- */

    public boolean isEmailConfigured() {
        // Only the host counts: a set host with no sender address still reports mail as
        // configured.
        return hasText(smtpHost);
    }

    public boolean isGiphyConfigured() {
        return hasText(giphyApiKey);
    }

    public boolean isUnsplashConfigured() {
        return hasText(unsplashAccessKey);
    }

    public boolean isLivekitConfigured() {
        // All three values must be non-blank; a URL without key or secret reports LiveKit as not
        // configured.
        return hasText(livekitUrl) && hasText(livekitApiKey) && hasText(livekitApiSecret);
    }

    public boolean isAppleAuthConfigured() {
        // All four values are required; the bundle id and the redirect address are not checked.
        return hasText(appleClientId) && hasText(appleTeamId) && hasText(appleKeyId) && hasText(applePrivateKeyPath);
    }

    /** livekit.http-url, or livekit.url with ws/wss turned into http/https. */
    public String getLivekitHttpUrl() {
        // An explicit HTTP address wins and is trimmed.
        if (hasText(livekitHttpUrl)) return livekitHttpUrl.trim();
        // A blank or null livekit.url is returned as it is, so callers can get null or an empty
        // string.
        if (!hasText(livekitUrl)) return livekitUrl;
        String url = livekitUrl.trim();
        // Only the scheme changes: a wss address becomes https and a ws address becomes http, host
        // and path untouched; any other scheme passes through trimmed.
        if (url.startsWith("wss://")) return "https://" + url.substring(6);
        if (url.startsWith("ws://")) return "http://" + url.substring(5);
        return url;
    }

    /* The database this process works with: the server database in mode "server", else the local one. */

    public String getCurrentDbUrl() {
        // All four database getters share dbProperty, so they read from one scope.
        return dbProperty("url");
    }

    public String getCurrentDbUsername() {
        return dbProperty("username");
    }

    public String getCurrentDbPassword() {
        return dbProperty("password");
    }

    public String getCurrentDriverClassName() {
        return dbProperty("driver-class-name");
    }

    /**
     * Picks the scoped key, then falls back to the unscoped one.
     */
    private String dbProperty(String name) {
        // Case-insensitive: "SERVER" selects the server scope, while any other mode, null
        // included, selects local.
        String scope = "server".equalsIgnoreCase(mode) ? "server" : "local";
        String value = environment.getProperty("spring.datasource." + scope + "." + name);
        // With mode "local", spring.datasource.local.url is read first, then
        // spring.datasource.url; the result is null when neither is set.
        return hasText(value) ? value : environment.getProperty("spring.datasource." + name);
    }

    /** Model for a scenario (assistant, smartpaste, meeting): ai.models.&lt;scenario&gt;, else openai.model. */
    public String getModelFor(String scenario) {
        // The scenario is trimmed before the key is built, so " meeting " reads ai.models.meeting;
        // a blank scenario skips the lookup.
        String model = hasText(scenario) ? environment.getProperty("ai.models." + scenario.trim()) : null;
        // A blank configured model counts as unset and yields openai.model.
        return hasText(model) ? model.trim() : openaiModel;
    }

    /** Whether ai.keys.&lt;provider&gt; holds a key of the provider's own. */
    public boolean hasOwnApiKey(String provider) {
        // A key made only of whitespace counts as missing.
        return hasText(ownApiKey(provider));
    }

    /**
     * The provider's own key, else the shared openai.api-key when it belongs to this provider: the
     * shared key belongs to the active provider unless that has its own key, then to openai.
     */
    public String getApiKeyFor(String provider) {
        // A provider's own key always wins, trimmed.
        String own = ownApiKey(provider);
        if (hasText(own)) return own.trim();
        String active = hasText(aiProvider) ? aiProvider.trim() : "openai";
        // Decides who gets the shared key: the active provider, unless it has its own key, in
        // which case openai.
        String owner = hasOwnApiKey(active) ? "openai" : active;
        // Trace: active "ollama" with no ai.keys.ollama, so owner is ollama and
        // getApiKeyFor("ollama") returns the shared key while "openai" gets "". Once
        // ai.keys.ollama is set, the shared key passes to openai. When no key applies, the result
        // is an empty string, never null.
        return owner.equals(provider) && hasText(sharedApiKey) ? sharedApiKey.trim() : "";
    }

    public String getResolvedAiApiKey() {
        // A blank ai.provider counts as openai, which matches the fallback getApiKeyFor uses for
        // the shared key.
        return getApiKeyFor(hasText(aiProvider) ? aiProvider.trim() : "openai");
    }

    /** Chat-completions endpoint of the active provider. */
    public String getResolvedAiUrl() {
        // The provider string is matched exactly after trimming, so "Ollama" in another case falls
        // to the default branch.
        String provider = hasText(aiProvider) ? aiProvider.trim() : "openai";
        return switch (provider) {
            case "gonka" -> gonkaUrl;
            // The trailing slash is stripped first, so a base URL with or without a final slash
            // gives one path separator before /v1/chat/completions.
            case "ollama" -> stripSlash(ollamaUrl) + "/v1/chat/completions";
            // openai, custom and any other name all use openai.url.
            default -> openaiUrl;
        };
    }

    /** assistant.mcp.url when set, else the default MCP address. */
    public String getAssistantMcpUrl() {
        // The configured value is trimmed; the default is returned as it is.
        return hasText(assistantMcpUrlRaw) ? assistantMcpUrlRaw.trim() : assistantMcpUrlDefault;
    }

    /** frontend.app-url (defaulting to app.redirect-url), else the public address from layers.domain. */
    public String getResolvedFrontendAppUrl() {
        // The trimmed value loses one trailing slash, so paths can be appended with a leading
        // slash.
        if (hasText(frontendAppUrl)) return stripSlash(frontendAppUrl.trim());
        // The port is left out only when it is the scheme's default: SSL off on port 80 or on on
        // 443 gives no port, while SSL off on 8080 appends ":8080". The domain is used as set,
        // with no trim.
        return (sslEnabled ? "https://" : "http://") + layersDomain
                + (serverPort == (sslEnabled ? 443 : 80) ? "" : ":" + serverPort);
    }

    /**
     * Falls back to the resolved app address, not to app.redirect-url directly.
     */
    public String getResolvedFrontendWebsiteUrl() {
        return hasText(frontendWebsiteUrl) ? stripSlash(frontendWebsiteUrl.trim()) : getResolvedFrontendAppUrl();
    }

    /**
     * Also the base of every fallback auth address below.
     */
    public String getResolvedFrontendApiBaseUrl() {
        return hasText(frontendApiBaseUrl) ? stripSlash(frontendApiBaseUrl.trim()) : getResolvedFrontendAppUrl();
    }

    /**
     * Hand-written getter replacing the Lombok one, so callers never get a blank base.
     */
    public String getInviteAcceptBase() {
        return hasText(inviteAcceptBase) ? stripSlash(inviteAcceptBase.trim()) : getResolvedFrontendAppUrl();
    }

    /**
     * All four auth getters share authUrl and differ only in the provider segment.
     */
    public String getResolvedFrontendGoogleAuthUrl() {
        return authUrl(frontendGoogleAuthUrl, "google");
    }

    public String getResolvedFrontendYandexAuthUrl() {
        return authUrl(frontendYandexAuthUrl, "yandex");
    }

    public String getResolvedFrontendVkAuthUrl() {
        return authUrl(frontendVkAuthUrl, "vk");
    }

    public String getResolvedFrontendEsiaAuthUrl() {
        return authUrl(frontendEsiaAuthUrl, "esia");
    }

    /** The configured address, else the API's own /auth/&lt;provider&gt;/redirect. */
    private String authUrl(String configured, String provider) {
        // A configured address is trimmed but keeps any trailing slash; the fallback is the API
        // base plus /auth/google/redirect for the google provider, and likewise for the others.
        return hasText(configured) ? configured.trim()
                : getResolvedFrontendApiBaseUrl() + "/auth/" + provider + "/redirect";
    }

    private String ownApiKey(String provider) {
        // The provider name is trimmed into the key; a blank name returns null with no lookup.
        return hasText(provider) ? environment.getProperty("ai.keys." + provider.trim()) : null;
    }

    private static String stripSlash(String url) {
        // Removes a single trailing slash; a value ending in two slashes keeps one.
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static boolean hasText(String value) {
        // Whitespace-only values count as unset everywhere in this class.
        return value != null && !value.isBlank();
    }
}
