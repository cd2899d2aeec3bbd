/*
 * Connects to a mail account over IMAP with Jakarta Mail and does sync, search, body and raw
 * fetch, drafts, sent copies, flags, moves and folder management. Each public operation except
 * openForIdle opens its own Store through open(), works on one or more folders, and closes the
 * store when the try block exits. Errors of type MessagingException come back as MailboxException,
 * with a cause chosen by MailboxFailureCause.of. Folders are picked by select(), which puts INBOX
 * first, walks the full LIST and tags each folder with a role from ImapFolderRoles, or by
 * confirmedFolder(), which prefers a role the server states in a folder attribute. Incremental
 * sync in catchUp keeps a cursor per folder of UIDVALIDITY and last UID: it reads new mail by UID
 * while the cursor still holds, and by a received-date window when it does not.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAuthType;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxProvider;
import com.eldanix.mailbox.model.MailboxTlsMode;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.HeaderTerm;
import jakarta.mail.search.MessageIDTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Драйвер IMAP поверх JavaMail.
 * Сюда же заворачиваем ошибки MessagingException в MailboxException.
 */
@Service
@Profile("server")
public class ImapMailboxConnector implements MailboxConnector {

    private static final Logger log = LoggerFactory.getLogger(ImapMailboxConnector.class);
    // Потолок папок в списке папок.
    private static final int MAX_FOLDERS = 200;
    // Потолок папок за один проход синхронизации.
    private static final int MAX_SYNC_FOLDERS = 12;
    // Сколько последних писем папки сверяем по флагам.
    static final int FLAG_WINDOW = 300;

    @Override
    public MailboxProvider provider() {
        return MailboxProvider.IMAP_SMTP;
    }

    /**
     * Connects and checks that INBOX exists; returning normally means the account works, and any
     * failure reaches the caller only as MailboxException.
     */
    @Override
    public void test(MailboxAccount account, String credential) {
        // Closing the store through try-with-resources drops the connection even when the INBOX
        // check throws.
        try (Store store = open(account, credential)) {
            Folder inbox = store.getFolder("INBOX");
            if (!inbox.exists()) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED);
            }
        } catch (MailboxException e) {
            // Rethrown as is, so the caller sees the missing-INBOX code as thrown here rather than
            // a cause mapped from a MessagingException.
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /**
     * Joins the date windows of the selected folders in select() order: at most limitPerFolder
     * messages from each, and at most MAX_SYNC_FOLDERS folders.
     */
    @Override
    public List<MailboxRemoteMessage> fetchHeaders(MailboxAccount account, String credential, Instant since,
            int limitPerFolder, Set<MailboxFolderRole> roles) {
        // Null or empty roles return an empty list before any connection is made.
        if (roles == null || roles.isEmpty()) {
            return List.of();
        }
        try (Store store = open(account, credential)) {
            List<MailboxRemoteMessage> result = new ArrayList<>();
            for (Selected selected : select(store, roles, MAX_SYNC_FOLDERS)) {
                // fetchFolder catches failures to open or search a folder and returns nothing for
                // it, so one bad folder does not fail the whole call.
                result.addAll(fetchFolder(selected, since, limitPerFolder));
            }
            return result;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /**
     * Проход назад для ящика, который уже заведён.
     *
     * {@code known} — uid-ы писем, которые ящик уже держит, в разрезе роли.
     * Для роли, по которой известных uid нет, работает обычное окно по {@code since}.
     *
     * Папку, которую не удалось открыть, пропускаем с предупреждением в логе.
     */
    @Override
    public List<MailboxRemoteMessage> fetchOlder(MailboxAccount account, String credential, Instant since,
            int limitPerFolder, Set<MailboxFolderRole> roles, java.util.Map<MailboxFolderRole, Set<String>> known) {
        if (roles == null || roles.isEmpty()) {
            return List.of();
        }
        try (Store store = open(account, credential)) {
            List<MailboxRemoteMessage> result = new ArrayList<>();
            for (Selected selected : select(store, roles, MAX_SYNC_FOLDERS)) {
                // known may be null or may have no entry for this role; both cases fall back to
                // the since window below.
                Set<String> have = known == null ? null : known.get(selected.role());
                // Folders that are not IMAPFolder also use the window, because the UID lookup in
                // notYetKnown needs IMAPFolder.
                if (have == null || have.isEmpty() || !(selected.folder() instanceof IMAPFolder folder)) {
                    result.addAll(fetchFolder(selected, since, limitPerFolder));
                    continue;
                }
                try {
                    // READ_ONLY opens the folder with EXAMINE, so parsing messages here does not
                    // set \Seen on the server.
                    folder.open(Folder.READ_ONLY);
                    try {
                        result.addAll(notYetKnown(folder, selected.role(), have, limitPerFolder));
                    } finally {
                        // close(false) skips expunge; it runs in finally so a failure inside
                        // notYetKnown still closes the folder before the catch below.
                        folder.close(false);
                    }
                } catch (MessagingException failure) {
                    // Only this folder is lost; the loop goes on, and results already collected
                    // from earlier folders stay in the list.
                    log.warn("Папка пропущена в догоне в прошлое. папка={} причина={}",
                            nameOf(folder), failure.toString());
                }
            }
            return result;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /**
     * Письма папки, которых ящик ещё не держит — от свежих к старым, не больше
     * {@code limitPerFolder}.
     *
     * Берём все UID папки, сверяем со списком известных и разбираем только недостающее.
     */
    List<MailboxRemoteMessage> notYetKnown(IMAPFolder folder, MailboxFolderRole role,
            Set<String> known, int limitPerFolder) throws MessagingException {
        // A zero or negative limit returns nothing without touching the server.
        if (limitPerFolder <= 0) {
            return List.of();
        }
        // The range 1 to LASTUID asks for every message in the folder, so the cost of this call
        // grows with folder size rather than with the number of unknown messages.
        Message[] all = folder.getMessagesByUID(1, UIDFolder.LASTUID);
        if (all == null) {
            return List.of();
        }
        // A single FETCH of UIDs for the whole array lets the getUID calls in the loop read values
        // already loaded.
        FetchProfile uids = new FetchProfile();
        uids.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(all, uids);
        List<MailboxRemoteMessage> result = new ArrayList<>();
        // Walks the array from its end, which the code treats as newest, and stops once
        // limitPerFolder results are collected; e.g. UIDs 1..10, known {9,10}, limit 3 gives 8, 7,
        // 6.
        for (int i = all.length - 1; i >= 0 && result.size() < limitPerFolder; i--) {
            Message message = all[i];
            if (message == null) {
                continue;
            }
            long uid = folder.getUID(message);
            // Known UIDs are kept as decimal strings, so the lookup converts with Long.toString;
            // UIDs of zero or below are skipped.
            if (uid <= 0 || known.contains(Long.toString(uid))) {
                continue;
            }
            try {
                // A message that fails to parse is logged and skipped and does not count toward
                // the limit, so the scan goes on to older messages.
                result.add(MailboxMimeParser.parse(message, nameOf(folder), role,
                        Long.toString(uid), true));
            } catch (MailboxException e) {
                log.warn("Письмо не разобрано, пропущено. папка={} uid={} причина={}",
                        nameOf(folder), uid, e.code());
            }
        }
        return result;
    }

    /**
     * Runs a server-side search in one folder and returns the newest matches first, at most limit
     * of them.
     */
    @Override
    public List<MailboxRemoteMessage> searchHeaders(MailboxAccount account, String credential,
            String query, String folderName, int limit) {
        // A null query counts as empty; an empty query or a limit below 1 returns nothing before
        // connecting.
        String needle = query == null ? "" : query.trim();
        if (needle.isEmpty() || limit < 1) {
            return List.of();
        }
        try (Store store = open(account, credential)) {
            Folder folder = folderToSearch(store, folderName);
            // A named folder that does not exist, or a folder that is not IMAPFolder, gives an
            // empty list rather than an error.
            if (folder == null || !(folder instanceof IMAPFolder imap)) {
                return List.of();
            }
            // The role is resolved from the name and LIST attributes before the folder is opened.
            MailboxFolderRole role = roleOf(folder);
            imap.open(Folder.READ_ONLY);
            try {
                // Search results come back in folder order, so the newest matches sit at the end
                // of the array.
                Message[] found = imap.search(anyFieldContains(needle));
                // Свежие сверху, не больше limit.
                int from = Math.max(0, found.length - limit);
                // e.g. 25 matches with limit 10 gives from = 15, so indices 24 down to 15 are
                // parsed, newest first.
                List<MailboxRemoteMessage> result = new ArrayList<>(found.length - from);
                for (int i = found.length - 1; i >= from; i--) {
                    Message message = found[i];
                    // Unlike the sync paths, a MailboxException from parse is not caught here and
                    // ends the whole search.
                    result.add(MailboxMimeParser.parse(message, nameOf(imap), role,
                            Long.toString(imap.getUID(message)), true));
                }
                return result;
            } finally {
                imap.close(false);
            }
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /**
     * Совпадение в любом из полей: тема, отправитель, получатель TO или тело.
     */
    private static SearchTerm anyFieldContains(String needle) {
        // OrTerm makes the server return a message when any one of the four terms matches; among
        // recipients only TO is checked, not CC.
        return new OrTerm(new SearchTerm[]{
                new SubjectTerm(needle),
                new FromStringTerm(needle),
                new RecipientStringTerm(Message.RecipientType.TO, needle),
                new BodyTerm(needle)
        });
    }

    /** {@code null} — папки нет, искать негде. */
    private Folder folderToSearch(Store store, String folderName) throws MessagingException {
        // A null or blank name falls back to INBOX without an exists check; only named folders are
        // checked below.
        if (folderName == null || folderName.isBlank()) {
            return store.getFolder("INBOX");
        }
        Folder named = store.getFolder(folderName.trim());
        // The name is trimmed before lookup, and a folder the server does not report as existing
        // gives null.
        return named != null && named.exists() ? named : null;
    }

    /**
     * Lists folders of every role, capped at MAX_FOLDERS with INBOX counted in the cap, together
     * with total and unread counts from the server.
     */
    @Override
    public List<MailboxRemoteFolder> listFolders(MailboxAccount account, String credential) {
        try (Store store = open(account, credential)) {
            List<MailboxRemoteFolder> result = new ArrayList<>();
            for (Selected selected : select(store, EnumSet.allOf(MailboxFolderRole.class), MAX_FOLDERS)) {
                try {
                    // Both counts are read inside the try, so a folder whose counts fail is left
                    // out alone and the loop moves on.
                    result.add(new MailboxRemoteFolder(nameOf(selected.folder()), selected.role(),
                        selected.folder().getMessageCount(), selected.folder().getUnreadMessageCount(),
                        selected.confirmed(), separatorOf(selected.folder())));
                } catch (MessagingException e) {
                    // Папку, по которой не удалось получить счётчики, в список не включаем.
                }
            }
            return result;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /**
     * On failure it returns '\0', the value createFolder and renameFolder take to mean no
     * separator is known.
     */
    private static char separatorOf(Folder folder) {
        try {
            return folder.getSeparator();
        } catch (MessagingException e) {
            return '\0'; // разделитель неизвестен
        }
    }

    /**
     * Finds the message by UID in the named folder and parses it with the role resolved from that
     * folder.
     */
    @Override
    public MailboxRemoteMessage fetchBody(MailboxAccount account, String credential,
                                          String folderName, String remoteId) {
        try (Store store = open(account, credential)) {
            // folderName is used exactly as given, without trimming, and the store's folder is
            // cast straight to IMAPFolder.
            IMAPFolder folder = (IMAPFolder) store.getFolder(folderName);
            folder.open(Folder.READ_ONLY);
            try {
                // remoteId must be a decimal UID; anything else raises NumberFormatException,
                // reported below as MAILBOX_CONNECTION_FAILED.
                Message message = folder.getMessageByUID(Long.parseLong(remoteId));
                // getMessageByUID gives null when no message in the folder has that UID, e.g.
                // after it was expunged.
                if (message == null) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
                }
                return MailboxMimeParser.parse(message, folderName, roleOf(folder), remoteId, true);
            } finally {
                folder.close(false);
            }
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        } catch (NumberFormatException e) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED, e);
        }
    }

    /**
     * Returns the full RFC 822 bytes of one message found by UID, with the same lookup and error
     * mapping as fetchBody.
     */
    @Override
    public byte[] fetchRaw(MailboxAccount account, String credential, String folderName, String remoteId) {
        try (Store store = open(account, credential)) {
            IMAPFolder folder = (IMAPFolder) store.getFolder(folderName);
            folder.open(Folder.READ_ONLY);
            try {
                Message message = folder.getMessageByUID(Long.parseLong(remoteId));
                if (message == null) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
                }
                // rawOf runs while the folder is still open, because the content is streamed from
                // the server through it.
                return rawOf(message);
            } finally {
                folder.close(false);
            }
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        } catch (java.io.IOException | NumberFormatException e) {
            // IOException from writing the message out and NumberFormatException from a bad UID
            // both map to MAILBOX_CONNECTION_FAILED.
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED, e);
        }
    }

    // Сверх этого размера сырое письмо не берём: отказ по размеру.
    static final int RAW_MESSAGE_MAX = 64 * 1024 * 1024;

    /**
     * Сырые байты письма, не больше {@link #RAW_MESSAGE_MAX}.
     */
    static byte[] rawOf(Message message) throws MessagingException, java.io.IOException {
        // getSize — размер, заявленный сервером; поэтому лимит проверяется ещё и
        // по реально записанным байтам.
        if (message instanceof IMAPMessage imap) {
            // Чтение сырого письма не должно ставить \Seen.
            imap.setPeek(true);
        }
        // getSize returns -1 when the size is unknown; that passes the check and leads to the
        // 8192-byte starting buffer.
        int declared = message.getSize();
        if (declared > RAW_MESSAGE_MAX) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
        }
        // The buffer starts at the declared size, so a message whose size is known is written
        // without the buffer growing.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(
                declared > 0 ? declared : 8192) {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                // count is the number of bytes already buffered; checking count + len before
                // super.write stops the copy as soon as it would pass the cap, e.g. 10 bytes short
                // of the cap plus a 4096-byte chunk throws.
                if (count + len > RAW_MESSAGE_MAX) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
                }
                super.write(b, off, len);
            }

            @Override
            public synchronized void write(int b) {
                // The single-byte write keeps the same cap as the bulk write, so neither write
                // path can pass it.
                if (count + 1 > RAW_MESSAGE_MAX) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
                }
                super.write(b);
            }
        };
        message.writeTo(out);
        // Returns a copy holding only the bytes actually written, not the whole buffer.
        return out.toByteArray();
    }

    /**
     * Finds a MIME part of the message by partPath through MailboxMimeParser.partAt and returns
     * its file name, content type and bytes.
     */
    @Override
    public MailboxAttachmentContent fetchAttachment(
            MailboxAccount account, String credential, String folderName,
            String remoteId, String partPath) {
        try (Store store = open(account, credential)) {
            IMAPFolder folder = (IMAPFolder) store.getFolder(folderName);
            folder.open(Folder.READ_ONLY);
            try {
                Message message = folder.getMessageByUID(Long.parseLong(remoteId));
                if (message == null) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
                }
                // A path that matches no part is reported with the same code as a missing message.
                Part part = MailboxMimeParser.partAt(message, partPath);
                if (part == null) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
                }
                // getInputStream gives the content with its transfer encoding removed, and
                // readAllBytes loads the whole part into memory.
                try (java.io.InputStream in = part.getInputStream()) {
                    return new MailboxAttachmentContent(
                            part.getFileName(),
                            part.getContentType(),
                            in.readAllBytes()
                    );
                }
            } finally {
                folder.close(false);
            }
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        } catch (java.io.IOException | NumberFormatException e) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED, e);
        }
    }

    /**
     * Разбирает MIME и помечает письмо как черновик ({@code \Draft}) и прочитанное.
     */
    static MimeMessage draftMessage(byte[] mime) throws MessagingException {
        // The session built on empty Properties is used only to parse the bytes; nothing is sent
        // through it.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(mime));
        // Flags set on the message go out with the APPEND, so the server stores the copy already
        // marked \Draft and \Seen.
        message.setFlag(Flags.Flag.DRAFT, true);
        message.setFlag(Flags.Flag.SEEN, true);
        return message;
    }

    /**
     * Message-ID черновика. Если его нет, генерируем и записываем в письмо — по нему
     * ищется UID, когда сервер не вернул его при добавлении.
     */
    private static String draftMessageId(MimeMessage message) throws MessagingException {
        String existing = message.getMessageID();
        if (existing != null && !existing.isBlank()) {
            return existing;
        }
        // A random UUID makes the new id distinct, so the search in uidByMessageId can find this
        // one copy again.
        String generated = "<" + UUID.randomUUID() + "@drafts.example>";
        // The header is written before the append, so the stored copy carries the same id that the
        // search will look for.
        message.setHeader("Message-ID", generated);
        return generated;
    }

    /** UID письма по его {@code Message-ID}, если сервер эти UID не присылает. */
    private static String uidByMessageId(IMAPFolder folder, String messageId) {
        if (messageId == null || messageId.isBlank()) {
            return null;
        }
        try {
            // Searches by the Message-ID header; more than one message can match when several
            // copies share the id.
            Message[] found = folder.search(new MessageIDTerm(messageId));
            if (found == null || found.length == 0) {
                return null;
            }
            // The last match is taken as the most recently added copy; a UID of zero or below
            // gives null.
            long uid = folder.getUID(found[found.length - 1]);
            return uid > 0 ? Long.toString(uid) : null;
        } catch (MessagingException e) {
            // Any failure gives null, so the caller returns no UID instead of failing a save that
            // has already happened.
            return null;
        }
    }

    /**
     * Appends the MIME as a new draft, marks the draft it replaces as deleted, and returns the new
     * draft's UID, which may be null.
     */
    @Override
    public String saveDraft(MailboxAccount account, String credential, byte[] mime, String replaceRemoteId) {
        try (Store store = open(account, credential)) {
            IMAPFolder drafts = (IMAPFolder) draftsFolder(store);
            if (drafts == null) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED);
            }
            if (!drafts.exists()) {
                // Creates the drafts folder when it is missing, e.g. the INBOX.Drafts fallback on
                // an account that has no drafts folder yet.
                drafts.create(Folder.HOLDS_MESSAGES);
            }
            // READ_WRITE is needed so removeDraft can set \Deleted on the draft being replaced.
            drafts.open(Folder.READ_WRITE);
            try {
                MimeMessage message = draftMessage(mime);
                String messageId = draftMessageId(message);
                // UID добавленного черновика — из ответа APPENDUID, иначе ищем по Message-ID.
                AppendUID[] appended = drafts.appendUIDMessages(new Message[]{ message });
                // Falls back to the Message-ID search when the server gives no APPENDUID; saved
                // can still be null if that search finds nothing.
                String saved = appended != null && appended.length > 0 && appended[0] != null
                        ? Long.toString(appended[0].uid)
                        : uidByMessageId(drafts, messageId);
                // The old draft is flagged only after the new one is appended, so a failed append
                // leaves the previous draft where it was.
                if (replaceRemoteId != null && !replaceRemoteId.isBlank()) {
                    removeDraft(drafts, replaceRemoteId);
                }
                return saved;
            } finally {
                // close(true) expunges, so the draft flagged by removeDraft is removed as the
                // folder closes; this runs even when saving throws.
                drafts.close(true);
            }
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /**
     * Кладёт письмо в папку «Отправленные» и сообщает, куда положило.
     *
     * Если письмо с тем же Message-ID в папке уже лежит, второй экземпляр не
     * создаётся — возвращается UID уже лежащей копии.
     */
    public Appended appendSent(MailboxAccount account, String credential, byte[] mime) {
        try (Store store = open(account, credential)) {
            // sentFolder may return a folder that does not exist yet, such as the namespace
            // fallback, which is why it is created here.
            Folder sent = sentFolder(store, account);
            if (!sent.exists()) {
                sent.create(Folder.HOLDS_MESSAGES);
            }
            sent.open(Folder.READ_WRITE);
            try {
                MimeMessage message = new MimeMessage(
                        Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
                // A retried send with the same Message-ID finds the copy already stored and reuses
                // it instead of appending a second one.
                String messageId = message.getMessageID();
                if (messageId != null && !messageId.isBlank()) {
                    // On a match, the first result's UID is returned with created=false, and
                    // nothing is appended.
                    Message[] found = sent.search(new HeaderTerm("Message-ID", messageId));
                    if (found != null && found.length > 0) {
                        return new Appended(nameOf(sent), uidOf(sent, found[0]), false);
                    }
                }
                // Отправленное кладём прочитанным.
                message.setFlag(Flags.Flag.SEEN, true);
                // uid stays null for folders that are not IMAPFolder, and when neither APPENDUID
                // nor the Message-ID search gives one.
                String uid = null;
                if (sent instanceof IMAPFolder imap) {
                    // UID из ответа APPENDUID; если сервер его не вернул — ищем по Message-ID.
                    AppendUID[] appended = imap.appendUIDMessages(new Message[]{ message });
                    if (appended != null && appended.length > 0 && appended[0] != null) {
                        uid = Long.toString(appended[0].uid);
                    } else if (messageId != null) {
                        uid = uidByMessageId(imap, messageId);
                    }
                } else {
                    sent.appendMessages(new Message[]{ message });
                }
                return new Appended(nameOf(sent), uid, true);
            } finally {
                // close(false) is enough because nothing here is flagged \Deleted.
                sent.close(false);
            }
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /** Папка, UID копии и признак того, что копия создана сейчас. */
    public record Appended(String folder, String uid, boolean created) {}

    /**
     * Gives null for folders that are not IMAPFolder, or when the UID lookup fails.
     */
    private static String uidOf(Folder folder, Message message) {
        try {
            return folder instanceof IMAPFolder imap ? Long.toString(imap.getUID(message)) : null;
        } catch (MessagingException e) {
            return null;
        }
    }

    /**
     * Папка отправленных для этого аккаунта.
     *
     * Выбранная пользователем берётся, только пока она существует на сервере;
     * иначе папка выбирается автоматически.
     */
    Folder sentFolder(Store store, MailboxAccount account) throws MessagingException {
        String chosen = account.getSentFolderName();
        if (chosen != null && !chosen.isBlank()) {
            Folder folder = store.getFolder(chosen.trim());
            // A folder the user chose is used only while it still exists; otherwise a warning is
            // logged and the automatic choice below runs.
            if (folder.exists()) {
                return folder;
            }
            log.warn("mailbox: chosen sent folder is gone, picking automatically, account={}", account.getId());
        }
        // Сначала папка, подтверждённая атрибутом, эвристика — запасной вариант.
        Folder confirmed = confirmedFolder(store, MailboxFolderRole.SENT);
        // The folder the server confirms with an attribute wins over any match by name.
        if (confirmed != null) {
            return confirmed;
        }
        // Иначе — папка, опознанная по имени, с лучшим приоритетом.
        Folder byName = null;
        // Among folders recognised as SENT by name, keeps the one with the smallest preference
        // value; on a tie the one listed first stays.
        for (Selected selected : select(store, EnumSet.of(MailboxFolderRole.SENT), MAX_SYNC_FOLDERS)) {
            if (byName == null || ImapFolderRoles.preference(MailboxFolderRole.SENT, nameOf(selected.folder()))
                    < ImapFolderRoles.preference(MailboxFolderRole.SENT, nameOf(byName))) {
                byName = selected.folder();
            }
        }
        if (byName != null) {
            return byName;
        }
        // Иначе — «Sent» с префиксом личного пространства имён, если сервер его объявил.
        Folder[] personal = store.getPersonalNamespaces();
        // Takes the first personal namespace; when there is none the prefix stays empty and the
        // result is plain Sent.
        String prefix = personal.length > 0 ? nameOf(personal[0]) : "";
        // Adds the namespace separator unless the prefix already ends with it, e.g. namespace
        // INBOX with '.' becomes INBOX. and the folder INBOX.Sent.
        if (!prefix.isEmpty() && !prefix.endsWith(String.valueOf(personal[0].getSeparator()))) {
            prefix = prefix + personal[0].getSeparator();
        }
        // The returned folder may not exist; appendSent creates it when it is missing.
        return store.getFolder(prefix + "Sent");
    }

    /**
     * Only sets \Deleted; the actual removal happens when saveDraft closes the folder with
     * close(true).
     */
    private static void removeDraft(IMAPFolder drafts, String remoteId) {
        try {
            Message previous = drafts.getMessageByUID(Long.parseLong(remoteId));
            if (previous != null) {
                previous.setFlag(Flags.Flag.DELETED, true);
            }
        } catch (MessagingException | NumberFormatException ignored) {
            // Старый черновик уже могли удалить. Новый уже лежит.
        }
    }

    /**
     * Папка, которую сервер ПОДТВЕРДИЛ для роли атрибутом, — null, если такой нет.
     */
    private Folder confirmedFolder(Store store, MailboxFolderRole role) throws MessagingException {
        // Lists every folder with the * pattern, so each call costs a full LIST on the server.
        Folder best = null;
        for (Folder folder : store.getDefaultFolder().list("*")) {
            String[] attributes = attributes(folder);
            // Skips \Noselect folders and folders whose attribute-confirmed role is not the
            // requested one.
            if (!ImapFolderRoles.isSelectable(attributes)
                    || role != ImapFolderRoles.confirmedRoleOf(attributes)) {
                continue;
            }
            // При нескольких подтверждённых — лучшая по приоритету имени.
            if (best == null
                    || ImapFolderRoles.preference(role, nameOf(folder))
                    < ImapFolderRoles.preference(role, nameOf(best))) {
                best = folder;
            }
        }
        return best;
    }

    /**
     * Tries three sources in order: the drafts folder confirmed by attribute, then the first
     * folder matched by name, then the fixed name INBOX.Drafts.
     */
    private Folder draftsFolder(Store store) throws MessagingException {
        Folder confirmed = confirmedFolder(store, MailboxFolderRole.DRAFTS);
        if (confirmed != null) {
            return confirmed;
        }
        // Подтверждения нет — первая папка, опознанная как черновики по имени.
        for (Selected selected : select(store, EnumSet.of(MailboxFolderRole.DRAFTS), 1)) {
            // select is called with max 1 and without INBOX in the roles, so the loop sees at most
            // one folder and returns it.
            return selected.folder();
        }
        // Своей папки черновиков нет.
        return store.getFolder("INBOX.Drafts");
    }

    @Override
    public void setSeen(MailboxAccount account, String credential, String folder, String remoteId, boolean seen) {
        setFlag(account, credential, folder, remoteId, Flags.Flag.SEEN, seen);
    }

    /**
     * Sets or clears \Seen on all the listed UIDs with a single STORE.
     */
    @Override
    public void setSeenBatch(MailboxAccount account, String credential, String folder,
                             List<String> remoteIds, boolean seen) {
        // A null or empty list returns before connecting.
        if (remoteIds == null || remoteIds.isEmpty()) {
            return;
        }
        try (Store store = open(account, credential)) {
            IMAPFolder remote = (IMAPFolder) store.getFolder(folder);
            if (!remote.exists()) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_NOT_FOUND);
            }
            remote.open(Folder.READ_WRITE);
            try {
                List<Message> selected = new ArrayList<>(remoteIds.size());
                for (String remoteId : remoteIds) {
                    try {
                        // UIDs the folder no longer holds are skipped quietly, while a non-numeric
                        // id ends the whole batch before any flag changes.
                        Message message = remote.getMessageByUID(Long.parseLong(remoteId));
                        if (message != null) {
                            selected.add(message);
                        }
                    } catch (NumberFormatException invalidRemoteId) {
                        throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED,
                                invalidRemoteId);
                    }
                }
                if (!selected.isEmpty()) {
                    remote.setFlags(selected.toArray(Message[]::new),
                            new Flags(Flags.Flag.SEEN), seen);
                }
            } finally {
                // close(false) is enough because \Seen changes need no expunge.
                remote.close(false);
            }
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    @Override
    public void setFlagged(MailboxAccount account, String credential, String folder, String remoteId, boolean flagged) {
        setFlag(account, credential, folder, remoteId, Flags.Flag.FLAGGED, flagged);
    }

    @Override
    public void setAnswered(MailboxAccount account, String credential, String folder, String remoteId) {
        // Only ever sets \Answered; this connector has no call that clears it.
        setFlag(account, credential, folder, remoteId, Flags.Flag.ANSWERED, true);
    }

    /**
     * Moves one message by COPY, then \Deleted and expunge on close, and returns the message's UID
     * in the target folder when the server reports one.
     */
    @Override
    public String moveMessage(MailboxAccount account, String credential,
                              String fromFolder, String remoteId, String toFolder) {
        try (Store store = open(account, credential)) {
            IMAPFolder source = (IMAPFolder) store.getFolder(fromFolder);
            IMAPFolder target = (IMAPFolder) store.getFolder(toFolder);
            // The target is checked before the source is opened, so a bad target fails without
            // touching the source folder.
            if (!target.exists()) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_NOT_FOUND);
            }
            source.open(Folder.READ_WRITE);
            try {
                Message message = source.getMessageByUID(Long.parseLong(remoteId));
                if (message == null) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND);
                }
                // Цель — «Вся почта» (\All): письмо там уже есть, достаточно убрать
                // его из исходной папки.
                if (ImapFolderRoles.isAllMail(attributes(target))) {
                    // Only the source copy is flagged; the message stays in the All Mail folder,
                    // and null is returned because no new UID comes into being.
                    message.setFlag(Flags.Flag.DELETED, true);
                    return null;
                }
                // COPY runs before the delete flag is set, so a failed copy throws before the
                // original is ever marked.
                AppendUID[] appended = source.copyUIDMessages(new Message[]{message}, target);
                message.setFlag(Flags.Flag.DELETED, true);
                // UID в целевой папке; без UIDPLUS — null.
                String newUid = appended != null && appended.length > 0 && appended[0] != null
                        ? Long.toString(appended[0].uid) : null;
                return newUid;
            } finally {
                // close(true) expunges the flagged original; if the copy threw, nothing was
                // flagged and the original stays in place.
                source.close(true);
            }
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        } catch (NumberFormatException e) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED, e);
        }
    }

    @Override
    public String createFolder(MailboxAccount account, String credential,
                               String parentFullName, String newName) {
        try (Store store = open(account, credential)) {
            Folder parent;
            if (parentFullName == null || parentFullName.isBlank()) {
                // A blank parent means the root of the store, whose name is empty.
                parent = store.getDefaultFolder();
            } else {
                parent = store.getFolder(parentFullName.trim());
                if (!parent.exists()) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_NOT_FOUND);
                }
            }
            // The separator comes from the parent, so nested names follow that parent's hierarchy
            // rules.
            char separator = parent.getSeparator();
            // Имя без разделителя: вложенность задаётся parentFullName, а не
            // разделителем внутри нового имени.
            if (separator != '\0' && newName.indexOf(separator) >= 0) {
                // A separator inside newName would make hidden extra levels, so it is rejected as
                // an invalid field.
                throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
            }
            String parentName = nameOf(parent);
            // Under the root the full name is newName alone; e.g. parent Work with '/' and newName
            // Projects gives Work/Projects.
            String fullName = parentName == null || parentName.isEmpty()
                    ? newName
                    : parentName + separator + newName;
            Folder created = store.getFolder(fullName);
            // An existing folder of that name is reported as MAILBOX_FOLDER_EXISTS rather than
            // created over.
            if (created.exists()) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_EXISTS);
            }
            // The folder is asked to hold both messages and subfolders; a false return from create
            // is reported as a connection failure.
            if (!created.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS)) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED);
            }
            // The result passes through nameOf, so it is the name in the form the rest of this
            // connector uses.
            return nameOf(created);
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    @Override
    public String renameFolder(MailboxAccount account, String credential,
                               String fullName, String newName) {
        try (Store store = open(account, credential)) {
            Folder folder = store.getFolder(fullName);
            if (!folder.exists()) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_NOT_FOUND);
            }
            // Переименование на месте: новое имя заменяет последний сегмент, а
            // папки-предки остаются теми же.
            char separator = folder.getSeparator();
            if (separator != '\0' && newName.indexOf(separator) >= 0) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
            }
            // e.g. fullName Work/Old with '/' and newName New gives cut = 4 and target Work/New;
            // with no separator in fullName, cut is -1 and the target is New.
            int cut = separator == '\0' ? -1 : fullName.lastIndexOf(separator);
            String targetName = cut < 0 ? newName : fullName.substring(0, cut + 1) + newName;
            Folder target = store.getFolder(targetName);
            // Renaming onto an existing folder is refused before the server is asked to rename.
            if (target.exists()) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_EXISTS);
            }
            // A false return from renameTo is reported as a connection failure.
            if (!folder.renameTo(target)) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED);
            }
            return nameOf(target);
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    @Override
    public void deleteFolder(MailboxAccount account, String credential, String fullName) {
        try (Store store = open(account, credential)) {
            Folder folder = store.getFolder(fullName);
            // A missing folder is reported as not found rather than passed on to delete.
            if (!folder.exists()) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_NOT_FOUND);
            }
            // recurse=true удаляет и подпапки.
            if (!folder.delete(true)) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED);
            }
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    @Override
    public void deleteMessages(MailboxAccount account, String credential, String folder, List<String> remoteIds) {
        // Flags every listed UID \Deleted with one STORE and expunges on close.
        try (Store store = open(account, credential)) {
            IMAPFolder remote = (IMAPFolder) store.getFolder(folder);
            if (!remote.exists()) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_NOT_FOUND);
            }
            remote.open(Folder.READ_WRITE);
            try {
                // remoteIds must not be null, because its size() is read before the loop.
                List<Message> doomed = new ArrayList<>(remoteIds.size());
                for (String remoteId : remoteIds) {
                    Message message;
                    try {
                        message = remote.getMessageByUID(Long.parseLong(remoteId));
                    } catch (NumberFormatException notANumber) {
                        // Unlike setSeenBatch, a non-numeric id is skipped here and does not fail
                        // the call.
                        continue; // нечисловой UID — удалять нечего
                    }
                    if (message != null) {
                        doomed.add(message);
                    }
                }
                if (!doomed.isEmpty()) {
                    // The expunge in the finally block removes every message in the folder that
                    // carries \Deleted, not only the ones flagged here.
                    remote.setFlags(doomed.toArray(Message[]::new),
                            new Flags(Flags.Flag.DELETED), true);
                }
            } finally {
                // close(true) выполняет expunge помеченных писем.
                remote.close(true);
            }
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /**
     * Shared by setSeen, setFlagged and setAnswered: one UID, one flag, folder opened READ_WRITE
     * and closed without expunge.
     */
    private void setFlag(MailboxAccount account, String credential, String folder, String remoteId,
                         Flags.Flag flag, boolean on) {
        try (Store store = open(account, credential)) {
            IMAPFolder remote = (IMAPFolder) store.getFolder(folder);
            remote.open(Folder.READ_WRITE);
            try {
                // A non-numeric remoteId becomes MAILBOX_CONNECTION_FAILED, and a UID the folder
                // does not hold becomes MAILBOX_MESSAGE_NOT_FOUND.
                Message message = remote.getMessageByUID(Long.parseLong(remoteId));
                if (message == null) {
                    throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND);
                }
                remote.setFlags(new Message[]{message}, new Flags(flag), on);
            } finally {
                remote.close(false);
            }
        } catch (MailboxException e) {
            throw e;
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        } catch (NumberFormatException e) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED, e);
        }
    }

    // Полное имя папки на сервере, приведённое через MailboxFolderNames.fromServer.
    static String nameOf(Folder folder) {
        return MailboxFolderNames.fromServer(folder.getFullName());
    }

    /**
     * confirmed is true when the role from the server's attribute equals the chosen role; INBOX is
     * always marked confirmed.
     */
    private record Selected(Folder folder, MailboxFolderRole role, boolean confirmed) {
    }

    /**
     * Рабочий набор папок нужных ролей, не больше {@code max}. Роль берётся по имени
     * и IMAP-атрибутам; {@code confirmed} — роль подтверждена атрибутом сервера,
     * а не только угадана по имени.
     */
    private List<Selected> select(Store store, Set<MailboxFolderRole> roles, int max) throws MessagingException {
        List<Selected> selected = new ArrayList<>();
        // Имена уже выбранных папок — без повторов (INBOX приходит и в листинге).
        Set<String> seenNames = new LinkedHashSet<>();
        // INBOX is added first and counts toward max, so with max 1 and INBOX requested the
        // listing loop stops at once.
        if (roles.contains(MailboxFolderRole.INBOX)) {
            // INBOX всегда доступен под этим именем, перечислять его не нужно.
            Folder inbox = store.getFolder("INBOX");
            if (inbox.exists()) {
                selected.add(new Selected(inbox, MailboxFolderRole.INBOX, true));
                seenNames.add(nameOf(inbox));
            }
        }
        for (Folder folder : store.getDefaultFolder().list("*")) {
            // The cap is checked before each listed folder, so the listing stops as soon as max
            // entries are held.
            if (selected.size() >= max) {
                break;
            }
            String[] attributes = attributes(folder);
            if (!ImapFolderRoles.isSelectable(attributes)) { // \Noselect — просто каталог для иерархии
                continue;
            }
            // The role is decided from the name and attributes together; only roles in the
            // requested set are kept.
            MailboxFolderRole role = ImapFolderRoles.roleOf(nameOf(folder), attributes);
            // seenNames.add returns false for a name already held, which drops the INBOX entry
            // from the listing and any repeated name.
            if (roles.contains(role) && seenNames.add(nameOf(folder))) {
                selected.add(new Selected(folder, role, role == ImapFolderRoles.confirmedRoleOf(attributes)));
            }
        }
        return selected;
    }

    /**
     * Догон по папкам: новые письма по курсору UID (или по окну {@code since}, если
     * курсор не годится), флаги уже известных писем и обновлённые курсоры.
     * Папку, которую не удалось открыть, пропускаем с предупреждением в логе.
     */
    @Override
    public MailboxConnector.CaughtUp catchUp(MailboxAccount account, String credential, Instant since,
                                             int limitPerFolder, Set<MailboxFolderRole> roles,
                                             Map<String, MailboxConnector.FolderCursor> known) {
        // Empty or null roles return empty results before connecting.
        if (roles == null || roles.isEmpty()) {
            return new MailboxConnector.CaughtUp(List.of(), List.of());
        }
        try (Store store = open(account, credential)) {
            List<MailboxRemoteMessage> messages = new ArrayList<>();
            List<MailboxConnector.FolderCursor> cursors = new ArrayList<>();
            List<MailboxConnector.FlagState> flags = new ArrayList<>();
            for (Selected selected : select(store, roles, MAX_SYNC_FOLDERS)) {
                // Folders that are not IMAPFolder are skipped, because UIDVALIDITY and UID ranges
                // need IMAPFolder.
                if (!(selected.folder() instanceof IMAPFolder folder)) {
                    continue;
                }
                try {
                    folder.open(Folder.READ_ONLY);
                    try {
                        long validity = folder.getUIDValidity();
                        // Cursors are looked up by the nameOf name, the same key written into the
                        // new cursor below.
                        FolderCursor cursor = known == null ? null : known.get(nameOf(folder));
                        // Курсор годен, только если UIDVALIDITY папки не сменилась.
                        boolean usable = cursor != null && cursor.uidValidity() == validity
                                && cursor.lastUid() > 0;
                        // e.g. a cursor with validity 7 and lastUid 120 against server validity 7
                        // fetches UIDs above 120; server validity 8, or no cursor, falls back to
                        // the since window.
                        List<MailboxRemoteMessage> batch = usable
                                ? byUid(folder, selected.role(), cursor.lastUid(), limitPerFolder)
                                : byWindow(folder, selected.role(), since, limitPerFolder);
                        messages.addAll(batch);
                        // Флаги уже известных писем — только при годном курсоре.
                        if (usable) {
                            // Reports flag states only for UIDs up to the old lastUid among the
                            // last FLAG_WINDOW messages; new messages bring their flags in the
                            // batch.
                            flags.addAll(flagsOf(folder, cursor.lastUid(), FLAG_WINDOW));
                        }
                        // Without a usable cursor the count starts at 0, so the highest UID in the
                        // window becomes the new cursor.
                        long lastUid = usable ? cursor.lastUid() : 0;
                        for (MailboxRemoteMessage message : batch) {
                            try {
                                // e.g. old cursor 120 and batch UIDs 121..125 give 125; an empty
                                // batch keeps 120, or 0 in window mode.
                                lastUid = Math.max(lastUid, Long.parseLong(message.remoteId()));
                            } catch (NumberFormatException ignored) {
                                // нечисловой remoteId курсор не двигает
                            }
                        }
                        // The cursor stores the current UIDVALIDITY, so a later change of validity
                        // makes it unusable on the next pass.
                        cursors.add(new FolderCursor(nameOf(folder), validity, lastUid));
                    } finally {
                        folder.close(false);
                    }
                } catch (MessagingException failure) {
                    // A folder that fails produces no cursor and no messages in this pass; the
                    // other folders go on.
                    log.warn("Папка пропущена в догоне. папка={} причина={}",
                            nameOf(selected.folder()), failure.toString());
                }
            }
            return new MailboxConnector.CaughtUp(messages, cursors, flags);
        } catch (MessagingException e) {
            throw new MailboxException(MailboxFailureCause.of(e), e);
        }
    }

    /**
     * Флаги писем с UID не выше {@code lastUid} среди последних {@code count} писем папки.
     */
    List<MailboxConnector.FlagState> flagsOf(IMAPFolder folder, long lastUid, int count)
            throws MessagingException {
        // An empty folder or a count of zero or below returns nothing.
        int total = folder.getMessageCount();
        if (total <= 0 || count <= 0) {
            return List.of();
        }
        // Works by sequence numbers, not UIDs: e.g. total 1000 and count 300 give messages
        // 701..1000, while total 50 gives 1..50.
        Message[] tail = folder.getMessages(Math.max(1, total - count + 1), total);
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(FetchProfile.Item.FLAGS);
        // One FETCH loads UID and FLAGS for the whole tail, so getUID and isSet read values
        // already in memory.
        folder.fetch(tail, profile);
        List<MailboxConnector.FlagState> result = new ArrayList<>(tail.length);
        for (Message message : tail) {
            if (message == null || message.isExpunged()) {
                continue;
            }
            long uid = folder.getUID(message);
            // Messages above lastUid are left out because the same pass returns them as new
            // messages.
            if (uid <= 0 || uid > lastUid) {
                continue; // новые письма придут со своими флагами
            }
            result.add(new MailboxConnector.FlagState(nameOf(folder), Long.toString(uid),
                    message.isSet(Flags.Flag.SEEN), message.isSet(Flags.Flag.FLAGGED),
                    message.isSet(Flags.Flag.ANSWERED)));
        }
        return result;
    }

    /**
     * {@code UID > lastUid}, от старого к новому, не больше {@code limitPerFolder}
     * самых свежих.
     */
    List<MailboxRemoteMessage> byUid(IMAPFolder folder, MailboxFolderRole role, long lastUid, int limitPerFolder)
            throws MessagingException {
        // Asks for the open range lastUid + 1 to the end of the folder.
        Message[] found = folder.getMessagesByUID(lastUid + 1, UIDFolder.LASTUID);
        List<MailboxRemoteMessage> result = new ArrayList<>();
        if (found == null) {
            return result;
        }
        // Keeps only the newest limitPerFolder by starting the loop late; e.g. 50 found with limit
        // 20 gives indices 30..49 in ascending order, and a limit of zero gives nothing.
        int from = Math.max(0, found.length - limitPerFolder);
        for (int i = from; i < found.length; i++) {
            Message message = found[i];
            if (message == null) {
                continue;
            }
            long uid = folder.getUID(message);
            // Диапазон "n:*" возвращает последнее письмо, даже если его UID меньше n.
            if (uid <= lastUid) {
                continue;
            }
            try {
                // A message that fails to parse is left out of the batch, so it does not move the
                // cursor in catchUp; when it has the highest UID, the next pass asks for it again.
                result.add(MailboxMimeParser.parse(message, nameOf(folder), role, Long.toString(uid), false));
            } catch (MailboxException e) {
                log.warn("Письмо не разобрано, пропущено. папка={} uid={} причина={}", nameOf(folder), uid, e.code());
            }
        }
        return result;
    }

    /** Окно {@code RECEIVED >= since}, от новых к старым, не больше {@code limitPerFolder}. */
    List<MailboxRemoteMessage> byWindow(IMAPFolder folder, MailboxFolderRole role, Instant since, int limitPerFolder)
            throws MessagingException {
        // ReceivedDateTerm maps to an IMAP date search, and IMAP compares such dates by day only,
        // so the window can start earlier than the exact instant.
        Message[] found = folder.search(new ReceivedDateTerm(ComparisonTerm.GE, Date.from(since)));
        // e.g. 8 found with limit 5 gives from = 3, so indices 7 down to 3 are parsed, newest
        // first.
        int from = Math.max(0, found.length - limitPerFolder);
        List<MailboxRemoteMessage> result = new ArrayList<>(found.length - from);
        for (int i = found.length - 1; i >= from; i--) {
            Message message = found[i];
            try {
                result.add(MailboxMimeParser.parse(message, nameOf(folder), role, Long.toString(folder.getUID(message)), false));
            } catch (MailboxException e) {
                log.warn("Письмо не разобрано, пропущено. папка={} причина={}", nameOf(folder), e.code());
            }
        }
        return result;
    }

    /**
     * Окно папки {@code RECEIVED >= since}, от новых к старым, не больше {@code limit}.
     */
    List<MailboxRemoteMessage> fetchFolder(Selected selected, Instant since, int limit) {
        // Unlike byWindow, it opens and closes the folder itself, catches folder-level failures,
        // and passes true as parse's last argument.
        if (!(selected.folder() instanceof IMAPFolder folder)) {
            return List.of();
        }
        try {
            folder.open(Folder.READ_ONLY);
            try {
                Message[] found = folder.search(new ReceivedDateTerm(ComparisonTerm.GE, Date.from(since)));
                // Свежие сверху, старые сверх лимита отсекаем.
                int from = Math.max(0, found.length - limit);
                // e.g. 12 found with limit 10 gives from = 2, so indices 11 down to 2 are parsed
                // and the two oldest are dropped.
                List<MailboxRemoteMessage> result = new ArrayList<>(found.length - from);
                for (int i = found.length - 1; i >= from; i--) {
                    Message message = found[i];
                    try {
                        result.add(MailboxMimeParser.parse(message, nameOf(folder), selected.role(),
                                Long.toString(folder.getUID(message)), true));
                    } catch (MailboxException e) {
                        // Одно письмо не валит ни папку, ни ящик.
                        log.warn("Письмо не разобрано, пропущено. папка={} причина={}", nameOf(folder), e.code());
                    }
                }
                return result;
            } finally {
                // Closing in finally frees the folder even when search or getUID throws, before
                // the outer catch returns an empty list.
                folder.close(false);
            }
        } catch (MessagingException e) {
            // Папка могла исчезнуть между list() и open() или быть \Noselect. Пропускаем, не валим ящик.
            return List.of();
        }
    }

    /**
     * Falls back to OTHER when the folder's attributes cannot be read.
     */
    private static MailboxFolderRole roleOf(Folder folder) {
        try {
            return ImapFolderRoles.roleOf(nameOf(folder), attributes(folder));
        } catch (MessagingException e) {
            return MailboxFolderRole.OTHER;
        }
    }

    // Атрибуты папки из LIST; у не-IMAP папок их нет.
    private static String[] attributes(Folder folder) throws MessagingException {
        return (folder instanceof IMAPFolder imap) ? imap.getAttributes() : new String[0];
    }

    /**
     * Ordinary operations use a 30-second read timeout.
     */
    private Store open(MailboxAccount account, String credential) throws MessagingException {
        return open(account, credential, 30_000L);
    }

    /**
     * Подключение под IDLE с заданным read-таймаутом.
     */
    public Store openForIdle(MailboxAccount account, String credential, long readTimeoutMs)
            throws MessagingException {
        // The caller owns the returned store and must close it, and chooses the read timeout for
        // how long IDLE may stay silent.
        return open(account, credential, readTimeoutMs);
    }

    private Store open(MailboxAccount account, String credential, long readTimeoutMs)
            throws MessagingException {
        // TLS mode selects imaps, which runs TLS from the start of the connection; any other mode
        // uses plain imap, upgraded below for STARTTLS.
        String protocol = account.getImapTlsMode() == MailboxTlsMode.TLS ? "imaps" : "imap";
        Properties properties = new Properties();
        properties.setProperty("mail.store.protocol", protocol);
        // The connect timeout is fixed at 15 seconds, and the read timeout comes from the caller.
        properties.setProperty("mail." + protocol + ".connectiontimeout", "15000");
        properties.setProperty("mail." + protocol + ".timeout", Long.toString(readTimeoutMs));
        // Makes the TLS handshake check that the server certificate matches the host name.
        properties.setProperty("mail." + protocol + ".ssl.checkserveridentity", "true");
        MailboxSslTrust.apply(properties, protocol, account.getImapHost());
        if (account.getImapTlsMode() == MailboxTlsMode.STARTTLS) {
            // These keys use the imap prefix, which always matches protocol here because STARTTLS
            // is not TLS mode; required=true makes the connect fail if the upgrade is not made.
            properties.setProperty("mail.imap.starttls.enable", "true");
            properties.setProperty("mail.imap.starttls.required", "true");
        }
        // OAuth2: вместо пароля bearer-токен, механизм XOAUTH2.
        if (account.getAuthType() == MailboxAuthType.BEARER_TOKEN) {
            // For BEARER_TOKEN the credential passed to connect is the token, sent with the
            // XOAUTH2 mechanism instead of a password login.
            properties.setProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        }
        // getInstance builds a new session on every call, so one account's settings never carry
        // over to another.
        Session session = Session.getInstance(properties);
        Store store = session.getStore(protocol);
        // A failed connect throws MessagingException to the calling operation, which maps it to
        // MailboxException.
        store.connect(account.getImapHost(), account.getImapPort(), account.getUsername(), credential);
        return store;
    }
}
