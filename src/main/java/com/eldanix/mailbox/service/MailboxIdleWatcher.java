package com.eldanix.mailbox.service;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.connector.ImapMailboxConnector;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import jakarta.annotation.PreDestroy;
import jakarta.mail.Folder;
import jakarta.mail.Store;
import jakarta.mail.event.MessageCountAdapter;
import jakarta.mail.event.MessageCountEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * IMAP IDLE (RFC 2177) — новые письма в INBOX доносятся пушем, без опроса.
 *
 * <p>Подключения держит только узел, который владеет лизом {@value #LEASE};
 * остальные узлы свои подключения закрывают.
 */
@Component
@Profile("server")
public class MailboxIdleWatcher {

    private static final Logger log = LoggerFactory.getLogger(MailboxIdleWatcher.class);

    static final String LEASE = "mailbox-idle";
    private static final Duration LEASE_TTL = Duration.ofSeconds(90);
    /** Окно давности писем для прохода по пушу. */
    private static final Duration FIRST_WINDOW = Duration.ofDays(14);
    private static final int BATCH = 100;

    private final MailboxAccountRepository accounts;
    private final MailboxSyncService sync;
    private final DbLeaseService leases;
    /**
     * Calling the opener opens a connection. The production ImapIdleWatch starts its thread in the
     * constructor.
     */
    private final Function<MailboxAccount, Watch> opener;

    /** Открытые подключения по аккаунтам. */
    private final Map<UUID, Watch> watches = new ConcurrentHashMap<>();
    /** Аккаунты, по которым синхронизация уже запланирована наперёд — без дублей. */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();
    /** Единственный поток проходов по пушам. */
    private final ScheduledExecutorService syncs = Executors.newSingleThreadScheduledExecutor(
            runnable -> Thread.ofPlatform().daemon().name("mailbox-idle-sync").unstarted(runnable));
    private DbLeaseService.Lease lease;
    /** Когда открытые подключения в последний раз проверялись. */
    private Instant lastRefresh = Instant.now();

    @Value("${mailbox.idle.enabled:true}")
    boolean enabled = true;
    @Value("${mailbox.idle.max-connections:100}")
    int maxConnections = 100;
    @Value("${mailbox.idle.refresh-minutes:25}")
    int refreshMinutes = 25;
    /** Сколько ждём тишину до запуска прохода: всплеск писем — один проход, не пачка. */
    @Value("${mailbox.idle.debounce-ms:2000}")
    long debounceMs = 2_000;

    @Autowired
    public MailboxIdleWatcher(MailboxAccountRepository accounts, MailboxSyncService sync,
            DbLeaseService leases, ImapMailboxConnector imap, MailboxCredentialCrypto crypto) {
        this.accounts = accounts;
        this.sync = sync;
        this.leases = leases;
        this.opener = account -> new ImapIdleWatch(account, imap, crypto, accounts, this::newMail);
    }

    /** Тестам открытое подключение подставляется фабрикой; сеть они не трогают. */
    MailboxIdleWatcher(MailboxAccountRepository accounts, MailboxSyncService sync,
            DbLeaseService leases, Function<MailboxAccount, Watch> opener) {
        this.accounts = accounts;
        this.sync = sync;
        this.leases = leases;
        this.opener = opener;
    }

    @Scheduled(initialDelayString = "${mailbox.idle.initial-delay-ms:60000}",
            fixedDelayString = "${mailbox.idle.tick-ms:30000}")
    public void tick() {
        // A zero or negative connection limit is treated the same as disabled.
        if (!enabled || maxConnections <= 0) {
            stopAll(); // отключено — закрываем открытые подключения
            return;
        }
        if (!holdLease()) { // лидера сменили или БД легла — фоновых подключений тут быть не должно
            stopAll();
            return;
        }
        // Only the first page is read, so at most maxConnections candidates.
        reconcile(accounts.findIdleCandidates(PageRequest.of(0, maxConnections)));
        // refreshMinutes below 1 counts as 1. toMinutes truncates, so with 25 and 30 s ticks the
        // check runs on the first tick at or after 25 full minutes.
        if (Duration.between(lastRefresh, Instant.now()).toMinutes() >= Math.max(1, refreshMinutes)) {
            watches.values().forEach(Watch::refresh);
            lastRefresh = Instant.now();
        }
    }

    /** Подгоняет набор открытых подключений под актуальный список ящиков. */
    void reconcile(List<MailboxAccount> wanted) {
        Set<UUID> keep = new HashSet<>();
        for (MailboxAccount account : wanted) {
            // This also caps lists passed in directly, longer than the limit.
            if (keep.size() >= maxConnections) break;
            // Non-ACTIVE accounts are left out of keep, so their open watch is closed below.
            if (account.getStatus() != MailboxAccountStatus.ACTIVE) continue;
            keep.add(account.getId());
            // An existing watch is kept; the opener runs only for new ids.
            watches.computeIfAbsent(account.getId(), id -> opener.apply(account));
        }
        Iterator<Map.Entry<UUID, Watch>> iterator = watches.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Watch> entry = iterator.next();
            if (keep.contains(entry.getKey())) continue;
            // Each close may block for up to CLOSE_WAIT_MS on the scheduler thread.
            entry.getValue().close(); // кандидат выбыл из списка — закрываем
            iterator.remove();
        }
    }

    /** По пушу IDLE: доносим письма INBOX через обычный проход синхронизации. */
    void newMail(MailboxAccount account) {
        // A burst of pushes within the debounce yields one scheduled run. The id is removed when
        // the run starts, so mail arriving during the sync schedules another.
        if (!pending.add(account.getId())) return;
        syncs.schedule(() -> {
            pending.remove(account.getId());
            try {
                Instant now = Instant.now();
                // Only INBOX, messages from the last 14 days, in batches of 100.
                sync.sync(account.getUserId(), account.getId(), new MailboxRequests.Sync(
                        now.minus(FIRST_WINDOW), BATCH, List.of(MailboxFolderRole.INBOX)));
            } catch (Exception ex) {
                // Only the exception class is logged, not its message.
                log.debug("Поход по IDLE не удался. accountId={} причина={}",
                        account.getId(), ex.getClass().getSimpleName());
            }
        }, Math.max(0, debounceMs), TimeUnit.MILLISECONDS);
    }

    /** Сколько подключений сейчас открыто — для тестов и диагностики. */
    int watching() {
        return watches.size();
    }

    private boolean holdLease() {
        try {
            Optional<DbLeaseService.Lease> held = lease == null
                    ? leases.tryAcquire(LEASE, LEASE_TTL)
                    : leases.extend(lease, LEASE_TTL);
            if (held.isEmpty() && lease != null) {
                // держали в прошлом тике, а продлить не вышло — пробуем взять заново
                held = leases.tryAcquire(LEASE, LEASE_TTL);
            }
            lease = held.orElse(null);
            return lease != null;
        } catch (Exception unavailable) {
            lease = null;
            return false;
        }
    }

    private void stopAll() {
        watches.values().forEach(Watch::close);
        watches.clear();
    }

    @PreDestroy
    void shutdown() {
        stopAll();
        // shutdownNow drops syncs still waiting out their debounce.
        syncs.shutdownNow();
        if (lease != null) {
            try {
                leases.release(lease);
            } catch (Exception ignored) {
                // БД может уже не быть — узел всё равно гаснет
            }
        }
    }

    /** Один открытый push-канал к одному ящику. */
    interface Watch {

        /** Проверить живость канала; порванный закрывается. */
        void refresh();

        void close();
    }

    /**
     * Реальное подключение: IMAP IDLE крутится в своём потоке и переоткрывается с
     * нарастающей паузой — обрыв не роняет канал навсегда.
     */
    static final class ImapIdleWatch implements Watch {

        private static final long MIN_BACKOFF_MS = 5_000;
        private static final long MAX_BACKOFF_MS = 600_000;
        /** RFC 2177: сервер вправе рвать IDLE через 30 минут, выходим с запасом сами. */
        private static final long READ_TIMEOUT_MS = 35 * 60_000L;

        private final UUID accountId;
        private final ImapMailboxConnector imap;
        private final MailboxCredentialCrypto crypto;
        private final MailboxAccountRepository accounts;
        private final Consumer<MailboxAccount> onNewMail;
        private final Thread thread;

        private volatile boolean stopped;
        private volatile IMAPFolder folder;
        private volatile Store store;

        ImapIdleWatch(MailboxAccount account, ImapMailboxConnector imap, MailboxCredentialCrypto crypto,
                      MailboxAccountRepository accounts, Consumer<MailboxAccount> onNewMail) {
            this.accountId = account.getId();
            this.imap = imap;
            this.crypto = crypto;
            this.accounts = accounts;
            this.onNewMail = onNewMail;
            // IDLE блокирует поток — поэтому свой демон-поток, а close() закрывает стор снаружи
            this.thread = Thread.ofPlatform().daemon().name("mailbox-idle-" + accountId).start(this::run);
        }

        private void run() {
            // Backoff goes 5, 10, 20, 40, 80, 160, 320 s, then stays at 600 s. It resets to 5 s
            // after each successful open.
            long backoff = MIN_BACKOFF_MS;
            while (!stopped) {
                try {
                    MailboxAccount account = accounts.findById(accountId).orElse(null);
                    // The thread ends quietly here. Its entry stays in watches until reconcile
                    // drops it.
                    if (account == null || account.getStatus() != MailboxAccountStatus.ACTIVE) return;
                    store = imap.openForIdle(account, crypto.decrypt(account), READ_TIMEOUT_MS);
                    IMAPFolder inbox = (IMAPFolder) store.getFolder("INBOX");
                    inbox.open(Folder.READ_ONLY);
                    // The listener captures the account as read at connect time.
                    inbox.addMessageCountListener(new MessageCountAdapter() {
                        @Override
                        public void messagesAdded(MessageCountEvent event) {
                            onNewMail.accept(account);
                        }
                    });
                    // The folder is published only after it is open with its listener, so
                    // refresh() sees null before that.
                    this.folder = inbox;
                    backoff = MIN_BACKOFF_MS;
                    // idle() блокируется до события от сервера; сервер может оборвать сам
                    while (!stopped && inbox.isOpen()) inbox.idle(true);
                } catch (Exception broken) {
                    if (!stopped) {
                        log.debug("IDLE оборвался, переподключение через {} с. accountId={} причина={}",
                                backoff / 1000, accountId, broken.toString());
                    }
                } finally {
                    // This runs on both normal exit and failure. Every attempt opens a fresh
                    // store.
                    closeQuietly();
                }
                if (stopped) return;
                try {
                    // The pause also follows a clean exit, such as the folder being closed by
                    // refresh().
                    Thread.sleep(backoff);
                } catch (InterruptedException interrupted) {
                    return; // гасят — значит стоп
                }
                backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
            }
        }

        @Override
        public void refresh() {
            IMAPFolder current = folder;
            if (current == null) return;
            // запрос к живой папке; не прошёл — закрываем, дальше переподключит собственный цикл с паузой
            try {
                current.getMessageCount();
            } catch (Exception broken) {
                // Closing the store makes idle() in run() fail or return, which starts the
                // reconnect.
                closeQuietly();
            }
        }

        @Override
        public void close() {
            // stopped is set before the interrupt so run() exits instead of reconnecting.
            stopped = true;
            thread.interrupt();
            // close() библиотеки может долго ждать ответа сервера — ждём не дольше CLOSE_WAIT_MS
            MailboxIdleWatcher.closeWithin(this::closeQuietly, CLOSE_WAIT_MS);
        }

        private void closeQuietly() {
            // Fields are cleared before closing, so a second concurrent caller finds nothing left
            // to close.
            IMAPFolder current = folder;
            folder = null;
            Store open = store;
            store = null;
            try {
                if (current != null && current.isOpen()) current.close(false);
            } catch (Exception unimportant) {
                // закрываем папку, которую всё равно бросаем
            }
            try {
                if (open != null) open.close();
            } catch (Exception unimportant) {
                // и стор тоже — ошибка закрытия ничего не меняет
            }
        }
    }

    /** Сколько ждём закрытия одного подключения. */
    static final long CLOSE_WAIT_MS = 2_000;

    /**
     * Закрывает канал в своём демон-потоке, не дожидаясь дольше {@code waitMs}.
     *
     * @return {@code true}, если закрытие завершилось до таймаута
     */
    static boolean closeWithin(Runnable closer, long waitMs) {
        // If close hangs past waitMs, this daemon thread is left running and does not hold up JVM
        // exit.
        Thread closing = Thread.ofPlatform().daemon().name("mailbox-idle-close").start(closer);
        try {
            closing.join(waitMs);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        return !closing.isAlive();
    }
}
