package com.eldanix.directory;

import com.eldanix.repository.UserRepository;
import com.eldanix.security.UserPrincipal;

import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

/**
 * Запрещает вход по локальному паролю для учёток, принадлежащих каталогу
 * (с непустым {@code directory_source}).
 *
 * <p>Проверка действует только при включённом каталоге и смотрит лишь на
 * локальную запись учётки, не обращаясь к каталогу, поэтому работает и когда
 * каталог недоступен. Учётки без {@code directory_source} по-прежнему входят
 * локальным паролем.
 */
@Component
public class DirectoryLocalPasswordGuard implements UserDetailsChecker {

    private final DirectoryProperties properties;
    private final UserRepository users;
    /**
     * This covers locked, expired, disabled and expired-credentials accounts.
     */
    private final UserDetailsChecker accountStatus = new AccountStatusUserDetailsChecker();

    public DirectoryLocalPasswordGuard(DirectoryProperties properties, UserRepository users) {
        this.properties = properties;
        this.users = users;
    }

    @Override
    public void check(UserDetails details) {
        // Базовый контроль статуса учётки (заблокирована, истекла, отключена) держится всегда.
        accountStatus.check(details);
        // With the directory off, or for other kinds of UserDetails, only the status check
        // applies.
        if (!properties.isEnabled() || !(details instanceof UserPrincipal principal)) {
            return;
        }
        // Without an id there is no stored record to look up, and local login goes ahead.
        if (principal.getId() == null) {
            return;
        }
        // The stored record is read again, so the directory_source value that counts is the saved
        // one, not the one in the principal.
        users.findById(principal.getId())
                .filter(user -> user.getDirectorySource() != null && !user.getDirectorySource().isBlank())
                .ifPresent(user -> {
                    // Bad credentials are reported, the same error as a wrong password.
                    throw new BadCredentialsException(
                            "Directory-owned account must use the directory password");
                });
    }
}
