/*
 * Pulls messages from a user's remote mail account into local rows and serves lists, searches,
 * threads and bodies from those rows. sync checks the request window and picks the provider's
 * connector. It fetches headers in one of three ways: from per-folder cursors, as an older
 * backfill, or as a plain header fetch. Server flags and folder cursors are written only after the
 * messages are stored. store() matches each remote message in turn: by remote-id hash in its
 * folder, then by a pre-saved own-sent row, then by a stale row from a renumbered folder. Only
 * then does it copy the remote fields and run side effects for new mail. Every read path ends in
 * headers(), which loads invitations, labels and sender faces in batches for the whole page.
 */
package com.eldanix.mailbox.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxMessageFilter;
import com.eldanix.mailbox.MailboxPassMemo;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.MailboxUnsubscribe;
import com.eldanix.mailbox.connector.MailboxConnector;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.connector.MailboxRemoteAttachment;
import com.eldanix.mailbox.connector.MailboxRemoteIds;
import com.eldanix.mailbox.connector.MailboxRemoteMessage;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.model.MailboxAttachment;
import com.eldanix.mailbox.model.MailboxBodyState;
import com.eldanix.mailbox.model.MailboxCalendarInvitation;
import com.eldanix.mailbox.model.MailboxDeliveryStatus;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxFolderState;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.repository.MailboxAttachmentRepository;
import com.eldanix.mailbox.repository.MailboxCalendarInvitationRepository;
import com.eldanix.mailbox.repository.MailboxFilteredMessages;
import com.eldanix.mailbox.repository.MailboxFolderStateRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;
import com.eldanix.metrics.db.DbRequestSqlBudgetContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean exists only when the Spring "server" profile is active. Every optional collaborator
 * below is field-injected and may stay null, and each place that uses one checks it for null
 * first.
 */
@Slf4j
@Service
@Profile("server")
public class MailboxSyncService {
    /**
     * Upper bound on the limit that sync, searchStored and search accept. sync then lowers the
     * limit to SAFE_BATCH, so a request for 300 passes validation but fetches only 100. search
     * also requires offset + limit to stay within this bound.
     */
    private static final int MAX_BATCH = 500;
    // Потолок пачки за один синк: запрошенный лимит урезается до этого числа.
    static final int SAFE_BATCH = 100;
    // Бюджет SQL-запросов на одно сохраняемое письмо.
    static final int QUERIES_PER_STORED_MESSAGE = 20;
    /**
     * Used when a sync request names no folders. The set is unmodifiable and shared between calls,
     * so callers must not try to add to it.
     */
    private static final Set<MailboxFolderRole> DEFAULT_FOLDERS =
        Collections.unmodifiableSet(EnumSet.of(MailboxFolderRole.INBOX, MailboxFolderRole.SENT));

    /**
     * Read paths call accountService.require only to check ownership and ignore the result. Paths
     * that talk to the server call requireConnected and use the account it returns.
     */
    private final MailboxAccountService accountService;
    private final MailboxAccountRepository accounts;
    private final MailboxMessageRepository messages;
    private final MailboxCalendarInvitationRepository invitations;
    private final MailboxConnectorRegistry connectors;
    /**
     * The result of crypto.decrypt(account) is passed, together with the account, to every
     * connector call in this class.
     */
    private final MailboxCredentialCrypto crypto;
    private final MailboxItipService itip;
    private final MailboxAttachmentRepository attachments;
    private final MailboxAttachmentService attachmentService;
    private final ObjectMapper mapper;
    /**
     * Null when no such bean is registered. Cursor reading, cursor saving and renumbering
     * detection then all turn into no-ops.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MailboxFolderStateRepository folderStates;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MailboxLabelService labelService;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MailboxFaceService faceService;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.mailbox.rules.MailRuleService ruleService;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.mailbox.vacation.MailVacationResponder vacationResponder;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.mailbox.blocked.MailBlockedSenderService blockedSenders;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.mailbox.forwarding.MailForwarder forwarder;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MailboxSnoozeService snoozes;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MailboxMoveService moveService;
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private MailboxFolderService folderNames;
    /**
     * Required collaborator, used whenever a non-empty MailboxMessageFilter has to be applied
     * inside the query itself.
     */
    @Autowired
    private MailboxFilteredMessages filtered;

    // Пуш о новой почте.
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private com.eldanix.mobilepush.MobilePushService mobilePush;

    // Префикс remoteId у своего отправленного письма, сохранённого до синка.
    public static final String OWN_SENT_PREFIX = "sent:";
    // Префикс remoteId у писем из перенумерованной папки.
    static final String STALE_PREFIX = "stale:";
    // Потолок писем в одной переписке.
    private static final int MAX_THREAD = 200;

    /**
     * Collaborators that must exist come in through the constructor. The optional ones are
     * injected into fields after construction.
     */
    public MailboxSyncService(MailboxAccountService accountService, MailboxAccountRepository accounts,
                              MailboxMessageRepository messages, MailboxCalendarInvitationRepository invitations,
                              MailboxConnectorRegistry connectors, MailboxCredentialCrypto crypto,
                              MailboxItipService itip, MailboxAttachmentRepository attachments,
                              MailboxAttachmentService attachmentService, ObjectMapper mapper) {
        this.accountService = accountService;
        this.accounts = accounts;
        this.messages = messages;
        this.invitations = invitations;
        this.connectors = connectors;
        this.crypto = crypto;
        this.itip = itip;
        this.attachments = attachments;
        this.attachmentService = attachmentService;
        this.mapper = mapper;
    }

    /**
     * Both since and limit are required. A limit outside 1..MAX_BATCH is rejected and is then
     * capped at SAFE_BATCH: a limit of 250 is accepted but fetches 100. A MailboxException raised
     * during the remote part marks the account ERROR with the error code, saves the account and
     * rethrows. On success the account is set ACTIVE, its error is cleared and lastSyncAt is
     * stamped.
     */
    public MailboxResponses.SyncResult sync(UUID userId, UUID accountId, MailboxRequests.Sync request) {
        if (request == null || request.since() == null || request.limit() == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_SYNC_WINDOW_REQUIRED);
        }
        if (request.limit() < 1 || request.limit() > MAX_BATCH) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        int limit = Math.min(request.limit(), SAFE_BATCH);
        // Folder roles are checked before the account is touched, so a request naming OTHER fails
        // without changing the account's status.
        Set<MailboxFolderRole> folders = requestedFolders(request.folders());

        // This call sits outside the try, so a failure here leaves the account's status and error
        // code as they were.
        MailboxAccount account = accountService.requireConnected(userId, accountId);
        try {
            // Only MailboxException is caught below. Any other runtime exception propagates
            // without marking the account as failed.
            MailboxConnector connector = connectors.require(account.getProvider());
            // Backfill hands the connector the remote ids already stored per folder so it can skip
            // them. The normal path hands it the saved folder cursors instead. In both cases the
            // connector result is wrapped with an empty list as the second argument.
            boolean backfill = Boolean.TRUE.equals(request.backfill());
            // Время снимаем до обращения к коннектору: флаги с сервера не перетирают локальные
            // изменения, сделанные после этого момента.
            java.util.Date flagsReadFrom = new java.util.Date();
            // catchUp может вернуть null, тогда забираем заголовки обычным путём.
            MailboxConnector.CaughtUp caught = backfill
                    ? new MailboxConnector.CaughtUp(connector.fetchOlder(account, crypto.decrypt(account),
                            request.since(), limit, folders,
                            knownRemoteIds(accountId, folders)), List.of())
                    : connector.catchUp(account, crypto.decrypt(account), request.since(), limit, folders,
                            knownCursors(accountId));
            // The catch-up and backfill calls decrypt the credentials separately from this
            // fallback, so each connector call gets its own decrypted value.
            if (caught == null) {
                caught = new MailboxConnector.CaughtUp(connector.fetchHeaders(account, crypto.decrypt(account),
                        request.since(), limit, folders), List.of());
            }
            // This must run before store(): rows of a renumbered folder are marked stale here, and
            // the same batch can then adopt them again by Message-Id instead of creating
            // duplicates.
            invalidateRenumbered(accountId, caught.cursors());
            List<MailboxRemoteMessage> fetched = caught.messages();
            // Пуш о новой почте только для очередного синка уже синхронизированного ящика: не для
            // догрузки старых писем и не для первого наполнения.
            boolean notifyNewMail = !backfill && account.getLastSyncAt() != null;
            // The first sync of an account (lastSyncAt still null) fills the mailbox silently.
            // Later incremental syncs may push a notification for each new inbox message.
            Stored stored = store(account, accountId, fetched, notifyNewMail);
            // Отметки по папкам ставим только после того, как письма сохранены.
            rememberCursors(accountId, caught.cursors());
            int created = stored.created();
            // Messages re-saved by store() and messages whose flags applyFlags changed are counted
            // together as updated.
            int updated = stored.updated() + applyFlags(accountId, caught.flags(), flagsReadFrom);
            int calendar = stored.calendar();

            account.setStatus(MailboxAccountStatus.ACTIVE);
            account.setLastErrorCode(null);
            account.setLastSyncAt(new Date());
            account.setUpdatedAt(new Date());
            accounts.save(account);
            // The first figure is the number of messages the server returned, whether they were
            // created or updated.
            return new MailboxResponses.SyncResult(fetched.size(), created, updated, calendar);
        } catch (MailboxException exception) {
            account.setStatus(MailboxAccountStatus.ERROR);
            account.setLastErrorCode(exception.code().name());
            account.setUpdatedAt(new Date());
            accounts.save(account);
            throw exception;
        }
    }

    // Что у нас уже лежит в каждой из запрошенных папок, чтобы коннектор не качал это снова. Один
    // запрос на папку.
    private Map<MailboxFolderRole, Set<String>> knownRemoteIds(UUID accountId, Set<MailboxFolderRole> folders) {
        // Runs one repository query per requested role and copies each result into a HashSet,
        // which gives the connector fast membership checks.
        Map<MailboxFolderRole, Set<String>> known = new EnumMap<>(MailboxFolderRole.class);
        for (MailboxFolderRole role : folders) {
            known.put(role, new HashSet<>(messages.findRemoteIdsByAccountIdAndFolderRole(accountId, role)));
        }
        return known;
    }

    // Адреса получателей одной строкой для правил, которые смотрят не только на отправителя.
    private String recipientsLine(MailboxMessage message) {
        // Joins the stored recipient emails (To and Cc merged) with single spaces and skips null
        // entries and entries without an email. For example, [a@x, null, b@y] gives "a@x b@y".
        // With no recipients the result is an empty string.
        StringBuilder line = new StringBuilder();
        for (MailboxResponses.Address address : readAddresses(message.getRecipientsJson())) {
            if (address == null || address.email() == null) {
                continue;
            }
            if (line.length() > 0) line.append(' ');
            line.append(address.email());
        }
        return line.toString();
    }

    // Что мы уже видели по каждой папке, чтобы отдать коннектору. Одна выборка на ящик.
    private Map<String, MailboxConnector.FolderCursor> knownCursors(UUID accountId) {
        // The map is keyed by folder name. If two saved states shared a folder name, the later one
        // returned would replace the earlier. A missing repository gives an empty map, exactly as
        // a read failure does.
        if (folderStates == null) {
            return Map.of();
        }
        try {
            Map<String, MailboxConnector.FolderCursor> known = new LinkedHashMap<>();
            for (MailboxFolderState state : folderStates.findByAccountId(accountId)) {
                known.put(state.getFolderName(), new MailboxConnector.FolderCursor(
                        state.getFolderName(), state.getUidValidity(), state.getLastUid()));
            }
            return known;
        } catch (Exception unreadable) {
            // Отметки не прочитались: синк идёт без них.
            return Map.of();
        }
    }

    /**
     * Each cursor is saved in its own try, so a clash on one folder does not stop the others. A
     * null or empty list leaves every saved state as it was.
     */
    private void rememberCursors(UUID accountId, List<MailboxConnector.FolderCursor> cursors) {
        if (folderStates == null || cursors == null || cursors.isEmpty()) {
            return;
        }
        Date now = new Date();
        for (MailboxConnector.FolderCursor cursor : cursors) {
            try {
                MailboxFolderState state = folderStates.findByAccountIdAndFolderName(accountId, cursor.folderName())
                        .orElseGet(() -> {
                            MailboxFolderState fresh = new MailboxFolderState();
                            fresh.setAccountId(accountId);
                            fresh.setFolderName(cursor.folderName());
                            return fresh;
                        });
                // Сменился uidValidity: сервер перенумеровал папку, и прежний lastUid относится к другой
                // нумерации, поэтому берём новый как есть, а не максимум из двух.
                boolean validityChanged = state.getUidValidity() != cursor.uidValidity();
                state.setUidValidity(cursor.uidValidity());
                state.setLastUid(validityChanged ? cursor.lastUid() : Math.max(state.getLastUid(), cursor.lastUid()));
                state.setLastSyncAt(now);
                state.setUpdatedAt(now);
                folderStates.save(state);
            } catch (Exception clash) {
                // Отметку мог записать параллельный проход. Письма уже сохранены, а отметку обновит
                // следующий синк.
                log.debug("Отметку по папке {} записать не удалось", cursor.folderName());
            }
        }
    }

    // Переносит флаги с сервера на письма, которые мы уже храним.
    private int applyFlags(UUID accountId, List<MailboxConnector.FlagState> flags, java.util.Date readFrom) {
        // Flags are grouped by folder and then by remote-id hash, so there is one repository
        // lookup per folder. If the same remote id appears twice in one folder, the later flag
        // state wins.
        if (flags == null || flags.isEmpty()) {
            return 0;
        }
        Map<String, Map<String, MailboxConnector.FlagState>> byFolder = new LinkedHashMap<>();
        for (MailboxConnector.FlagState state : flags) {
            byFolder.computeIfAbsent(state.folder(), folder -> new HashMap<>())
                    .put(remoteIdHash(state.remoteId()), state);
        }
        int changed = 0;
        for (Map.Entry<String, Map<String, MailboxConnector.FlagState>> folder : byFolder.entrySet()) {
            for (MailboxMessage local : messages.findByAccountIdAndFolderNameAndRemoteIdHashIn(
                    accountId, folder.getKey(), folder.getValue().keySet())) {
                MailboxConnector.FlagState remote = folder.getValue().get(local.getRemoteIdHash());
                // Письма, изменённые у нас после начала синка, не трогаем: их флаги новее серверных.
                if (remote == null || (local.getUpdatedAt() != null && !local.getUpdatedAt().before(readFrom))) {
                    continue;
                }
                boolean seen = Boolean.TRUE.equals(local.getSeen());
                boolean flagged = Boolean.TRUE.equals(local.getFlagged());
                boolean answered = Boolean.TRUE.equals(local.getAnswered());
                // Rows whose three flags already match are neither saved nor counted, so the
                // returned number counts only rows that actually changed.
                if (seen == remote.seen() && flagged == remote.flagged() && answered == remote.answered()) {
                    continue;
                }
                local.setSeen(remote.seen());
                local.setFlagged(remote.flagged());
                local.setAnswered(remote.answered());
                local.setUpdatedAt(new java.util.Date());
                messages.save(local);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Holds the counts from one store pass plus the saved entities. There is one entry per fetched
     * message, in the order they were fetched.
     */
    private record Stored(int created, int updated, int calendar, List<MailboxMessage> messages) {
    }

    // Сохраняет только что отправленное своё письмо сразу, не дожидаясь синка, и записывает состояние
    // доставки.
    @org.springframework.transaction.annotation.Transactional
    public MailboxMessage recordOwnSent(MailboxAccount account, MailboxRemoteMessage remote,
                                        MailboxDeliveryStatus status, String host, String detail) {
        // The message is stored with notifications off. Rules, blocked-sender handling and the
        // other new-mail hooks still apply if the row is new. Host and detail are cut to 255 and
        // 1000 characters. The row is marked seen because the user sent it.
        Stored stored = store(account, account.getId(), List.of(remote), false);
        if (stored.messages().isEmpty()) {
            return null;
        }
        MailboxMessage local = stored.messages().get(0);
        local.setSeen(true);
        local.setDeliveryStatus(status);
        local.setDeliveryHost(trim(host, 255));
        local.setDeliveryAt(new java.util.Date());
        local.setDeliveryDetail(trim(detail, 1000));
        return messages.save(local);
    }

    // uidValidity сменился: сервер пронумеровал папку заново, и прежние номера писем в ней
    // недействительны. Помечаем их stale, чтобы письма потом опознать по Message-Id.
    private void invalidateRenumbered(UUID accountId, List<MailboxConnector.FolderCursor> cursors) {
        // Only folders that already have a saved state with a non-zero validity are compared. A
        // new folder or a null cursor list marks nothing. markStale takes the account id as a
        // string.
        if (folderStates == null || cursors == null) {
            return;
        }
        for (MailboxConnector.FolderCursor cursor : cursors) {
            Optional<MailboxFolderState> state = folderStates.findByAccountIdAndFolderName(accountId, cursor.folderName());
            if (state.isEmpty()) {
                continue;
            }
            long previous = state.get().getUidValidity();
            if (previous == 0) {
                // Прежней нумерации не записано, сравнивать не с чем.
                continue;
            }
            if (previous != cursor.uidValidity()) {
                int marked = messages.markStale(accountId.toString(), cursor.folderName());
                log.info("Папка перенумерована, прежние номера сняты. папка={} было={} стало={} писем={}",
                        cursor.folderName(), previous, cursor.uidValidity(), marked);
            }
        }
    }

    // Письмо из перенумерованной папки находим по Message-Id среди stale-строк той же папки и даём ему
    // новый номер.
    private Optional<MailboxMessage> adoptStale(UUID accountId, MailboxRemoteMessage remote, String hash) {
        // A message with no usable Message-Id or remote id cannot be matched and is treated as new
        // by the caller. The first stale candidate in the same folder is taken over and gets the
        // server's new remote id and hash.
        String messageId = trim(remote.internetMessageId(), 1000);
        if (messageId == null || messageId.isBlank() || remote.remoteId() == null) {
            return Optional.empty();
        }
        for (MailboxMessage candidate : messages.findByAccountIdAndInternetMessageId(accountId, messageId)) {
            if (candidate.getRemoteId() != null && candidate.getRemoteId().startsWith(STALE_PREFIX)
                    && Objects.equals(candidate.getFolderName(), remote.folder())) {
                candidate.setRemoteId(requiredRemoteValue(remote.remoteId(), 1000));
                candidate.setRemoteIdHash(hash);
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    // Своё отправленное письмо, сохранённое заранее с заглушкой sent:, находим по Message-Id, когда оно
    // приходит из Отправленных, и переносим на настоящий номер.
    private Optional<MailboxMessage> adoptOwnSent(UUID accountId, MailboxRemoteMessage remote, String hash) {
        // Applies only to a message in SENT whose remote id is a real server id. A remote id that
        // still carries the placeholder prefix is skipped, so a placeholder never adopts itself.
        // The adopted row also takes the server's folder name.
        if (remote.folderRole() != MailboxFolderRole.SENT
                || remote.remoteId() == null || remote.remoteId().startsWith(OWN_SENT_PREFIX)) {
            return Optional.empty();
        }
        String messageId = trim(remote.internetMessageId(), 1000);
        if (messageId == null || messageId.isBlank()) {
            return Optional.empty();
        }
        for (MailboxMessage candidate : messages.findByAccountIdAndInternetMessageId(accountId, messageId)) {
            if (candidate.getRemoteId() != null && candidate.getRemoteId().startsWith(OWN_SENT_PREFIX)) {
                candidate.setFolderName(requiredRemoteValue(remote.folder(), 255));
                candidate.setRemoteId(requiredRemoteValue(remote.remoteId(), 1000));
                candidate.setRemoteIdHash(hash);
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    // Возврат несёт в служебном заголовке Message-Id исходного письма: помечаем исходное как BOUNCED.
    private void linkBounce(UUID accountId, MailboxMessage local, MailboxRemoteMessage remote) {
        // Every SENT copy with the original Message-Id is marked BOUNCED, except the bounce row
        // itself. The delivery time is the bounce's received time, or the current time if that is
        // missing. The detail header is cut to 1000 characters.
        Map<String, String> service = remote.serviceHeaders();
        String original = service == null ? null : service.get("layers-bounce-of");
        if (original == null) {
            return;
        }
        String messageId = trim(original, 1000);
        boolean linked = false;
        for (MailboxMessage sent : messages.findByAccountIdAndInternetMessageId(accountId, messageId)) {
            if (sent.getFolderRole() != MailboxFolderRole.SENT || sent.getId().equals(local.getId())) {
                continue;
            }
            sent.setDeliveryStatus(MailboxDeliveryStatus.BOUNCED);
            sent.setDeliveryAt(local.getReceivedAt() == null ? new Date() : local.getReceivedAt());
            sent.setDeliveryDetail(trim(service.get("layers-bounce-detail"), 1000));
            messages.save(sent);
            linked = true;
        }
        // In-Reply-To is filled in only if at least one sent message was found and the bounce has
        // no In-Reply-To of its own, so a real reply reference is never overwritten.
        if (linked && (local.getInReplyTo() == null || local.getInReplyTo().isBlank())) {
            // Пишем Message-ID оригинала в In-Reply-To, тогда тред свяжет письмо-возврат с исходным.
            local.setInReplyTo(messageId);
            messages.save(local);
        }
    }

    /**
     * The whole batch runs inside the MailboxPassMemo scope that try-with-resources opens and
     * closes. Runtime exceptions from the pass are rethrown unchanged. Only a checked exception
     * thrown by close() is wrapped in IllegalStateException.
     */
    private Stored store(MailboxAccount account, UUID accountId, List<MailboxRemoteMessage> fetched,
                         boolean notifyNewMail) {
        // Вся пачка разбирается в одном проходе MailboxPassMemo.
        try (AutoCloseable pass = MailboxPassMemo.open()) {
            return storeInPass(account, accountId, fetched, notifyNewMail);
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception closeNeverThrows) {
            throw new IllegalStateException(closeNeverThrows);
        }
    }

    private Stored storeInPass(MailboxAccount account, UUID accountId, List<MailboxRemoteMessage> fetched,
                               boolean notifyNewMail) {
        int created = 0;
        int updated = 0;
        int calendar = 0;
        // The SQL budget grows with the batch size. With 100 fetched messages the request may
        // issue up to 20 × 100 = 2000 queries before the budget check applies.
        DbRequestSqlBudgetContext.raiseLimitForExpensiveOperation(QUERIES_PER_STORED_MESSAGE * fetched.size());
        List<MailboxMessage> saved = new ArrayList<>(fetched.size());
        for (MailboxRemoteMessage remote : fetched) {
            // The same hash is used for this lookup, for adoption and for the stored remoteIdHash
            // column. Matching therefore depends on MailboxRemoteIds.hash giving the same output
            // for the same remote id.
            String hash = remoteIdHash(remote.remoteId());
            Optional<MailboxMessage> existing = messages.findByAccountIdAndFolderNameAndRemoteIdHash(
                    accountId, remote.folder(), hash);
            boolean fresh = false;
            if (existing.isEmpty()) {
                existing = adoptOwnSent(accountId, remote, hash);
            }
            if (existing.isEmpty()) {
                existing = adoptStale(accountId, remote, hash);
            }
            if (existing.isEmpty()) {
                fresh = true;
            }
            // copy() fills in identity fields (user, account, folder, remote id, hash, created
            // time) only for a new row. Adopted rows keep their own identity apart from what
            // adoption already changed.
            MailboxMessage local = existing.orElseGet(MailboxMessage::new);
            copy(account, local, remote, fresh);
            try {
                // If the row is still missing after the integrity error, the original exception is
                // rethrown, because the clash came from something else. If the row is found, it is
                // updated and counted as updated, not created.
                local = messages.save(local);
            } catch (DataIntegrityViolationException raced) {
                // Параллельный проход создал ту же строку между поиском и сохранением: берём её и
                // обновляем, письмо новым не считаем.
                Optional<MailboxMessage> settled = messages.findByAccountIdAndFolderNameAndRemoteIdHash(
                        accountId, remote.folder(), hash);
                if (settled.isEmpty()) {
                    throw raced;
                }
                fresh = false;
                local = settled.get();
                copy(account, local, remote, false);
                local = messages.save(local);
            }
            if (fresh) {
                created++;
            } else {
                updated++;
            }
            // The calendar count goes up only when itip.process returns true. A duplicate-key
            // clash during processing is logged and the message still counts as stored.
            boolean hasCalendarPayload = local.getCalendarPayload() != null;
            if (hasCalendarPayload) {
                try {
                    if (itip.process(account, local, remote.from())) {
                        calendar++;
                    }
                } catch (DataIntegrityViolationException raced) {
                    // Приглашение уже обработал параллельный проход.
                    log.warn("Приглашение на встречу уже обработано параллельным походом, пропущено. messageId={}",
                            local.getId());
                }
            }
            // The row is saved again after calendar processing, which receives the same entity, so
            // whatever state the entity holds at that point is written.
            local = messages.save(local);
            // Runs for every stored message, new or updated. It rewrites the attachment rows only
            // when the server sent an attachment list.
            storeAttachments(local, remote);
            // Новый возврат связываем с исходным отправленным письмом.
            if (fresh) {
                linkBounce(accountId, local, remote);
            }
            // Правила применяем только к новым письмам. Письмо уже сохранено, так что сбой правил его
            // не теряет.
            if (fresh && ruleService != null) {
                try {
                    ruleService.applyToNew(account.getUserId(), accountId, local,
                            remote.from() == null || remote.from().isEmpty() || remote.from().get(0) == null
                                    ? null : remote.from().get(0).email(),
                            recipientsLine(local), remote.serviceHeaders(), account.getEmail());
                } catch (Exception failure) {
                    log.warn("Правила не отработали на письме. errorType={}", failure.getClass().getSimpleName());
                }
            }
            // Письмо от заблокированного отправителя сразу переносим в корзину, и дальше по нему
            // ничего не делаем.
            boolean blockedSender = false;
            // Checked only for new inbox messages. blockedSender is set before the move, so a
            // blocked message skips snooze, push, auto-reply and forwarding even when no move
            // service or trash folder is available, or when the move throws. If isBlocked itself
            // throws, the flag stays false.
            if (fresh && blockedSenders != null && local.getFolderRole() == MailboxFolderRole.INBOX) {
                try {
                    String senderEmail = remote.from() == null || remote.from().isEmpty() || remote.from().get(0) == null
                            ? null : remote.from().get(0).email();
                    blockedSender = blockedSenders.isBlocked(accountId, senderEmail);
                    if (blockedSender && moveService != null) {
                        String trash = folderNames == null ? null
                                : folderNames.nameForRole(account.getUserId(), accountId, MailboxFolderRole.TRASH);
                        if (trash != null) {
                            moveService.move(account.getUserId(), local.getId(), trash, MailboxFolderRole.TRASH);
                        }
                    }
                } catch (Exception failure) {
                    log.warn("Блокировка отправителя не отработала. errorType={}",
                            failure.getClass().getSimpleName());
                }
            }
            // Новое письмо во входящих досрочно возвращает отложенную переписку.
            if (fresh && !blockedSender && snoozes != null
                    && local.getFolderRole() == com.eldanix.mailbox.model.MailboxFolderRole.INBOX) {
                try {
                    snoozes.resurfaceThread(local);
                } catch (Exception failure) {
                    log.warn("Досрочный возврат переписки не прошёл. messageId={} errorType={}",
                            local.getId(), failure.getClass().getSimpleName());
                }
            }
            // Пуш о новом письме во входящих.
            if (notifyNewMail && fresh && !blockedSender && mobilePush != null
                    && local.getFolderRole() == com.eldanix.mailbox.model.MailboxFolderRole.INBOX) {
                try {
                    MailboxResponses.Address from = remote.from() == null || remote.from().isEmpty()
                            ? null : remote.from().get(0);
                    mobilePush.pushMailboxReceived(account.getUserId(), accountId, local.getId(),
                            from == null ? null : from.name(), from == null ? null : from.email(),
                            local.getSubject(), local.getBodyPreview());
                } catch (Exception failure) {
                    log.warn("Push о новом письме не ушёл. messageId={} errorType={}",
                            local.getId(), failure.getClass().getSimpleName());
                }
            }

            // Автоответ отправителю нового письма во входящих.
            if (fresh && !blockedSender && vacationResponder != null
                    && local.getFolderRole() == MailboxFolderRole.INBOX) {
                // The sender is the first From address's email. Whether we have written to that
                // sender before is worked out here and passed to the responder.
                try {
                    String senderEmail = remote.from() == null || remote.from().isEmpty()
                            || remote.from().get(0) == null ? null : remote.from().get(0).email();
                    vacationResponder.answer(account.getUserId(), accountId, account.getEmail(), senderEmail,
                            local.getSubject(), remote.serviceHeaders(),
                            knownCorrespondent(accountId, senderEmail));
                } catch (Exception failure) {
                    log.warn("Автоответ не отработал на письме. errorType={}", failure.getClass().getSimpleName());
                }
            }

            // Пересылка нового письма из входящих.
            if (fresh && !blockedSender && forwarder != null
                    && local.getFolderRole() == MailboxFolderRole.INBOX) {
                try {
                    String senderEmail = remote.from() == null || remote.from().isEmpty()
                            || remote.from().get(0) == null ? null : remote.from().get(0).email();
                    forwarder.forward(account.getUserId(), accountId, account.getEmail(),
                            local.getId(), local.getSubject(), senderEmail, remote.serviceHeaders(),
                            this::body);
                } catch (Exception failure) {
                    log.warn("Пересылка не отработала на письме. errorType={}",
                            failure.getClass().getSimpleName());
                }
            }

            // Every fetched message ends up in the list exactly once, whatever happened in the
            // side-effect steps.
            saved.add(local);
        }
        return new Stored(created, updated, calendar, saved);
    }

    // Писали ли мы сами этому адресу: ищем его среди получателей своих писем.
    private boolean knownCorrespondent(UUID accountId, String senderEmail) {
        // The sender address is trimmed and turned into a contains-style LIKE pattern, then
        // checked against the recipients of our own messages. A blank address or any lookup
        // failure gives false.
        if (senderEmail == null || senderEmail.isBlank()) {
            return false;
        }
        try {
            return messages.hasWrittenTo(accountId,
                    MailboxMessageFilter.likeContains(senderEmail.trim()));
        } catch (Exception failure) {
            return false;
        }
    }

    /**
     * A null or empty attachment list leaves both the existing attachment rows and hasAttachments
     * untouched. Otherwise the old rows are deleted and the new set is inserted. An integrity
     * clash on insert is logged and the flag update still runs.
     */
    private void storeAttachments(MailboxMessage message, MailboxRemoteMessage remote) {
        if (remote.attachments() == null || remote.attachments().isEmpty()) {
            return;
        }
        // Пересобираем набор вложений целиком.
        attachments.deleteByMessageId(message.getId());
        List<MailboxAttachment> rows = new ArrayList<>(remote.attachments().size());
        for (MailboxRemoteAttachment part : remote.attachments()) {
            rows.add(MailboxAttachment.builder()
                .userId(message.getUserId())
                .messageId(message.getId())
                .partPath(part.partPath())
                .fileName(part.fileName())
                .contentType(part.contentType() == null ? "application/octet-stream" : part.contentType())
                .sizeBytes(part.sizeBytes())
                .contentId(part.contentId())
                .inline(part.inline())
                .build());
        }
        try {
            attachments.saveAll(rows);
        } catch (DataIntegrityViolationException raced) {
            // Вложения уже переписал параллельный проход.
            log.warn("Вложения письма уже переписаны параллельным походом, пропущено. messageId={}", message.getId());
        }
        // Only non-inline parts count as visible attachments. A message whose only parts are two
        // inline images gets hasAttachments false.
        boolean visible = rows.stream().anyMatch(row -> !row.isInline());
        // A null stored flag never equals the computed value, so it is always replaced with true
        // or false here.
        if (!Boolean.valueOf(visible).equals(message.getHasAttachments())) {
            message.setHasAttachments(visible);
            messages.save(message);
        }
    }

    /**
     * Convenience overload that searches with no filter. An empty query is then rejected.
     */
    @Transactional(readOnly = true)
    public List<MailboxResponses.MessageHeader> searchStored(UUID userId, UUID accountId, String query,
                                                            int limit, int offset) {
        return searchStored(userId, accountId, query, limit, offset, MailboxMessageFilter.NONE);
    }

    // Поиск по уже сохранённым письмам, без обращения к серверу.
    @Transactional(readOnly = true)
    public List<MailboxResponses.MessageHeader> searchStored(UUID userId, UUID accountId, String query,
                                                             int limit, int offset, MailboxMessageFilter filter) {
        // An empty query is allowed only together with a non-empty filter. Both empty, a limit
        // outside 1..MAX_BATCH or a negative offset all raise FIELD_INVALID before the account is
        // checked.
        MailboxMessageFilter applied = filter == null ? MailboxMessageFilter.NONE : filter;
        String needle = query == null ? "" : query.trim();
        if (needle.isEmpty() && applied.isEmpty()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        if (limit < 1 || limit > MAX_BATCH || offset < 0) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        accountService.require(userId, accountId);
        // On the filtered path an empty query becomes a null search term, so the filter alone
        // selects the rows.
        if (!applied.isEmpty()) {
            MailboxFilteredMessages.Where where = MailboxFilteredMessages.Where
                .search(needle.isEmpty() ? null : needle);
            List<MailboxMessage> found = filtered.page(userId, accountId, where, applied, offset, limit);
            // The count query is skipped when the first page is not full. With offset 0 and limit
            // 50, 12 hits give a total of 12 directly.
            long total = offset == 0 && found.size() < limit
                ? found.size()
                : filtered.count(userId, accountId, where, applied);
            return headers(userId, accountId, found, total);
        }
        // The same contains pattern feeds both the page query and the count, so the total matches
        // the rows being paged.
        String pattern = MailboxMessageFilter.likeContains(needle);
        List<MailboxMessage> found = messages.searchStored(userId, accountId, pattern,
            OffsetPage.at(offset, limit));
        long total = offset == 0 && found.size() < limit
            ? found.size()
            : messages.countSearchStored(userId, accountId, pattern);
        return headers(userId, accountId, found, total);
    }

    @Transactional
    public List<MailboxResponses.MessageHeader> search(UUID userId, UUID accountId, String query, String folderName,
                                                       int limit, int offset) {
        // Convenience overload for a remote search with no filter.
        return search(userId, accountId, query, folderName, limit, offset, MailboxMessageFilter.NONE);
    }

    // Поиск на сервере: найденные заголовки сохраняем, фильтр применяем к сохранённому.
    @Transactional
    public List<MailboxResponses.MessageHeader> search(UUID userId, UUID accountId, String query, String folderName,
                                                       int limit, int offset, MailboxMessageFilter filter) {
        // A remote search always needs a query, even when a filter is given. The window is capped
        // so that offset + limit ≤ MAX_BATCH: limit 100 with offset 400 passes, offset 401 is
        // rejected.
        MailboxMessageFilter applied = filter == null ? MailboxMessageFilter.NONE : filter;
        String needle = query == null ? "" : query.trim();
        if (needle.isEmpty()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        if (limit < 1 || limit > MAX_BATCH || offset < 0 || offset > MAX_BATCH - limit) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        MailboxAccount account = accountService.requireConnected(userId, accountId);
        try {
            // Берём всё от нуля до конца страницы, а не одну страницу: фильтр режет уже найденное,
            // поэтому смещение применяем сами.
            List<MailboxRemoteMessage> found = connectors.require(account.getProvider()).searchHeaders(
                account, crypto.decrypt(account), needle, folderName, offset + limit);
            // Every header the server returns is stored as a new or updated local row before
            // filtering and paging. Notifications stay off.
            Stored stored = store(account, accountId, found, false);
            List<MailboxMessage> all = applied.isEmpty()
                ? stored.messages() : stored.messages().stream().filter(applied::test).toList();
            // Если сервер упёрся в лимит, общего числа мы не знаем и не отдаём его.
            Long total = stored.messages().size() < offset + limit ? (long) all.size() : null;
            // The page is cut from the filtered list. With 25 filtered messages, offset 20 and
            // limit 20 give items 20..24, and offset 30 gives an empty page.
            List<MailboxMessage> page = all.size() <= offset
                ? List.of() : all.subList(offset, Math.min(all.size(), offset + limit));
            return headers(userId, accountId, page, total);
        } catch (MailboxException failure) {
            throw failure;
        }
    }

    /**
     * With no folders requested, INBOX and SENT are used. A null entry or OTHER is rejected, and
     * duplicate roles collapse into one set entry.
     */
    private static Set<MailboxFolderRole> requestedFolders(List<MailboxFolderRole> requested) {
        if (requested == null || requested.isEmpty()) {
            return DEFAULT_FOLDERS;
        }
        EnumSet<MailboxFolderRole> folders = EnumSet.noneOf(MailboxFolderRole.class);
        for (MailboxFolderRole role : requested) {
            if (role == null || role == MailboxFolderRole.OTHER) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
            }
            folders.add(role);
        }
        return folders;
    }

    /**
     * Shortcut for the first page of a folder or role, with no label, flag, snooze or filter
     * selection.
     */
    @Transactional(readOnly = true)
    public List<MailboxResponses.MessageHeader> list(UUID userId, UUID accountId, int limit, String folderName, String role) {
        return list(userId, accountId, limit, 0, folderName, role, null, false);
    }

    // offset нужен, чтобы список отдавался страницами.
    public List<MailboxResponses.MessageHeader> list(UUID userId, UUID accountId, int limit, int offset,
                                                    String folderName, String role, String label, boolean flaggedOnly) {
        return list(userId, accountId, limit, offset, folderName, role, label, flaggedOnly, MailboxMessageFilter.NONE);
    }

    // Фильтр применяется в самом запросе, а не к готовой странице.
    public List<MailboxResponses.MessageHeader> list(UUID userId, UUID accountId, int limit, int offset,
                                                    String folderName, String role, String label, boolean flaggedOnly,
                                                    MailboxMessageFilter filter) {
        return list(userId, accountId, limit, offset, folderName, role, label, flaggedOnly, false, filter);
    }

    /**
     * Lists are capped at 200 per page, lower than MAX_BATCH. The account check runs before
     * validation. The selection order is: filter, then snoozed, then flagged, then label, then
     * folder name, then role.
     */
    public List<MailboxResponses.MessageHeader> list(UUID userId, UUID accountId, int limit, int offset,
                                                    String folderName, String role, String label, boolean flaggedOnly,
                                                    boolean snoozedOnly, MailboxMessageFilter filter) {
        accountService.require(userId, accountId);
        if (limit < 1 || limit > 200 || offset < 0) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        if (filter != null && !filter.isEmpty()) {
            return filteredList(userId, accountId, limit, offset, folderName, role, label,
                flaggedOnly, snoozedOnly, filter);
        }
        if (snoozedOnly) {
            // Snoozed messages get their own page query and count and ignore folder, label and
            // flagged.
            List<MailboxMessage> found = messages.findSnoozed(userId, accountId, OffsetPage.at(offset, limit));
            long total = offset == 0 && found.size() < limit
                ? found.size()
                : messages.countSnoozed(userId, accountId);
            return headers(userId, accountId, found, total);
        }
        Pageable page = OffsetPage.at(offset, limit);
        java.util.function.LongSupplier count;
        java.util.List<MailboxMessage> found;
        if (flaggedOnly) {
            found = messages.findFlagged(userId, accountId, page);
            count = () -> messages.countFlagged(userId, accountId);
        } else if (label != null && !label.isBlank() && labelService != null) {
            java.util.Set<UUID> withLabel = labelService.messagesWith(accountId, label);
            java.util.List<UUID> ids = new java.util.ArrayList<>(withLabel);
            // An empty label set returns an empty page without querying, and the count supplier
            // then yields 0.
            found = ids.isEmpty() ? List.of() : messages.findByIdInAndUserId(ids, userId, page);
            count = () -> ids.isEmpty() ? 0L : messages.countByIdInAndUserId(ids, userId);
        } else if (folderName != null && !folderName.isBlank()) {
            // Имя папки важнее роли.
            found = messages.findByFolderName(userId, accountId, folderName, page);
            count = () -> messages.countByUserIdAndAccountIdAndFolderName(userId, accountId, folderName);
        } else {
            // A blank role means INBOX. INBOX has its own queries, and every other role uses the
            // generic role queries.
            MailboxFolderRole requested = folderRole(role);
            if (requested == MailboxFolderRole.INBOX) {
                found = messages.findInbox(userId, accountId, page);
                count = () -> messages.countInbox(userId, accountId);
            } else {
                found = messages.findByFolderRole(userId, accountId, requested, page);
                count = () -> messages.countByUserIdAndAccountIdAndFolderRole(userId, accountId, requested);
            }
        }
        // Первая страница неполная, значит это всё, и отдельно считать незачем.
        long total = offset == 0 && found.size() < limit ? found.size() : count.getAsLong();
        return headers(userId, accountId, found, total);
    }

    /**
     * Uses the same selection order as list, but runs the query through the filtered repository. A
     * label with no messages returns an empty list right away.
     */
    private List<MailboxResponses.MessageHeader> filteredList(UUID userId, UUID accountId, int limit,
                                                             int offset, String folderName, String role,
                                                             String label, boolean flaggedOnly,
                                                             boolean snoozedOnly, MailboxMessageFilter filter) {
        MailboxFilteredMessages.Where where;
        if (snoozedOnly) {
            where = MailboxFilteredMessages.Where.snoozed();
        } else if (flaggedOnly) {
            where = MailboxFilteredMessages.Where.flagged();
        } else if (label != null && !label.isBlank() && labelService != null) {
            java.util.Set<UUID> labelled = labelService.messagesWith(accountId, label);
            if (labelled.isEmpty()) {
                return List.of();
            }
            where = MailboxFilteredMessages.Where.ids(new java.util.ArrayList<>(labelled));
        } else if (folderName != null && !folderName.isBlank()) {
            where = MailboxFilteredMessages.Where.folder(folderName);
        } else {
            MailboxFolderRole requested = folderRole(role);
            where = requested == MailboxFolderRole.INBOX
                ? MailboxFilteredMessages.Where.inbox() : MailboxFilteredMessages.Where.role(requested);
        }
        // The page query and the count both get the same where clause and filter, so the total
        // describes the filtered set.
        List<MailboxMessage> found = filtered.page(userId, accountId, where, filter, offset, limit);
        long total = offset == 0 && found.size() < limit
            ? found.size() : filtered.count(userId, accountId, where, filter);
        return headers(userId, accountId, found, total);
    }

    /**
     * Blank means INBOX. Matching ignores case and surrounding spaces, so " sent " becomes SENT.
     * An unknown name raises FIELD_INVALID with the parse error as its cause.
     */
    private static MailboxFolderRole folderRole(String value) {
        if (value == null || value.isBlank()) {
            return MailboxFolderRole.INBOX;
        }
        try {
            return MailboxFolderRole.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID, unknown);
        }
    }

    /**
     * Builds a single header using the message's own account, with no total count.
     */
    public MailboxResponses.MessageHeader headerOf(UUID userId, MailboxMessage message) {
        return headers(userId, message.getAccountId(), List.of(message)).get(0);
    }

    private List<MailboxResponses.MessageHeader> headers(UUID userId, UUID accountId, List<MailboxMessage> page) {
        return headers(userId, accountId, page, null);
    }

    // Приглашения, метки и лица отправителей вычитываем пачкой на всю страницу, а не по запросу на
    // письмо.
    private List<MailboxResponses.MessageHeader> headers(UUID userId, UUID accountId,
                                                         List<MailboxMessage> page, Long totalCount) {
        // Invitation lookups need at most two queries per page, whatever the page size.
        InvitationIndex index = invitationIndex(userId, accountId, page);
        java.util.Map<java.util.UUID, java.util.List<String>> labels = labelService == null
            ? java.util.Map.of()
            : labelService.forMessages(page.stream()
                .map(com.eldanix.mailbox.model.MailboxMessage::getId)
                .toList());
        java.util.Map<String, String> faces = java.util.Map.of();
        if (faceService != null) {
            // Distinct sender emails are collected in page order, so each face is looked up once
            // even when one sender has many messages on the page.
            Set<String> senders = new LinkedHashSet<>();
            for (MailboxMessage value : page) {
                String email = MailboxFaceService.senderEmail(readAddresses(value.getSenderJson()));
                if (email != null) {
                    senders.add(email);
                }
            }
            faces = faceService.facesFor(senders);
        }
        // These effectively final copies exist because the lambda below cannot capture the
        // reassigned faces variable.
        java.util.Map<java.util.UUID, java.util.List<String>> labelsByMessage = labels;
        java.util.Map<String, String> facesByEmail = faces;
        return page.stream()
            .map(message -> header(message, index.of(message), labelsByMessage, facesByEmail, totalCount))
            .toList();
    }

    /**
     * Walks the thread breadth-first from the start message. Each Message-Id found in the headers
     * is queried once, and every newly found message adds its own ids to the queue. No new lookups
     * start once MAX_THREAD messages are collected. A message missing or owned by someone else
     * raises MESSAGE_NOT_FOUND.
     */
    @Transactional(readOnly = true)
    public List<MailboxResponses.MessageHeader> thread(UUID userId, UUID messageId) {
        MailboxMessage start = messages.findByIdAndUserId(messageId, userId)
            .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        // Идём по Message-Id из заголовков связанных писем, пока ссылки не кончатся или не упрёмся в
        // потолок переписки.
        Map<UUID, MailboxMessage> found = new LinkedHashMap<>();
        found.put(start.getId(), start);
        java.util.Deque<String> pending = new java.util.ArrayDeque<>(threadIds(start));
        Set<String> seen = new java.util.HashSet<>();
        while (!pending.isEmpty() && found.size() < MAX_THREAD) {
            String id = pending.poll();
            if (!seen.add(id)) {
                continue;
            }
            // The id is passed both as-is and as a contains pattern so the repository can match it
            // exactly and inside header text. The pattern keeps the id's case, as the header is
            // compared unchanged; only \, % and _ are escaped.
            for (MailboxMessage related : messages.findThreadCandidates(start.getAccountId(), id,
                    "%" + id.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%")) {
                // Candidates are fetched by account, so rows of another user are dropped here.
                if (!userId.equals(related.getUserId())) {
                    continue;
                }
                // Письмо из корзины не связывает переписку, если сама переписка открыта не из корзины.
                if (related.getFolderRole() == MailboxFolderRole.TRASH
                        && start.getFolderRole() != MailboxFolderRole.TRASH) {
                    continue;
                }
                // A message already collected adds no ids again, which stops cycles between
                // messages that reference each other.
                if (found.putIfAbsent(related.getId(), related) != null) {
                    continue;
                }
                pending.addAll(threadIds(related));
            }
        }
        List<MailboxMessage> ordered = new ArrayList<>(found.values());
        // Messages are ordered by sent time, or by received time when the sent time is missing.
        // Messages with neither come first.
        ordered.sort(Comparator.comparing((MailboxMessage value) -> value.getSentAt() == null
            ? value.getReceivedAt() : value.getSentAt(), Comparator.nullsFirst(Comparator.naturalOrder())));
        return headers(userId, start.getAccountId(), ordered);
    }

    // Берём только Message-Id в угловых скобках из трёх полей заголовка.
    static List<String> threadIds(MailboxMessage value) {
        List<String> ids = new ArrayList<>();
        for (String raw : new String[]{value.getInternetMessageId(), value.getInReplyTo(), value.getReferencesHeader()}) {
            if (raw == null) {
                continue;
            }
            java.util.regex.Matcher id = java.util.regex.Pattern.compile("<[^<>\\s]+>").matcher(raw);
            while (id.find()) {
                ids.add(id.group());
            }
        }
        return ids;
    }

    /**
     * A body not yet cached is fetched from the server using the stored folder and remote id.
     * Server flags are copied only when present. The unsubscribe headers and calendar payload are
     * refreshed, and the state becomes BODY_CACHED, so later calls read only the local row.
     */
    public MailboxResponses.MessageBody body(UUID userId, UUID messageId) {
        MailboxMessage local = messages.findByIdAndUserId(messageId, userId)
            .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        if (local.getBodyState() != MailboxBodyState.BODY_CACHED) {
            MailboxAccount account = accountService.requireConnected(userId, local.getAccountId());
            MailboxRemoteMessage remote = connectors.require(account.getProvider()).fetchBody(
                account, crypto.decrypt(account), local.getFolderName(), local.getRemoteId());
            local.setTextBody(remote.textBody());
            local.setHtmlBody(remote.htmlBody());
            local.setContentType(remote.contentType());
            if (remote.seen() != null) {
                local.setSeen(remote.seen());
            }
            if (remote.flagged() != null) {
                local.setFlagged(remote.flagged());
            }
            if (remote.answered() != null) {
                local.setAnswered(remote.answered());
            }
            if (remote.calendarPayload() != null) {
                local.setCalendarPayload(remote.calendarPayload());
                local.setHasCalendar(true);
            }
            rememberUnsubscribe(local, remote);
            local.setBodyState(MailboxBodyState.BODY_CACHED);
            local.setUpdatedAt(new Date());
            local = messages.save(local);
            // Calendar processing runs after the body is saved and uses the senders from the
            // fetched body. The row is saved once more afterwards.
            if (local.getCalendarPayload() != null) {
                itip.process(account, local, remote.from());
            }
            local = messages.save(local);
        }
        // The header here carries the invitation but no labels, face or total count.
        return new MailboxResponses.MessageBody(header(local, invitationOf(local)), local.getTextBody(), local.getHtmlBody(),
            local.getContentType(), attachmentService.forMessage(local.getId()));
    }

    // Письмо впервые пришло в корзину: если по Message-Id оно лежит ровно в одной другой папке (не в
    // корзине), запоминаем её как прежнее место письма.
    private void rememberOriginFromOtherFolders(MailboxAccount account, MailboxMessage local,
                                                MailboxRemoteMessage remote) {
        // Runs before the new trash row is saved, so it cannot find itself. If zero or several
        // other folders hold the same Message-Id, no previous folder is recorded.
        String messageId = trim(remote.internetMessageId(), 1000);
        if (messageId == null || messageId.isBlank()) {
            return;
        }
        List<MailboxMessage> elsewhere = messages.findByAccountIdAndInternetMessageId(account.getId(), messageId)
            .stream()
            .filter(other -> other.getFolderRole() != MailboxFolderRole.TRASH)
            .filter(other -> other.getFolderName() != null)
            .toList();
        if (elsewhere.size() != 1) {
            return;
        }
        MailboxMessage origin = elsewhere.get(0);
        local.setPreviousFolderName(origin.getFolderName());
        local.setPreviousFolderRole(origin.getFolderRole());
    }

    /**
     * Runs for both new and matched rows. Subject, addresses, dates and threading headers are
     * always overwritten with the server values, null included. Seen and answered change only when
     * the server sent them. The flagged value is not copied here.
     */
    private void copy(MailboxAccount account, MailboxMessage local, MailboxRemoteMessage remote, boolean fresh) {
        Date now = new Date();
        if (fresh) {
            local.setUserId(account.getUserId());
            local.setAccountId(account.getId());
            local.setFolderName(requiredRemoteValue(remote.folder(), 255));
            local.setRemoteId(requiredRemoteValue(remote.remoteId(), 1000));
            local.setRemoteIdHash(remoteIdHash(remote.remoteId()));
            local.setBodyState(MailboxBodyState.HEADERS);
            local.setCreatedAt(now);
        }
        // This checks the server's role before the local role is set, so only a row created
        // straight into trash looks for its previous folder.
        if (fresh && remote.folderRole() == MailboxFolderRole.TRASH) {
            rememberOriginFromOtherFolders(account, local, remote);
        }
        if (remote.folderRole() != null) {
            local.setFolderRole(remote.folderRole());
        }
        local.setInternetMessageId(trim(remote.internetMessageId(), 1000));
        local.setSubject(trim(remote.subject(), 1000));
        local.setSenderJson(write(remote.from()));
        local.setToJson(write(remote.to()));
        local.setCcJson(write(remote.cc()));
        // The combined recipients list holds To followed by Cc. recipientsLine and older rows
        // without a separate To list rely on it.
        local.setRecipientsJson(write(merged(remote.to(), remote.cc())));
        local.setReceivedAt(date(remote.receivedAt()));
        local.setSentAt(date(remote.sentAt()));
        local.setContentType(trim(remote.contentType(), 255));
        local.setReferencesHeader(remote.referencesHeader());
        local.setInReplyTo(trim(remote.inReplyTo(), 1000));
        // Once a calendar payload has been seen, hasCalendar stays true even if a later copy
        // carries none. A row with no value yet gets false.
        if (remote.calendarPayload() != null) {
            local.setCalendarPayload(remote.calendarPayload());
            local.setHasCalendar(true);
        } else if (local.getHasCalendar() == null) {
            local.setHasCalendar(false);
        }
        if (remote.seen() != null) {
            local.setSeen(remote.seen());
        }
        if (remote.answered() != null) {
            local.setAnswered(remote.answered());
        }
        // A null preview keeps the previous one, so a headers-only refresh does not erase a
        // preview built earlier.
        String preview = MailboxBodyPreview.of(remote.textBody(), remote.htmlBody());
        if (preview != null) {
            local.setBodyPreview(preview);
        }
        rememberUnsubscribe(local, remote);
        // Адрес для уведомления о прочтении записываем, только если письмо его просит; прежний не
        // затираем.
        String mdnRequestedTo = MailboxReadReceiptPolicy.requestedAddress(remote);
        if (mdnRequestedTo != null) {
            local.setMdnRequestedTo(mdnRequestedTo);
        }
        local.setUpdatedAt(now);
    }

    // Запоминаем ссылки отписки из List-Unsubscribe и List-Unsubscribe-Post.
    static void rememberUnsubscribe(MailboxMessage local, MailboxRemoteMessage remote) {
        Map<String, String> service = remote.serviceHeaders();
        if (service == null) {
            return;
        }
        String links = service.get("list-unsubscribe");
        if (links == null || links.isBlank()) {
            return;
        }
        String value = links.trim();
        if (value.length() > 2000) {
            // Режем по последней целой ссылке в угловых скобках, а не посреди адреса.
            int lastWhole = value.lastIndexOf('>', 1999);
            if (lastWhole < 0) {
                return;
            }
            value = value.substring(0, lastWhole + 1);
        }
        local.setListUnsubscribe(value);
        local.setListUnsubscribePost(trim(service.get("list-unsubscribe-post"), 255));
    }

    /**
     * Looks up an invitation by message id first and takes the first one found. If there is none,
     * it looks up by account and calendar UID. A message without a calendar flag never queries.
     */
    private MailboxCalendarInvitation invitationOf(MailboxMessage value) {
        if (!Boolean.TRUE.equals(value.getHasCalendar())) {
            return null;
        }
        List<MailboxCalendarInvitation> direct = invitations.findByUserIdAndMessageId(value.getUserId(), value.getId());
        if (!direct.isEmpty()) {
            return direct.get(0);
        }
        if (value.getCalendarUid() == null || value.getCalendarUid().isBlank()) {
            return null;
        }
        return invitations.findByAccountIdAndCalendarUid(value.getAccountId(), value.getCalendarUid()).orElse(null);
    }

    /**
     * Only messages with hasCalendar true take part. When the page has none, no query runs. When
     * several invitations share a message id or UID, the first one returned is kept.
     */
    private InvitationIndex invitationIndex(UUID userId, UUID accountId, List<MailboxMessage> messagePage) {
        List<UUID> messageIds = new ArrayList<>();
        Set<String> uids = new LinkedHashSet<>();
        for (MailboxMessage value : messagePage) {
            if (!Boolean.TRUE.equals(value.getHasCalendar())) {
                continue;
            }
            messageIds.add(value.getId());
            if (value.getCalendarUid() != null && !value.getCalendarUid().isBlank()) {
                uids.add(value.getCalendarUid());
            }
        }
        if (messageIds.isEmpty()) {
            return new InvitationIndex(Map.of(), Map.of());
        }
        Map<UUID, MailboxCalendarInvitation> byMessage = new HashMap<>();
        for (MailboxCalendarInvitation invitation : invitations.findByUserIdAndMessageIdIn(userId, messageIds)) {
            byMessage.putIfAbsent(invitation.getMessageId(), invitation);
        }
        Map<String, MailboxCalendarInvitation> byUid = new HashMap<>();
        if (!uids.isEmpty()) {
            for (MailboxCalendarInvitation invitation : invitations
                .findByAccountIdAndCalendarUidIn(accountId, uids)) {
                byUid.putIfAbsent(invitation.getCalendarUid(), invitation);
            }
        }
        return new InvitationIndex(byMessage, byUid);
    }

    /**
     * Gives the same lookup order as invitationOf, but reads from the preloaded maps instead of
     * querying per message.
     */
    private record InvitationIndex(Map<UUID, MailboxCalendarInvitation> byMessage,
                                   Map<String, MailboxCalendarInvitation> byUid) {
        MailboxCalendarInvitation of(MailboxMessage value) {
            if (!Boolean.TRUE.equals(value.getHasCalendar())) {
                return null;
            }
            MailboxCalendarInvitation direct = byMessage.get(value.getId());
            if (direct != null) {
                return direct;
            }
            return value.getCalendarUid() == null ? null : byUid.get(value.getCalendarUid());
        }
    }

    /**
     * Single-message form with no labels, no face and no total, used by body().
     */
    private MailboxResponses.MessageHeader header(MailboxMessage value, MailboxCalendarInvitation invitation) {
        return header(value, invitation, java.util.Map.of(), java.util.Map.of(), null);
    }

    // totalCount кладём в каждую строку страницы.
    private MailboxResponses.MessageHeader header(MailboxMessage value, MailboxCalendarInvitation invitation,
                                                  java.util.Map<java.util.UUID, java.util.List<String>> labelsByMessage,
                                                  java.util.Map<String, String> facesByEmail, Long totalCount) {
        // Subjects and sender names pass through repairRaw8bit before they are returned. Null
        // boolean fields count as false, and a missing folder role is shown as INBOX. The
        // read-receipt request is reported as true only when an address was stored.
        return new MailboxResponses.MessageHeader(value.getId(), value.getAccountId(),
            com.eldanix.mailbox.connector.MailboxHeaderWords.repairRaw8bit(value.getSubject(), null),
            readAddresses(value.getSenderJson()), readAddresses(value.getRecipientsJson()),
            instant(value.getReceivedAt()), instant(value.getSentAt()), Boolean.TRUE.equals(value.getHasCalendar()),
            value.getCalendarMethod(), value.getCalendarUid(), value.getBodyState(),
            invitation == null ? null : invitation.getId(),
            invitation == null ? null : instant(invitation.getStartAt()),
            invitation == null ? null : instant(invitation.getEndAt()), organizer(invitation),
            invitation == null ? null : invitation.getLocation(),
            invitation == null ? null : invitation.getResponse(), Boolean.TRUE.equals(value.getSeen()),
            Boolean.TRUE.equals(value.getFlagged()), Boolean.TRUE.equals(value.getHasAttachments()),
            value.getFolderName(),
            value.getFolderRole() == null ? MailboxFolderRole.INBOX : value.getFolderRole(),
            value.getInternetMessageId(), value.getInReplyTo(), value.getReferencesHeader(),
            labelsByMessage.getOrDefault(value.getId(), java.util.List.of()), faceOf(value, facesByEmail), totalCount,
            toRecipients(value), ccRecipients(value), value.getBodyPreview(),
            value.getDeliveryStatus() == null ? null
                : new MailboxResponses.Delivery(value.getDeliveryStatus().name(), value.getDeliveryHost(),
                    value.getDeliveryAt() == null ? null : value.getDeliveryAt().toInstant(),
                    value.getDeliveryDetail()),
            invitation == null ? null : invitation.getTitle(),
            MailboxUnsubscribe.of(value.getListUnsubscribe(), value.getListUnsubscribePost()),
            // Пока срок отсрочки не наступил, отдаём его; после — время возврата письма.
            value.getSnoozedUntil() != null && value.getSnoozedUntil().after(new Date())
                ? value.getSnoozedUntil().toInstant() : null,
            value.getSnoozeResurfacedAt() != null ? value.getSnoozeResurfacedAt().toInstant()
                : (value.getSnoozedUntil() != null && !value.getSnoozedUntil().after(new Date())
                    ? value.getSnoozedUntil().toInstant() : null),
            Boolean.TRUE.equals(value.getAnswered()),
            value.getMdnRequestedTo() != null && !value.getMdnRequestedTo().isBlank(),
            value.getMdnSentAt() == null ? null : value.getMdnSentAt().toInstant());
    }

    private List<MailboxResponses.Address> toRecipients(MailboxMessage value) {
        // У старых строк нет отдельного списка «Кому», тогда берём общий список получателей.
        return value.getToJson() != null ? readAddresses(value.getToJson()) : readAddresses(value.getRecipientsJson());
    }

    /**
     * A row with no Cc data gives an empty list, never null.
     */
    private List<MailboxResponses.Address> ccRecipients(MailboxMessage value) {
        return value.getCcJson() == null ? List.of() : readAddresses(value.getCcJson());
    }

    /**
     * Returns null when no faces were loaded. Otherwise it uses the sender email chosen by
     * MailboxFaceService, as the batch lookup does.
     */
    private String faceOf(MailboxMessage value, java.util.Map<String, String> facesByEmail) {
        if (facesByEmail.isEmpty()) {
            return null;
        }
        String email = MailboxFaceService.senderEmail(readAddresses(value.getSenderJson()));
        return email == null ? null : facesByEmail.get(email);
    }

    /**
     * No organizer is returned when both the email and the name are missing.
     */
    private static MailboxResponses.Address organizer(MailboxCalendarInvitation invitation) {
        if (invitation == null) {
            return null;
        }
        if (invitation.getOrganizerEmail() == null && invitation.getOrganizerName() == null) {
            return null;
        }
        return new MailboxResponses.Address(invitation.getOrganizerEmail(), invitation.getOrganizerName());
    }

    /**
     * Produces a new list with the To addresses followed by the Cc addresses. A null list counts
     * as empty.
     */
    private static List<MailboxResponses.Address> merged(List<MailboxResponses.Address> to,
                                                        List<MailboxResponses.Address> cc) {
        List<MailboxResponses.Address> all = new ArrayList<>(to == null ? List.of() : to);
        if (cc != null) {
            all.addAll(cc);
        }
        return all;
    }

    /**
     * A null value is written as an empty JSON array. A serialization error becomes FIELD_INVALID.
     */
    private String write(Object value) {
        try {
            return mapper.writeValueAsString(value == null ? List.of() : value);
        } catch (JsonProcessingException failure) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID, failure);
        }
    }

    /**
     * Null or blank input gives an empty list. Null entries in the stored array stay null, and
     * callers skip them. Malformed JSON raises FIELD_INVALID, which propagates to any header or
     * list call reading that row.
     */
    private List<MailboxResponses.Address> readAddresses(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        try {
            List<MailboxResponses.Address> stored = mapper.readValue(value,
                new TypeReference<List<MailboxResponses.Address>>() {
                });
            return stored.stream()
                .map(address -> address == null ? null : new MailboxResponses.Address(address.email(),
                    com.eldanix.mailbox.connector.MailboxHeaderWords.repairRaw8bit(address.name(), null)))
                .toList();
        } catch (JsonProcessingException failure) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID, failure);
        }
    }

    private static Date date(Instant value) {
        return value == null ? null : Date.from(value);
    }

    private static Instant instant(Date value) {
        return value == null ? null : value.toInstant();
    }

    /**
     * Removes surrounding spaces first and then cuts to max characters. With max 2, "  abc  "
     * becomes "ab". Null stays null.
     */
    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        String result = value.trim();
        return result.length() <= max ? result : result.substring(0, max);
    }

    private static String remoteIdHash(String value) {
        return MailboxRemoteIds.hash(value);
    }

    /**
     * Unlike trim(), this rejects a value that is too long instead of cutting it. It also rejects
     * blank values and leaves spaces in place.
     */
    private static String requiredRemoteValue(String value, int max) {
        if (value == null || value.isBlank() || value.length() > max) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        return value;
    }


    // Pageable с произвольным смещением, а не кратным размеру страницы.
    private static final class OffsetPage extends PageRequest {
        private final long offset;

        /**
         * Page 0 is passed to the parent and the real offset is kept here. Without the override,
         * getOffset would be worked out from the page number and size.
         */
        private OffsetPage(long offset, int size) {
            super(0, size, Sort.unsorted());
            this.offset = offset;
        }

        /**
         * at(30, 20) returns an offset of 30, which PageRequest.of cannot express, since page 1 of
         * size 20 starts at 20. A zero offset uses a plain PageRequest.
         */
        static Pageable at(int offset, int size) {
            return offset == 0 ? PageRequest.of(0, size) : new OffsetPage(offset, size);
        }

        @Override
        public long getOffset() {
            return offset;
        }
    }
}
