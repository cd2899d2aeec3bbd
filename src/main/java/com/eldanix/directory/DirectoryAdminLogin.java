package com.eldanix.directory;

import com.eldanix.model.User;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Вход администратора домена по доменной паре (login + password).
 *
 * <p>Пароль проверяется bind'ом к каталогу и здесь не сохраняется.
 *
 * <p>Сессию получает только активная учётка, входящая в группу
 * {@code directory.ldap.admin-group}.
 */
@Component
public class DirectoryAdminLogin {

    private static final Logger log = LoggerFactory.getLogger(DirectoryAdminLogin.class);

    private final DirectoryProperties properties;
    private final DirectoryClient directory;
    private final DirectorySyncService sync;

    public DirectoryAdminLogin(
            DirectoryProperties properties,
            DirectoryClient directory,
            DirectorySyncService sync
    ) {
        this.properties = properties;
        this.directory = directory;
        this.sync = sync;
    }

    /** Включён ли вход администраторов домена (LDAP + заданная admin-группа). */
    public boolean configured() {
        return properties.isEnabled()
                && properties.getAdminGroup() != null
                && !properties.getAdminGroup().isBlank();
    }

    /**
     * Проверяет пару домена и, если учётка администратор домена, отражает её в
     * локальной модели и возвращает пользователя для сессии. Пусто — вход не
     * удался (нет в домене, учётка отключена, не та группа, неверный пароль,
     * нет доступа к директории).
     */
    public Optional<User> authenticate(String login, String password) {
        // Blank logins and empty passwords are refused before the directory is contacted, so an
        // empty password never reaches bind.
        if (!configured() || login == null || login.isBlank()
                || password == null || password.isEmpty()) {
            return Optional.empty();
        }
        DirectoryUser source;
        try {
            // The login is trimmed before lookup, so " admin " finds the same entry as "admin".
            Optional<DirectoryUser> found = directory.find(login.trim());
            if (found.isEmpty()) {
                return Optional.empty();
            }
            source = found.get();
            // The enabled and group checks come before bind, so a disabled account or one outside
            // the admin group is refused without checking its password.
            if (!source.enabled()) {
                return Optional.empty();
            }
            // Гейт — принадлежность admin-группе (directory.ldap.admin-group).
            if (source.groups().stream().noneMatch(properties::isAdminGroup)) {
                return Optional.empty();
            }
            if (!directory.bind(source, password)) {
                return Optional.empty();
            }
            // The account is written to the local model only after a successful bind.
            return Optional.of(sync.upsertAuthenticated(source));
        } catch (JndiDirectoryClient.DirectoryUnavailableException unavailable) {
            // A directory outage gives the same empty result as a wrong password. Only this log
            // line tells the two apart.
            log.warn("Directory unavailable, domain administrators cannot sign in: {}",
                    unavailable.getMessage());
            return Optional.empty();
        }
    }
}
