/*
 * Spring Security provider that checks a login and password against the directory. It finds the
 * account by login and binds with the given password. On success it mirrors the account locally
 * through upsertAuthenticated and returns a token whose principal is built from that local user.
 * Returning null lets the next providers in the chain try. Throwing ends authentication with an
 * error.
 */
package com.eldanix.directory;

import com.eldanix.model.User;
import com.eldanix.security.UserPrincipal;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class DirectoryAuthenticationProvider implements AuthenticationProvider {

    private static final Logger log = LoggerFactory.getLogger(DirectoryAuthenticationProvider.class);

    private final DirectoryProperties properties;
    private final DirectoryClient directory;
    private final DirectorySyncService sync;

    public DirectoryAuthenticationProvider(
            DirectoryProperties properties,
            DirectoryClient directory,
            DirectorySyncService sync
    ) {
        this.properties = properties;
        this.directory = directory;
        this.sync = sync;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // При выключенном каталоге провайдер пропускает запрос (null) остальным провайдерам цепочки.
        if (!properties.isEnabled()) {
            return null;
        }
        String login = authentication.getName();
        // Both are final and assigned inside the try so they can still be used after the catch.
        final DirectoryUser source;
        final boolean bound;
        try {
            Optional<DirectoryUser> found = directory.find(login);
            if (found.isEmpty()) {
                // An unknown login is not an error here, so a local account with that name can
                // still sign in.
                return null;
            }
            source = found.get();
            if (!source.enabled()) {
                // upsertAuthenticated runs before the throw, so its effect on the account happens
                // even though this login fails.
                sync.upsertAuthenticated(source);
                throw new DisabledException("Directory account is disabled");
            }
            // String.valueOf turns null credentials into the text "null" instead of failing.
            bound = directory.bind(source, String.valueOf(authentication.getCredentials()));
        } catch (JndiDirectoryClient.DirectoryUnavailableException unavailable) {
            // При недоступном каталоге вход локальными учётками не должен блокироваться.
            log.warn("Directory unavailable, only local accounts can sign in: {}", unavailable.getMessage());
            return null;
        }
        // A wrong password throws instead of returning null, so no later provider checks the same
        // login.
        if (!bound) {
            throw new BadCredentialsException("Invalid directory credentials");
        }
        User user = sync.upsertAuthenticated(source);
        UserPrincipal principal = UserPrincipal.create(user);
        // Credentials are passed as null, so the password is not kept in the authenticated token.
        return UsernamePasswordAuthenticationToken.authenticated(
                principal,
                null,
                principal.getAuthorities()
        );
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
