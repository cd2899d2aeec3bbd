/*
 * Spring Data JPA repository for daily digest preferences whose one query returns every row with
 * enabled true.
 */
package com.eldanix.repository;

import com.eldanix.model.DailyDigestPreference;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DailyDigestPreferenceRepository extends JpaRepository<DailyDigestPreference, UUID> {
    List<DailyDigestPreference> findByEnabledTrue();
}
