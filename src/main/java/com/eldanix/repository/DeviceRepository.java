package com.eldanix.repository;

import com.eldanix.model.Device;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Revoked devices keep their row with revokedAt set, and push-disabled devices keep pushDisabledAt
 * set. The push queries below filter on both.
 */
@Repository
public interface DeviceRepository extends JpaRepository<Device, UUID> {
    /**
     * Includes revoked devices.
     */
    List<Device> findByUserId(UUID userId);

    /**
     * All devices still enrolled for this user (revoked_at IS NULL).
     */
    List<Device> findByUserIdAndRevokedAtIsNull(UUID userId);

    /**
     * Active devices for the user whose {@code push_provider} matches, with a
     * non-null token. {@code push_disabled_at} is NULL.
     */
    List<Device> findByUserIdAndRevokedAtIsNullAndPushProviderAndPushDisabledAtIsNullAndPushTokenIsNotNull(
            UUID userId, String pushProvider);

    /**
     * All active devices for the user with a non-null {@code push_token} and {@code push_disabled_at}
     * is NULL.
     */
    List<Device> findByUserIdAndRevokedAtIsNullAndPushDisabledAtIsNullAndPushTokenIsNotNull(UUID userId);

    /**
     * Active, push-enabled devices with the given {@code (push_provider, push_token)}.
     */
    List<Device> findByPushProviderAndPushTokenAndRevokedAtIsNullAndPushDisabledAtIsNull(
            String pushProvider, String pushToken);

    /**
     * Expects at most one row per deviceId across all users; more makes Spring Data throw
     * IncorrectResultSizeDataAccessException.
     */
    Optional<Device> findByDeviceId(String deviceId);

    /** {@code true} when {userId} has a row for {deviceId}, revoked or not. */
    boolean existsByDeviceIdAndUserId(String deviceId, UUID userId);

    /** Same as {@link #existsByDeviceIdAndUserId} but excludes revoked rows. */
    boolean existsByDeviceIdAndUserIdAndRevokedAtIsNull(String deviceId, UUID userId);
}
