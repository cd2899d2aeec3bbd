package com.eldanix.security;

import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class CustomUserDetailsService implements UserDetailsService {

    private static final Logger log = LoggerFactory.getLogger(CustomUserDetailsService.class);

    @Autowired
    private UserRepository userRepository;

    /**
     * Optional — null when no AuthDataRepository bean exists.
     */
    @Autowired(required = false)
    private AuthDataRepository authDataRepository;

    /**
     * A deleted or access-disabled user is reported as not found, the same as a missing id.
     */
    public UserDetails loadUserById(UUID userId) {
        User user = userRepository.findById(userId)
                .orElseThrow(() -> new UsernameNotFoundException("User not found with id : " + userId));

        // Используем встроенный метод класса User для проверки неактивности (удален или заблокирован)
        if (user.isDeletedOrAccessDisabled()) {
            throw new UsernameNotFoundException("Access is closed for user id : " + userId);
        }

        return UserPrincipal.create(user);
    }

    // Метод для подгрузки пользователя по логину (если используется Username/Password аутентификация)
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // The email match ignores case, so several accounts can match. An empty list means no such
        // user.
        List<User> matches = userRepository.findAllByEmailIgnoreCaseOrdered(username);
        if (matches.isEmpty()) {
            throw new UsernameNotFoundException("User not found with email : " + username);
        }
        if (matches.size() > 1) {
            // Case-variant duplicates: take the first match from the ordered query instead of
            // failing, and log it.
            log.warn("Several accounts share this email ignoring case; using the confirmed/oldest one. email={} count={}",
                    username, matches.size());
        }
        // With duplicates, the first row of the ordered query is used, so which account that is
        // depends on the query's ordering.
        return UserPrincipal.create(matches.get(0));
    }

    /**
     * Desktop-specific helper: returns the UUID of the currently active local user.
     * Falls back to the first user that is not deleted or access-disabled.
     * Returns null if there is none.
     */
    public UUID getActiveDesktopUserId() {
        // 1) Try to get from auth_data
        if (authDataRepository != null) {
            try {
                // The first authenticated row with a non-blank user id wins, and row order comes
                // from findAll.
                List<AuthData> allAuth = authDataRepository.findAll();
                for (AuthData auth : allAuth) {
                    if (auth.isAuthenticated() && auth.getUserId() != null && !auth.getUserId().isBlank()) {
                        // A malformed id throws here. Like any repository failure, it is swallowed
                        // and the user table is tried instead.
                        return UUID.fromString(auth.getUserId());
                    }
                }
            } catch (Exception ignored) {
                // fall back to the user table
            }
        }

        // 2) Fallback: first active user in database
        return userRepository.findAll().stream()
                .filter(u -> !u.isDeletedOrAccessDisabled())
                .map(User::getId)
                .findFirst()
                .orElse(null);
    }
}
