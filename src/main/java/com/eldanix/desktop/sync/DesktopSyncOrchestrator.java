package com.eldanix.desktop.sync;

import com.eldanix.config.ExternalConfig;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.instance.RemoteInstanceConfigService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.desktop.model.LocalSyncState;
import com.eldanix.desktop.model.LocalSyncStateRepository;
import com.eldanix.exception.RetryableSyncException;
import com.eldanix.log.LoggingService;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Desktop: point d'entrée unique pour lancer (ou re-lancer) le pipeline
 * bootstrap DESKTOP_FIRST_SYNC.
 *
 * Raison d'être :
 * - éviter de dupliquer "if wasAuthenticated / if loginSuccess" partout
 * - centraliser les déclenchements (app start, login success, retry backoff)
 *
 * Best-practices appliquées :
 * - délais (évite démarrage trop tôt)
 * - backoff + nextAllowedAtMs (évite spam)
 * - jamais de secrets (token non loggé)
 * - sync-state local
 */
@RequiredArgsConstructor
@Service
@Profile("desktop")
public class DesktopSyncOrchestrator {

  private final ExternalConfig externalConfig;
  private final LoggingService loggingService;
  private final RemoteInstanceConfigService remoteInstanceConfigService;
  private final ObjectProvider<AuthDataRepository> authRepoProvider;
  private final ObjectProvider<AuthDataService> authDataServiceProvider;
  private final ObjectProvider<LocalSyncStateRepository> syncStateRepoProvider;
  private final ObjectProvider<DesktopSyncInitService> syncInitProvider;
  /**
   * Désactivé par défaut pour éviter un téléchargement complet au démarrage.
   */
  @Value("${desktop.sync.bootstrap.download-files:false}")
  private boolean bootstrapDownloadFiles;

  // Déclenche le sync en arrière-plan (ne doit jamais bloquer l'UI)
  private final ObjectProvider<DesktopSyncBootstrapService> bootstrapProvider;

  private final TaskScheduler taskScheduler;

  // ---- Per-serveur sync state (pas de blocage global UP<->DOWN)
  private final ConcurrentHashMap<String, ServerSyncState> states = new ConcurrentHashMap<>();

  private static final Duration DELAY_AFTER_LOGIN = Duration.ofSeconds(2);
  private static final Duration DELAY_AFTER_APP_START = Duration.ofSeconds(8);

  // Backoff simple (par serveur): 10s, 20s, 40s... max 5min
  private static final long BACKOFF_BASE_MS = 5_000;
  private static final long BACKOFF_MAX_MS = 5 * 60 * 1000;

  // Backoff court pour les pannes résolution/connexion DNS (Wi-Fi qui saute).
  // On veut que la reprise soit quasi automatique dès que le réseau revient.
  private static final long NETWORK_BACKOFF_MAX_MS = 30_000;
  private static final long CONNECTIVITY_KICK_COOLDOWN_MS = 5_000;

  private ServerSyncState stateFor(String serverUrl) {
    return states.computeIfAbsent(normalizeServerUrl(serverUrl), k -> new ServerSyncState());
  }

  @EventListener
  public void onServerAuthRemoved(com.eldanix.desktop.auth.ServerAuthRemovedEvent event) {
    if (event == null || event.getServerUrl() == null) return;
    String key = normalizeServerUrl(event.getServerUrl());
    // Drops backoff, counters and the kick cooldown for this server; the next lookup starts from a
    // fresh state.
    states.remove(key);
  }

  /**
   * Déclenche un sync après vérification TOKEN + BASE_URL.
   * Ne dépend pas d'un "statut" flottant.
   */
  public void onAppStartIfAuthenticated() {
    // Uses the longer 8s delay after app start; login uses 2s.
    scheduleActiveOrFallback(DELAY_AFTER_APP_START);
  }

  /** Déclenche après une action de login. */
  public void onLoginSuccess() {
    // On privilégie la version ACTIVE en mémoire, et on ne schedule
    // que si elle est valide.
    scheduleActiveOrFallback(DELAY_AFTER_LOGIN);
  }

  /**
   * Démarrage idempotent : re-vérifie à chaque appel, sans prérequis sur le
   * lifecycle.
   */
  public void ensureStarted() {
    // Safe to call repeatedly: the running and backoff checks in scheduleOne drop duplicates.
    scheduleActiveOrFallback(Duration.ofSeconds(1));
  }

  /**
   * Appelé quand un signal "connectivité restaurée" arrive (ex: Wi-Fi repassé UP).
   * Ne contourne pas le soft-KO : on n'autorise le retry immédiat que si on a été
   * bloqué par une erreur NETWORK.
   */
  public void onConnectivityRestored(String serverUrl) {
    if (serverUrl == null || serverUrl.isBlank()) return;
    ServerSyncState st = stateFor(serverUrl);
    final long now = System.currentTimeMillis();

    // Per-server cooldown of 5s between kicks. lastConnectivityKickAtMs starts at 0, so the first
    // signal always passes.
    if (now - st.lastConnectivityKickAtMs < CONNECTIVITY_KICK_COOLDOWN_MS) return;
    st.lastConnectivityKickAtMs = now;

    // Only a NETWORK failure is cleared. After an UNAUTHORIZED or OTHER failure
    // nextAllowedAttemptAtMs stays set, so the scheduleOne below drops the attempt until the
    // backoff expires.
    if (st.lastFailureKind == FailureKind.NETWORK) {
      st.nextAllowedAttemptAtMs = 0L;
      st.consecutiveFailures = 0;
      st.lastFailureKind = FailureKind.NONE;
    }

    // Tentative quasi immédiate (scheduleOne respecte nextAllowedAttemptAtMs si autre cause)
    scheduleOne(Duration.ofSeconds(1), serverUrl);
  }

  private void scheduleAll(Duration delay) {
    AuthDataRepository repo = authRepoProvider.getIfAvailable();
    if (repo == null)
      return;

    try {
      List<AuthData> all = repo.findAll();
      for (AuthData a : all) {
        if (!isValidAuth(a))
          continue;
        // Several rows for the same normalized server are all scheduled; the flag in startPipeline
        // keeps them from overlapping.
        scheduleOne(delay, a.getServerUrl().trim(), a);
      }
    } catch (Exception e) {
      loggingService.logException(e);
    }
  }

  /**
   * Planifie un sync sur le serveur ACTIF (en mémoire) s'il est valide.
   * Fallback: si aucun serveur actif valide, scan de la table AuthData.
   */
  private void scheduleActiveOrFallback(Duration delay) {
    // The active auth has already passed isValidAuth, so the trim below cannot meet a null URL.
    Optional<AuthData> active = getActiveAuthenticatedAuth();
    if (active.isPresent()) {
      AuthData auth = active.get();
      scheduleOne(delay, auth.getServerUrl().trim(), auth);
      return;
    }
    scheduleAll(delay);
  }

  private Optional<AuthData> getActiveAuthenticatedAuth() {
    AuthDataService authDataService = authDataServiceProvider.getIfAvailable();
    if (authDataService == null)
      return Optional.empty();
    try {
      return authDataService.getActiveAuthenticatedAuthData()
          .filter(DesktopSyncOrchestrator::isValidAuth);
    } catch (Exception e) {
      loggingService.logException(e);
      return Optional.empty();
    }
  }

  private void scheduleOne(Duration delay, String serverUrl) {
    scheduleOne(delay, serverUrl, null);
  }

  private void scheduleOne(Duration delay, String serverUrl, AuthData knownAuth) {
    if (serverUrl == null || serverUrl.isBlank())
      return;

    ServerSyncState st = stateFor(serverUrl);
    if (st.running.get()) {
      // déjà en cours: on évite de planifier un 2e job qui ferait du travail inutile
      return;
    }

    final long now = System.currentTimeMillis();

    // Backoff / soft-pause: si un run a récemment échoué, on attend.
    if (now < st.nextAllowedAttemptAtMs) {
      // A skipped attempt is not rescheduled; only a later trigger retries it.
      return;
    }

    // Résoudre un AuthData valide pour ce serveur (évite d'exécuter avec un token faux)
    AuthData auth = knownAuth;
    if (auth == null) {
      AuthDataRepository repo = authRepoProvider.getIfAvailable();
      if (repo == null)
        return;

      try {
        String norm = normalizeServerUrl(serverUrl);
        for (AuthData a : repo.findAll()) {
          if (!isValidAuth(a))
            continue;
          if (normalizeServerUrl(a.getServerUrl()).equals(norm)) {
            auth = a;
            break;
          }
        }
      } catch (Exception e) {
        loggingService.logException(e);
        return;
      }
    }

    if (auth == null)
      return;

    // Trimmed but not slash-stripped. stateFor still maps it to the same state, but the repository
    // lookups use this exact string.
    final String finalServerUrl = auth.getServerUrl().trim();
    final AuthData finalAuth = auth;

    taskScheduler.schedule(
        () -> startPipeline(finalServerUrl, finalAuth),
        Date.from(Instant.now().plus(delay)));
  }

  /**
   * Re-checks everything because backoff, running state or auth may have changed during the
   * scheduling delay.
   */
  private void startPipeline(String serverUrl, AuthData auth) {
    ServerSyncState st = stateFor(serverUrl);
    if (st.running.get())
      return;

    final long now = System.currentTimeMillis();
    if (now < st.nextAllowedAttemptAtMs)
      return;

    if (auth == null || !auth.isAuthenticated())
      return;
    if (auth.getToken() == null || auth.getToken().isBlank())
      return;
    if (auth.getUserId() == null || auth.getUserId().isBlank())
      return;
    if (serverUrl == null || serverUrl.isBlank())
      return;

    // The atomic flag is the real single-run guard per server; the earlier running checks are only
    // cheap pre-filters. The finally block always clears it, on the early return too.
    if (!st.running.compareAndSet(false, true))
      return;

    try {
      // Set on every run, before any remote call for this server.
      externalConfig.setMode("server");
      remoteInstanceConfigService.refreshFor(serverUrl, auth.getToken());

      // 1) priorité UI: lancer le "sync below" en arrière-plan (ne bloque rien)
      DesktopSyncBootstrapService boot = bootstrapProvider.getIfAvailable();
      if (boot != null) {
        loggingService.logInfo("Desktop orchestrator delegates bootstrap to background service for " + serverUrl);
        boot.startAfterLogin(serverUrl);
        // On this path the failure counters are reset and markStateOk is called before returning.
        st.consecutiveFailures = 0;
        st.nextAllowedAttemptAtMs = 0L;
        st.lastFailureKind = FailureKind.NONE;
        markStateOk(auth, serverUrl);
        return;
      }

      // 2) fallback (si background service non chargé)
      // Protégé par un contrôle de phase : si le sync local est déjà en cours ou
      // terminé, on ne relance pas l'init.
      boolean skipInit = false;
      try {
        LocalSyncStateRepository repo = syncStateRepoProvider.getIfAvailable();
        if (repo != null) {
          // A userId that is not a UUID throws here. The catch then leaves skipInit false, so init
          // still runs.
          UUID userId = UUID.fromString(auth.getUserId());
          LocalSyncState state = repo.findByUserIdAndServerUrl(userId, serverUrl).orElse(null);
          String phase = (state != null) ? state.getLastSyncPhase() : null;
          // Any phase not listed here, or no stored state, lets the init run.
          skipInit = "INIT_DONE".equals(phase)
              || "FAST_SYNC_RUNNING".equals(phase)
              || "FAST_SYNC_DONE".equals(phase)
              || "DEEP_SYNC_RUNNING".equals(phase)
              || "DEEP_SYNC_DONE".equals(phase)
              || "BOOTSTRAP_RETRY_PENDING".equals(phase)
              || "BOOTSTRAP_DONE".equals(phase);
        }
      } catch (Exception ignore) {
        // best-effort
      }

      if (!skipInit) {
        DesktopSyncInitService syncInit = syncInitProvider.getIfAvailable();
        if (syncInit != null) {
          syncInit.initFromDesktop(auth, serverUrl, bootstrapDownloadFiles);
        }
      }

      // Réinitialisation des compteurs => système résilient
      st.consecutiveFailures = 0;
      st.nextAllowedAttemptAtMs = 0L;
      st.lastFailureKind = FailureKind.NONE;

      markStateOk(auth, serverUrl);

    } catch (org.springframework.web.client.HttpClientErrorException.Unauthorized e) {
      st.consecutiveFailures++;
      // Counter is incremented before the shift, so the first failure waits 5s*2=10s, then 20s and
      // 40s, capped at 300000 ms. The shift is capped at 10 so the product cannot overflow a long
      // before the min applies.
      long backoff = Math.min(BACKOFF_MAX_MS, BACKOFF_BASE_MS * (1L << Math.min(st.consecutiveFailures, 10)));
      st.nextAllowedAttemptAtMs = System.currentTimeMillis() + backoff;
      st.lastFailureKind = FailureKind.UNAUTHORIZED;

      markStateFail(auth, serverUrl, "SYNC_UNAUTHORIZED", shortMsg(e), backoff, st);

    } catch (org.springframework.web.client.HttpClientErrorException.TooManyRequests e) {
      st.consecutiveFailures++;
      // Default of 60s when Retry-After is absent. Only the seconds form is parsed; any other
      // format fails the parse and keeps 60s. For example, "2" gives 2000 ms, then the floor below
      // raises it to 5000.
      long retryAfterMs = 60_000L;
      try {
        if (e.getResponseHeaders() != null) {
          String raw = e.getResponseHeaders().getFirst("Retry-After");
          if (raw != null && !raw.isBlank()) {
            retryAfterMs = Math.max(1000L, Long.parseLong(raw.trim()) * 1000L);
          }
        }
      } catch (Exception ignore) {
      }

      long backoff = Math.max(retryAfterMs, BACKOFF_BASE_MS);
      st.nextAllowedAttemptAtMs = System.currentTimeMillis() + backoff;
      st.lastFailureKind = FailureKind.OTHER;

      markStateFail(auth, serverUrl, "SYNC_QUARANTINED", shortMsg(e), backoff, st);

    } catch (RetryableSyncException e) {
      st.consecutiveFailures++;
      // The exception's retry hint is in milliseconds. A null or non-positive hint falls back to
      // the 5s base, and the max below never goes under 5s.
      long retryAfterMs = (e.getRetryAfterMs() != null && e.getRetryAfterMs() > 0) ? e.getRetryAfterMs()
          : BACKOFF_BASE_MS;
      long backoff = Math.max(retryAfterMs, BACKOFF_BASE_MS);
      st.nextAllowedAttemptAtMs = System.currentTimeMillis() + backoff;
      st.lastFailureKind = FailureKind.OTHER;

      loggingService.logInfo(
          "[DesktopSyncOrchestrator] sync retryable: code=" + e.getCode()
              + " retryAfterMs=" + retryAfterMs
              + " msg=" + shortMsg(e));

      markStateFail(auth, serverUrl, e.getCode(), shortMsg(e), backoff, st);

    } catch (Exception e) {
      loggingService.logException(e);
      st.consecutiveFailures++;

      boolean networkFailure = isNetworkFailure(e);
      long maxBackoff = networkFailure ? NETWORK_BACKOFF_MAX_MS : BACKOFF_MAX_MS;
      // Same curve as the unauthorized case, but network failures cap at 30s: 10s, 20s, then 30s
      // for every later failure.
      long backoff = Math.min(maxBackoff, BACKOFF_BASE_MS * (1L << Math.min(st.consecutiveFailures, 10)));
      st.nextAllowedAttemptAtMs = System.currentTimeMillis() + backoff;
      st.lastFailureKind = networkFailure ? FailureKind.NETWORK : FailureKind.OTHER;

      markStateFail(auth, serverUrl, networkFailure ? "SYNC_NETWORK_DOWN" : "SYNC_START_FAILED", shortMsg(e), backoff, st);

    } finally {
      st.running.set(false);
    }
  }

  private static boolean isValidAuth(AuthData a) {
    return a != null
        && a.isAuthenticated()
        && a.getToken() != null && !a.getToken().isBlank()
        && a.getUserId() != null && !a.getUserId().isBlank()
        && a.getServerUrl() != null && !a.getServerUrl().isBlank();
  }

  private static String normalizeServerUrl(String url) {
    if (url == null)
      return "";
    String u = url.trim();
    while (u.endsWith("/"))
      u = u.substring(0, u.length() - 1);
    return u;
  }

  private static boolean isNetworkFailure(Throwable t) {
    if (t == null) return false;
    int depth = 0;
    Throwable cur = t;
    // The depth cap of 12 ends the walk even on a cyclic cause chain.
    while (cur != null && depth++ < 12) {
      if (cur instanceof org.springframework.web.client.ResourceAccessException) return true;
      if (cur instanceof java.net.UnknownHostException) return true;
      if (cur instanceof java.net.ConnectException) return true;
      if (cur instanceof java.net.SocketTimeoutException) return true;
      if (cur instanceof java.net.NoRouteToHostException) return true;
      if (cur instanceof java.net.SocketException) return true;
      cur = cur.getCause();
    }
    // Only the outermost message is matched, not the messages of its causes.
    String msg = t.getMessage();
    if (msg == null) return false;
    String m = msg.toLowerCase(java.util.Locale.ROOT);
    return m.contains("i/o error")
        || m.contains("unknown host")
        || m.contains("unknownhost")
        || m.contains("no route")
        || m.contains("connection refused")
        || m.contains("connection reset")
        || m.contains("connect timed out")
        || m.contains("read timed out")
        || m.contains("timeout")
        || m.contains("network is unreachable");
  }

  private void markStateOk(AuthData auth, String serverUrl) {
    LocalSyncStateRepository repo = syncStateRepoProvider.getIfAvailable();
    if (repo == null)
      return;
    try {
      UUID userId = UUID.fromString(auth.getUserId());
      LocalSyncState s = repo.findByUserIdAndServerUrl(userId, serverUrl).orElseGet(LocalSyncState::new);
      s.setUserId(userId);
      s.setServerUrl(serverUrl);
      s.setLastAttemptAt(new Date());

      // On n'efface pas un warning "sticky" juste parce que le run
      // s'est fini correctement.
      String errCode = s.getLastErrorCode();
      // A sticky warning code survives a successful run. Other error codes are cleared.
      if (!LocalSyncService.isStickyWarningCode(errCode)) {
        s.setLastErrorCode(null);
        s.setLastErrorMessage(null);
      }
      // nextRetryAt is left as it was on success; only the failure count is reset.
      s.setConsecutiveFailures(0);
      repo.save(s);
    } catch (Exception ignore) {
    }
  }

  private void markStateFail(AuthData auth, String serverUrl, String code, String msg, long backoffMs,
      ServerSyncState st) {
    LocalSyncStateRepository repo = syncStateRepoProvider.getIfAvailable();
    if (repo == null)
      return;
    try {
      // A non-UUID userId throws here and is swallowed, so no state is written.
      UUID userId = UUID.fromString(auth.getUserId());
      LocalSyncState s = repo.findByUserIdAndServerUrl(userId, serverUrl).orElseGet(LocalSyncState::new);
      s.setUserId(userId);
      s.setServerUrl(serverUrl);
      s.setLastAttemptAt(new Date());
      s.setLastErrorCode(code);
      s.setLastErrorMessage(msg);
      s.setConsecutiveFailures(st.consecutiveFailures);
      // Persists the same retry time as the in-memory backoff.
      s.setNextRetryAt(new Date(System.currentTimeMillis() + backoffMs));
      repo.save(s);
    } catch (Exception ignore) {
    }
  }

  private static String shortMsg(Exception e) {
    String m = e.getMessage();
    if (m == null)
      return e.getClass().getSimpleName();
    // Truncated to 180 characters before it is stored. A null message falls back to the simple
    // class name.
    return (m.length() > 180) ? m.substring(0, 180) : m;
  }

  private enum FailureKind {
    NONE,
    NETWORK,
    UNAUTHORIZED,
    OTHER
  }

  /**
   * Fields are volatile because the scheduler thread and the caller threads both read and write
   * them.
   */
  private static final class ServerSyncState {
    final AtomicBoolean running = new AtomicBoolean(false);
    volatile long nextAllowedAttemptAtMs = 0L;
    volatile int consecutiveFailures = 0;
    volatile FailureKind lastFailureKind = FailureKind.NONE;
    volatile long lastConnectivityKickAtMs = 0L;
  }

}
