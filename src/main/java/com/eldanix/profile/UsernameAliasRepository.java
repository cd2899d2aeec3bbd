package com.eldanix.profile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * DB requests for user_username_alias. The main thing is to be able to find what
 * is holding an address (the current name sits in the profile table, old ones here
 * with releasedAt == null).
 */
public interface UsernameAliasRepository extends JpaRepository<UsernameAlias, UUID> {

    /** All the aliases of a username by name (current and old — for the collision check). */
    List<UsernameAlias> findByUsernameIgnoreCase(String username);

    /** Is the address held by somebody (an alias with releasedAt == null). */
    Optional<UsernameAlias> findFirstByUsernameIgnoreCaseAndReleasedAtIsNull(String username);

    /** The username history of a user, newest first. */
    List<UsernameAlias> findByUserIdOrderByClaimedAtDesc(UUID userId);

    /** An old name still being held by the user. */
    Optional<UsernameAlias> findFirstByUserIdAndReleasedAtIsNull(UUID userId);
}
