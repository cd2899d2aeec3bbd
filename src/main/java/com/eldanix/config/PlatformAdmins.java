/*
 * Keeps the list of platform administrator addresses and decides who may act as one. The list is
 * reread on every call from the external properties file, falling back to the admin.platform-users
 * configuration value while the file has no entry. add and remove rewrite the file with the full
 * list. The same list drives local login in authenticate, with a directory login as the fallback,
 * and picks the owner of spaces created through DirectorySpaceCreator. Addresses are compared
 * after normalize, so case and surrounding spaces do not matter.
 */
package com.eldanix.config;

import com.eldanix.directory.DirectoryAdminLogin;
import com.eldanix.directory.DirectorySpaceCreator;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.SignService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/** Список платформенных администраторов: адреса хранятся во внешнем файле свойств, а до первой
 *  записи берутся из конфигурации. Проверяет их вход и создаёт пространства от их имени. */
@Component
public class PlatformAdmins implements DirectorySpaceCreator {

    private static final Logger log = LoggerFactory.getLogger(PlatformAdmins.class);

    /** Ключ списка во внешнем файле свойств; адреса через запятую. */
    static final String PROPERTY = "admin.platform-users";

    private final UserRepository users;
    private final PasswordEncoder passwords;
    /**
     * Both are resolved lazily with getIfAvailable, so this bean works even when no directory
     * login or sign service bean exists. The caller then just gets an empty result.
     */
    private final ObjectProvider<DirectoryAdminLogin> directoryLogin;
    private final ObjectProvider<SignService> signService;

    /** Список из конфигурации; используется, пока во внешнем файле нет своего значения. */
    @Value("${admin.platform-users:}")
    private String configured = "";

    @Value("${app.config.external-properties-path:${file.storage.location:.}/application-external.properties}")
    private String externalPropertiesPath;

    public PlatformAdmins(UserRepository users, PasswordEncoder passwords,
                          ObjectProvider<DirectoryAdminLogin> directoryLogin,
                          ObjectProvider<SignService> signService) {
        this.users = users;
        this.passwords = passwords;
        this.directoryLogin = directoryLogin;
        this.signService = signService;
    }

    public List<String> emails() {
        // Nothing is cached: each check sees the file's current content.
        String stored = ExternalPropertiesStore.read(externalPropertiesPath, PROPERTY);
        return parse(stored != null ? stored : configured);
    }

    /**
     * synchronized makes this read-modify-write atomic on this instance, so two concurrent adds
     * cannot drop each other's address. LinkedHashSet keeps the existing order and ignores a
     * duplicate.
     */
    public synchronized void add(String email) {
        Set<String> next = new LinkedHashSet<>(emails());
        next.add(normalize(email));
        store(next);
    }

    public synchronized boolean remove(String email) {
        Set<String> next = new LinkedHashSet<>(emails());
        boolean removed = next.remove(normalize(email));
        // The file is rewritten only when the address was actually listed.
        if (removed) {
            store(next);
        }
        return removed;
    }

    public boolean isLocalAdmin(String email) {
        return email != null && emails().contains(normalize(email));
    }

    /** Вход администратора по логину и паролю: сначала локальная учётка из списка (не удалённая,
     *  не закрытая и не каталожная), иначе — через каталог, если он подключён. */
    public Optional<User> authenticate(String login, String password) {
        if (login == null || login.isBlank() || password == null || password.isEmpty()) {
            return Optional.empty();
        }
        String normalized = normalize(login);
        // A listed address is tried locally first. Control falls through to the directory rather
        // than failing when the account is missing, ambiguous, closed or from a directory, or when
        // the password does not match.
        if (emails().contains(normalized)) {
            Optional<User> local = activeUser(normalized)
                    .filter(u -> u.getDirectorySource() == null || u.getDirectorySource().isBlank())
                    .filter(u -> u.getPassword() != null && matches(password, u.getPassword()));
            if (local.isPresent()) {
                return local;
            }
        }
        DirectoryAdminLogin directory = directoryLogin.getIfAvailable();
        // The directory receives the login as typed, not the normalized form.
        return directory == null ? Optional.empty() : directory.authenticate(login, password);
    }

    /** Создаёт пространство; владелец — первый активный администратор из списка, иначе первый
     *  активный пользователь из {@code adminCandidates}. */
    @Override
    public Optional<DirectorySpaceCreator.Created> create(String name, List<UUID> adminCandidates) {
        SignService sign = signService.getIfAvailable();
        if (sign == null) {
            return Optional.empty();
        }
        // Without a sign service or an owner, no space is created and the result is empty. An
        // IOException from createSpaceFor becomes an IllegalStateException.
        Optional<User> owner = spaceOwner(adminCandidates);
        if (owner.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new DirectorySpaceCreator.Created(
                    sign.createSpaceFor(owner.get(), name), owner.get().getEmail()));
        } catch (IOException e) {
            throw new IllegalStateException("не удалось создать пространство «" + name + "»", e);
        }
    }

    /**
     * List order decides. The first listed address with exactly one active account wins. The
     * candidates are tried in their given order only if no listed address qualifies, and a null
     * candidate list counts as empty.
     */
    Optional<User> spaceOwner(List<UUID> adminCandidates) {
        for (String email : emails()) {
            Optional<User> user = activeUser(email);
            if (user.isPresent()) {
                return user;
            }
        }
        for (UUID id : adminCandidates == null ? List.<UUID>of() : adminCandidates) {
            Optional<User> user = users.findById(id).filter(PlatformAdmins::active);
            if (user.isPresent()) {
                return user;
            }
        }
        return Optional.empty();
    }

    private Optional<User> activeUser(String email) {
        List<User> found = users.findAllByEmailIgnoreCaseOrdered(email);
        // Zero matches also give an empty result, so a listed address without an account is
        // skipped.
        if (found.size() != 1) {
            // Несколько учёток с одним адресом — неоднозначно, ни одну не выбираем.
            return Optional.empty();
        }
        return Optional.of(found.get(0)).filter(PlatformAdmins::active);
    }

    private static boolean active(User user) {
        return !user.isDeleted() && !user.isAccessDisabled();
    }

    /** Битый хэш в БД не должен уронить вход. */
    private boolean matches(String raw, String hash) {
        try {
            // IllegalArgumentException is how the encoder reports a stored value it cannot read as
            // a hash; it is treated as a failed match.
            return passwords.matches(raw, hash);
        } catch (IllegalArgumentException notAHash) {
            return false;
        }
    }

    /** Записывает список во внешний файл свойств. */
    private void store(Set<String> emails) {
        // Only the count is logged, not the addresses.
        ExternalPropertiesStore.write(externalPropertiesPath, PROPERTY, String.join(",", emails));
        log.info("Platform administrators: {}", emails.size());
    }

    static List<String> parse(String raw) {
        List<String> result = new ArrayList<>();
        if (raw == null) {
            return result;
        }
        for (String part : raw.split("[,;\\s]+")) {
            String email = normalize(part);
            if (!email.isEmpty() && !result.contains(email)) {
                result.add(email);
            }
        }
        return result;
    }

    static String normalize(String email) {
        // Locale.ROOT keeps lowercasing independent of the server locale. null becomes an empty
        // string, which parse discards and the controller's pattern rejects.
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }
}
