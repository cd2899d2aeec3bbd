package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.connector.MailboxRemoteFolder;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.repository.MailboxFolderStateRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Папки почтового ящика: список с основной папкой каждого вида, создание, переименование и удаление. */
@Service
@Profile("server")
public class MailboxFolderService {

    /** Кэш папок одного аккаунта с моментом загрузки. */
    private record Cached(List<MailboxResponses.Folder> folders, long at) {}

    /** Как долго список папок считается «свежим» без похода на сервер. */
    @Value("${mailbox.folders.cache-ms:60000}")
    private long cacheMs = 60_000L;

    /** После какого возраста списка фоном обновляем его — пользователь ответ получает сразу. */
    @Value("${mailbox.folders.soft-ms:15000}")
    private long softMs = 15_000L;

    private final MailboxAccountService accountService;
    private final MailboxMessageRepository messages;
    private final MailboxConnectorRegistry connectors;
    private final MailboxCredentialCrypto crypto;
    private final MailboxFolderStateRepository states;
    /**
     * Entries are replaced whole, never changed in place. The map is concurrent because background
     * virtual threads write to it while request threads read it.
     */
    private final java.util.Map<UUID, Cached> cache = new java.util.concurrent.ConcurrentHashMap<>();
    /** Разделитель вложенности последней загруженной структуры — нужен окну создания папки. */
    private final java.util.Map<UUID, String> delimiters = new java.util.concurrent.ConcurrentHashMap<>();

    public MailboxFolderService(MailboxAccountService accountService, MailboxMessageRepository messages,
                                MailboxConnectorRegistry connectors, MailboxCredentialCrypto crypto,
                                MailboxFolderStateRepository states) {
        this.accountService = accountService;
        this.messages = messages;
        this.connectors = connectors;
        this.crypto = crypto;
        this.states = states;
    }

    /** Папки: для подключённого аккаунта — реальные папки с сервера, иначе — локальные счётчики. */
    @Transactional(readOnly = true)
    public List<MailboxResponses.Folder> list(UUID userId, UUID accountId) {
        return list(userId, accountId, false);
    }

    /** Имя папки по виду (INBOX, SENT, ARCHIVE…) — основная, если на аккаунте есть несколько. */
    @Transactional(readOnly = true)
    public String nameForRole(UUID userId, UUID accountId, com.eldanix.mailbox.model.MailboxFolderRole role) {
        // This goes through list(), so a cached folder list may answer it. It returns null when no
        // folder has the role. comparing(!primary) puts primary folders first because false sorts
        // before true, and the stable sort keeps server order among the rest.
        return list(userId, accountId).stream()
                .filter(folder -> folder.role() == role)
                // основная помечена явно — берём её; без пометки — первую встреченную
                .sorted(java.util.Comparator.comparing(folder -> !folder.primary()))
                .map(MailboxResponses.Folder::name)
                .findFirst()
                .orElse(null);
    }

    /**
     * Папки ящика. IMAP-список сначала отдаём из кэша — повторные заходы в список писем не
     * ждут похода на сервер. Старее {@code mailbox.folders.soft-ms} — список уходит сразу,
     * а свежий подтягиваем фоном. Ручное обновление (refresh=true) идёт напрямую.
     *
     * @param refresh принудительно перечитать папки с сервера
     */
    @Transactional(readOnly = true)
    public List<MailboxResponses.Folder> list(UUID userId, UUID accountId, boolean refresh) {
        MailboxAccount account = accountService.require(userId, accountId);
        // разлогиненному ящику отвечаем локальными счётчиками сразу — на сервер не ходим
        if (account.getStatus() == MailboxAccountStatus.DISCONNECTED) return sorted(stored(userId, accountId));
        if (!refresh) {
            Cached cached = cache.get(accountId);
            // With the defaults (60000 and 15000), a list 20 s old is returned and also refreshed
            // in the background. A list 70 s old is fetched from the server before the call
            // returns.
            if (cached != null && age(cached) < cacheMs) {
                if (age(cached) >= softMs) refreshInBackground(account, accountId);
                return cached.folders();
            }
        }
        List<MailboxResponses.Folder> fresh = sorted(remote(account));
        // The timestamp is taken after the server call, so age counts from when the list arrived.
        cache.put(accountId, new Cached(fresh, System.currentTimeMillis()));
        return fresh;
    }

    private long age(Cached cached) {
        return System.currentTimeMillis() - cached.at();
    }

    private void refreshInBackground(MailboxAccount account, UUID accountId) {
        // Any failure is swallowed, so the old entry stays and simply expires after cacheMs.
        // The result is stored only if the entry seen at start is still the current one.
        Cached seen = cache.get(accountId);
        Thread.startVirtualThread(() -> {
            try {
                Cached loaded = new Cached(sorted(remote(account)), System.currentTimeMillis());
                if (seen != null) cache.replace(accountId, seen, loaded);
            } catch (Exception ex) {
                // фоновое обновление не должно шуметь ошибками — пользователь обновит сам
            }
        });
    }

    /** Папка появилась или исчезла — кэш списка сбрасываем целиком. */
    public void forget(UUID accountId) {
        cache.remove(accountId);
    }

    /**
     * Создаёт папку на аккаунте. Имя проверяется здесь же, до сетевых вызовов.
     *
     * @param parentName родительская папка или пусто, если на верхнем уровне
     */
    @Transactional
    public MailboxResponses.Folder create(UUID userId, UUID accountId, String parentName, String name) {
        // The name is checked before requireConnected, so an invalid name fails without decrypting
        // credentials or touching the network.
        String folderName = requireValidName(name);
        MailboxAccount account = accountService.requireConnected(userId, accountId);
        String created = connectors.require(account.getProvider())
                .createFolder(account, crypto.decrypt(account),
                        parentName == null || parentName.isBlank() ? null : parentName.trim(), folderName);
        forget(accountId); // сайдбар увидит новую папку сразу
        // The new folder is reported with role OTHER and zero counts. The real values appear on
        // the next list, since the cache was just dropped.
        return new MailboxResponses.Folder(created, com.eldanix.mailbox.model.MailboxFolderRole.OTHER, 0, 0);
    }

    /**
     * Переименовывает свою папку: на сервере — целиком с вложенными, локально — учёт папки
     * и письма переименованного дерева. Системные папки не трогаем.
     */
    @Transactional
    public MailboxResponses.Folder rename(UUID userId, UUID accountId, String name, String newName) {
        // The old name is only trimmed, not validated. It must match a server folder name exactly.
        if (name == null || name.isBlank()) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        String freshName = requireValidName(newName);
        MailboxAccount account = accountService.requireConnected(userId, accountId);
        String password = crypto.decrypt(account);
        com.eldanix.mailbox.connector.MailboxConnector connector = connectors.require(account.getProvider());
        MailboxRemoteFolder target = findRemote(connector, account, password, name.trim());
        // Only OTHER folders pass. System folders throw MAILBOX_FOLDER_SYSTEM before anything
        // changes on the server.
        requireOwn(target);
        String oldName = target.name();
        // переименовываем на сервере; адаптер возвращает итоговое имя
        String renamed = connector.renameFolder(account, password, oldName, freshName);
        // строка учёта под новым именем могла остаться — убираем её
        states.findByAccountIdAndFolderName(accountId, renamed).ifPresent(orphan -> {
            states.delete(orphan);
            // This pushes the delete to the database before the state row below takes the same
            // name.
            states.flush(); // до вставки новой строки под то же имя
        });
        // учёт самой папки переезжает под новое имя
        states.findByAccountIdAndFolderName(accountId, oldName).ifPresent(state -> {
            state.setFolderName(renamed);
            state.setUpdatedAt(new java.util.Date());
            states.save(state);
        });
        // письма папки и подпапок переезжают вслед
        messages.moveFolderTree(accountId, oldName, renamed, oldName.length() + 1,
                likePattern(oldName, ".%"), likePattern(oldName, "/%"));
        forget(accountId);
        return new MailboxResponses.Folder(renamed, target.role(), target.total(), target.unread());
    }

    /** Удаляет свою папку по имени: на сервере — с вложенными, локально — учёт её дерева. */
    @Transactional
    public void delete(UUID userId, UUID accountId, String name) {
        if (name == null || name.isBlank()) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        MailboxAccount account = accountService.requireConnected(userId, accountId);
        String password = crypto.decrypt(account);
        com.eldanix.mailbox.connector.MailboxConnector connector = connectors.require(account.getProvider());
        MailboxRemoteFolder target = findRemote(connector, account, password, name.trim());
        requireOwn(target);
        // The server delete runs first. If it throws, the exception leaves local state untouched.
        connector.deleteFolder(account, password, target.name());
        // учёт папки и вложенных удаляем вместе с ней
        states.deleteTreeByAccountIdAndFolderName(accountId, target.name(),
                likePattern(target.name(), ".%"), likePattern(target.name(), "/%"));
        forget(accountId);
    }

    /** Поисковый паттерн LIKE: экранированное имя папки + суффикс (для вложенных папок). */
    private static String likePattern(String name, String suffix) {
        return escapeLike(name) + suffix;
    }

    /** Экранирует LIKE-спецсимволы, иначе имя папки с % или _ разъедет выборку. */
    private static String escapeLike(String value) {
        // Backslash is escaped first; otherwise the backslashes added for % and _ would be
        // doubled. "a_b%" becomes "a\_b\%".
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** Находит папку на сервере среди вернувшихся — по совпадению полного имени. */
    private static MailboxRemoteFolder findRemote(com.eldanix.mailbox.connector.MailboxConnector connector,
                                                 MailboxAccount account, String password, String name) {
        for (MailboxRemoteFolder folder : connector.listFolders(account, password)) {
            // The match is exact and case-sensitive against the trimmed name.
            if (folder.name().equals(name)) return folder;
        }
        throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_NOT_FOUND);
    }

    /** Системные папки (Archive и т. п.) не переименовываем и не удаляем. */
    private static void requireOwn(MailboxRemoteFolder folder) {
        if (folder.role() != com.eldanix.mailbox.model.MailboxFolderRole.OTHER) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FOLDER_SYSTEM);
        }
    }

    /** Пустое, длиннее 255 символов, с управляющими символами или масками * и % имя не пропускаем. */
    private static String requireValidName(String name) {
        // The trimmed value is what gets created, so leading and trailing spaces are dropped. The
        // 255 limit counts UTF-16 chars. * and % are the IMAP LIST wildcards.
        String value = name == null ? "" : name.trim();
        if (value.isEmpty() || value.length() > 255) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current < 0x20 || current == '*' || current == '%') {
                throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
            }
        }
        return value;
    }

    /** Сортировка по роли, затем основная выше, затем по имени. */
    private List<MailboxResponses.Folder> sorted(List<MailboxResponses.Folder> folders) {
        // This sorts in place, so the list must be mutable. Role order follows the enum's
        // declaration order.
        folders.sort(java.util.Comparator
                .comparingInt((MailboxResponses.Folder folder) -> folder.role().ordinal())
                .thenComparing(folder -> !folder.primary()) // основная вида — выше своих сестёр
                .thenComparing(MailboxResponses.Folder::name, String.CASE_INSENSITIVE_ORDER));
        return folders;
    }

    /** Проставляет флаг основной папки каждому виду, сохраняя остальные поля папки. */
    private static List<MailboxResponses.Folder> withPrimaries(List<MailboxResponses.Folder> folders, String chosenSent) {
        // chosenSent may be null; stored() passes null.
        java.util.Set<String> primary = com.eldanix.mailbox.connector.MailboxFolderPrimaries.of(
                folders.stream()
                        .map(folder -> new com.eldanix.mailbox.connector.MailboxFolderPrimaries.Candidate(
                                folder.name(), folder.role(), folder.specialUse(), folder.total()))
                        .toList(),
                chosenSent);
        List<MailboxResponses.Folder> result = new java.util.ArrayList<>(folders.size());
        for (MailboxResponses.Folder folder : folders) {
            // The primary flag is matched by name, so folders sharing a name share the flag.
            result.add(new MailboxResponses.Folder(folder.name(), folder.role(), folder.total(), folder.unread(),
                    folder.specialUse(), primary.contains(folder.name())));
        }
        return result;
    }

    /** Папки с сервера; кэширует и разделитель вложенности ящика. */
    private List<MailboxResponses.Folder> remote(MailboxAccount account) {
        List<MailboxResponses.Folder> folders = new java.util.ArrayList<>();
        // Zero means no delimiter seen yet. The first non-zero delimiter from any folder wins.
        char delimiter = 0;
        for (var folder : connectors.require(account.getProvider()).listFolders(account, crypto.decrypt(account))) {
            if (delimiter == 0 && folder.delimiter() != 0) delimiter = folder.delimiter();
            folders.add(new MailboxResponses.Folder(folder.name(), folder.role(),
                    folder.total(), folder.unread(), folder.specialUse(), false));
        }
        // An empty string is stored when none was found. Key presence marks that a load happened,
        // so delimiter() does not refetch every time.
        delimiters.put(account.getId(), delimiter == 0 ? "" : String.valueOf(delimiter));
        return withPrimaries(folders, account.getSentFolderName()); // выбранная на аккаунте папка отправленных
    }

    /** Разделитель вложенности папок ящика (например «.»); null — если не известен. */
    @Transactional(readOnly = true)
    public String delimiter(UUID userId, UUID accountId) {
        MailboxAccount account = accountService.require(userId, accountId);
        if (account.getStatus() == MailboxAccountStatus.DISCONNECTED) return null;
        // разделитель ещё не пойман загрузкой списка — подгрузим список с сервера
        if (!delimiters.containsKey(accountId)) list(userId, accountId, true);
        String value = delimiters.get(accountId);
        // Both a missing value and the empty marker come back as null.
        return value == null || value.isEmpty() ? null : value;
    }

    /** Локальные счётчики: сколько писем лежит в каждой папке и сколько непрочитанных, с ролью. */
    private List<MailboxResponses.Folder> stored(UUID userId, UUID accountId) {
        List<MailboxResponses.Folder> folders = new ArrayList<>();
        for (Object[] row : messages.countByFolder(userId, accountId)) {
            com.eldanix.mailbox.model.MailboxFolderRole role =
                    (com.eldanix.mailbox.model.MailboxFolderRole) row[1];
            folders.add(new MailboxResponses.Folder((String) row[0],
                    role == null ? com.eldanix.mailbox.model.MailboxFolderRole.INBOX : role,
                    number(row[2]), number(row[3])));
        }
        return withPrimaries(folders, null);
    }

    /** Счётчик из запроса — любой Number, приводим к long; не число — 0. */
    private static long number(Object value) {
        // Null or a non-number counts as 0.
        return value instanceof Number counted ? counted.longValue() : 0;
    }
}
