/*
 * Copies the user's id, name, e-mail, password hash and access state once. After that, later
 * changes to the User object do not show in the principal.
 */
package com.eldanix.security;

import com.eldanix.model.User;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in user as Spring Security holds it: built from a {@link User} by {@link #create(User)}.
 */
@Getter
public class UserPrincipal implements UserDetails {

    private final UUID id;
    private final String name;
    private final String email;
    private final String password;
    /**
     * False when the user is deleted or their access is disabled; this is the only status flag
     * here that can block a sign-in.
     */
    private final boolean enabled;
    private final Collection<? extends GrantedAuthority> authorities;

    public UserPrincipal(UUID id, String name, String email, String password, boolean enabled,
                         Collection<? extends GrantedAuthority> authorities) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.password = password;
        this.enabled = enabled;
        this.authorities = authorities;
    }

    /**
     * Every principal built here gets exactly one authority, ROLE_USER.
     */
    public static UserPrincipal create(User user) {
        return new UserPrincipal(
                user.getId(),
                user.getName(),
                user.getEmail(),
                user.getPassword(),
                !user.isDeletedOrAccessDisabled(),
                List.of(new SimpleGrantedAuthority("ROLE_USER")));
    }

    @Override
    public String getUsername() {
        // The e-mail serves as the username that Spring Security sees.
        return email;
    }

    /**
     * The three status checks below always pass, so they never refuse an account.
     */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    /**
     * Equality and hashCode use only the id, so two principals for the same user are equal even if
     * their name or e-mail differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserPrincipal that)) return false;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
