package com.eldanix.repository;

import com.eldanix.model.UserUiPref;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>Per-user UI preferences. Generic key/value store, keyed
 * by the {@code (user_id, pref_key)} pair.</p>
 */
@Repository
public interface UserUiPrefRepository extends JpaRepository<UserUiPref, UUID> {

    List<UserUiPref> findByUserId(UUID userId);

    /**
     * Reads back every pref whose key starts with the given prefix in one round-trip.
     */
    List<UserUiPref> findByUserIdAndPrefKeyStartingWith(UUID userId, String prefKey);

    /**
     * Single result per (user_id, pref_key); a duplicate pair makes this lookup throw.
     */
    Optional<UserUiPref> findByUserIdAndPrefKey(UUID userId, String prefKey);

    /**
     * Returns 0 when the key is unset; as a bulk delete it needs the caller's transaction.
     */
    @Modifying
    @Query("DELETE FROM UserUiPref p WHERE p.userId = :userId AND p.prefKey = :prefKey")
    int deleteByUserIdAndPrefKey(@Param("userId") UUID userId, @Param("prefKey") String prefKey);
}
