/*
 * Returns a user's best active license, checking paid, then grant, then trial. For each kind it
 * takes the active row that expires last among those not yet expired. When none exists it may
 * issue a trial through LicenseIssuerClient, store it and return it, all within one transaction. A
 * trial is issued only when the caller allows it, the auto-issue flag is on, and the user has
 * never had a trial of any status.
 */
package com.eldanix.license;

import com.eldanix.model.UserLicenseEntity;
import com.eldanix.model.UserLicenseKind;
import com.eldanix.model.UserLicenseStatus;
import com.eldanix.repository.UserLicenseRepository;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Profile("server")
@Service
public class UserLicenseService {

    private final UserLicenseRepository repo;
    private final LicenseIssuerClient issuerClient;

    /**
     * Passed to the issuer as validityDays; 90 unless configured.
     */
    @Value("${issuer.trial-days:90}")
    private int trialDays;

    // Automatic trial issuing; defaults to server.saas.
    @Value("${license.user.auto-issue-enabled:${server.saas:false}}")
    private boolean autoIssueEnabled;

    public UserLicenseService(UserLicenseRepository repo, LicenseIssuerClient issuerClient) {
        this.repo = repo;
        this.issuerClient = issuerClient;
    }

    @Transactional
    public UserLicenseEntity getOrIssueRealForUser(UUID userId,
                                                   Map<String, Object> hw,
                                                   boolean allowIssueTrial) {
        // One timestamp serves all three lookups, so they share the same cutoff; a row counts only
        // if its expiry is strictly after it.
        Instant now = Instant.now();

        Optional<UserLicenseEntity> paid =
                repo.findFirstByUserIdAndKindAndStatusAndExpiresAtAfterOrderByExpiresAtDesc(
                        userId, UserLicenseKind.PAID, UserLicenseStatus.ACTIVE, now);
        if (paid.isPresent()) return paid.get();

        // A manually issued grant.
        Optional<UserLicenseEntity> grant =
                repo.findFirstByUserIdAndKindAndStatusAndExpiresAtAfterOrderByExpiresAtDesc(
                        userId, UserLicenseKind.GRANT, UserLicenseStatus.ACTIVE, now);
        if (grant.isPresent()) return grant.get();

        Optional<UserLicenseEntity> trial =
                repo.findFirstByUserIdAndKindAndStatusAndExpiresAtAfterOrderByExpiresAtDesc(
                        userId, UserLicenseKind.TRIAL, UserLicenseStatus.ACTIVE, now);
        if (trial.isPresent()) return trial.get();

        // Either switch being off ends with null, which the caller reports as no license.
        if (!allowIssueTrial || !autoIssueEnabled) return null;

        // A user who already had a trial, even an expired one, gets no new one.
        if (repo.existsByUserIdAndKind(userId, UserLicenseKind.TRIAL)) {
            return null;
        }

        try {
            IssueLicenseRequest req = new IssueLicenseRequest();
            req.subject = userId.toString();
            req.edition = "Pro";
            req.features = List.of("service-mode", "api");
            req.validityDays = trialDays;
            req.hw = hw;
            // Every auto-issued trial gets the Pro edition, two fixed features and a ten-session
            // cap, whatever the hardware map holds.
            req.maxSessions = 10;

            IssueLicenseResponse resp = issuerClient.issue(req);

            UserLicenseEntity e = new UserLicenseEntity();
            e.setUserId(userId);
            e.setKind(UserLicenseKind.TRIAL);
            e.setStatus(UserLicenseStatus.ACTIVE);
            e.setIssuedAt(Instant.now());
            // Expiry comes from the issuer's answer rather than from trialDays computed here.
            e.setExpiresAt(resp.expiresAt);
            e.setJti(resp.jti);
            e.setKid(resp.kid);
            e.setLicenseJws(resp.license);
            e.setSource("DESKTOP");

            // If saving breaks a data constraint, the catch below looks up an active trial again
            // instead of failing.
            return repo.save(e);
        } catch (DataIntegrityViolationException dup) {
            // A fresh timestamp is used here; if no active trial is found, null is returned and
            // the license just issued is not stored.
            return repo.findFirstByUserIdAndKindAndStatusAndExpiresAtAfterOrderByExpiresAtDesc(
                    userId, UserLicenseKind.TRIAL, UserLicenseStatus.ACTIVE, Instant.now()
            ).orElse(null);
        }
    }
}
